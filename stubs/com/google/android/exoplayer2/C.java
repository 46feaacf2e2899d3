// Stand-in for ExoPlayer 2.17: C, the two constants the plug-in reads.
package com.google.android.exoplayer2;

public final class C {
    /** A length that is not known. */
    public static final int LENGTH_UNSET = -1;
    /** What a read returns at the end of the data. */
    public static final int RESULT_END_OF_INPUT = -1;

    private C() {
    }
}
