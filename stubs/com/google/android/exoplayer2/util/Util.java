// Stand-in for ExoPlayer 2.17: Util.castNonNull, the one member the plug-in calls.
package com.google.android.exoplayer2.util;

public final class Util {
    private Util() {
    }

    /** Returns the value as non-null for the nullness checker; no check is made at run time. */
    public static <T> T castNonNull(T value) {
        return value;
    }
}
