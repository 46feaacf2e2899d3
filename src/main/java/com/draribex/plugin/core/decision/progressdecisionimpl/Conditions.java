/*
 * Pair of public flags, enabled by default and not skipped.
 */
package com.draribex.plugin.core.decision.progressdecisionimpl;

class Conditions {
    public boolean enabled;
    public boolean skipped;

    public Conditions() {
        enabled = true;
        skipped = false;
    }
}
