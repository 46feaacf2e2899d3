// Stand-in for ExoPlayer 2.17: MediaSource, only its MediaPeriodId (the period a load belongs to).
package com.google.android.exoplayer2.source;

public interface MediaSource {

    final class MediaPeriodId {
        public final Object periodUid;

        public MediaPeriodId(Object periodUid) {
            this.periodUid = periodUid;
        }

        @Override
        public String toString() {
            return "MediaPeriodId[periodUid=" + periodUid + "]";
        }
    }
}
