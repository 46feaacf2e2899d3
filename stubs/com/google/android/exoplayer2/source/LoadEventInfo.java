// Stand-in for ExoPlayer 2.17: LoadEventInfo, which load a MediaSourceEventListener is told of.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.upstream.DataSpec;

public final class LoadEventInfo {
    public final long loadTaskId;
    public final DataSpec dataSpec;

    public LoadEventInfo(long loadTaskId, DataSpec dataSpec) {
        this.loadTaskId = loadTaskId;
        this.dataSpec = dataSpec;
    }

    @Override
    public String toString() {
        return "LoadEventInfo[loadTaskId=" + loadTaskId + ", " + dataSpec + "]";
    }
}
