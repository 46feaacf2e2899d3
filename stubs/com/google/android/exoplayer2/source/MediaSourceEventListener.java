// Stand-in for ExoPlayer 2.17: MediaSourceEventListener, told by the host when a load starts.
package com.google.android.exoplayer2.source;

public interface MediaSourceEventListener {
    default void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    }
}
