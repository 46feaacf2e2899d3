// Stand-in for ExoPlayer 2.17: MediaLoadData, what kind of media a load is for.
package com.google.android.exoplayer2.source;

public final class MediaLoadData {
    public final int dataType;

    public MediaLoadData(int dataType) {
        this.dataType = dataType;
    }

    @Override
    public String toString() {
        return "MediaLoadData[dataType=" + dataType + "]";
    }
}
