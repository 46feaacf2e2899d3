/*
 * Empty abstract base type with only a no-argument constructor.
 */
package com.draribex.plugin.core.decision;

public abstract class Decision{
    public Decision() {
    }
}
