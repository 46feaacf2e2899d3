// Stand-in for ExoPlayer 2.17: Player, the members the plug-in's buffer service uses.
package com.google.android.exoplayer2;

import android.os.Looper;

import com.google.android.exoplayer2.video.VideoSize;

public interface Player {
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onVideoSizeChanged(VideoSize videoSize) {
        }
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /** The looper the player is called from and tells its listeners on. */
    Looper getApplicationLooper();

    /** Milliseconds of media buffered ahead of the playback position. */
    long getTotalBufferedDuration();

    /** The playback position in milliseconds. */
    long getCurrentPosition();
}
