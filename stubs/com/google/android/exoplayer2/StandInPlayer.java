// Stand-in for ExoPlayer 2.17: a plain ExoPlayer that plays nothing, so its position stays at the start; the host
// (an example or a test) sets its buffered duration and playback state, and it tells its listeners of each state change.
package com.google.android.exoplayer2;

import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInPlayer implements ExoPlayer {
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile long totalBufferedDurationMs;
    /** 1 is ExoPlayer's idle state, the state before the first load. */
    private int playbackState = 1;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The main looper: call the setters below from it, as a host calls a player from its application thread. */
    @Override
    public Looper getApplicationLooper() {
        return Looper.getMainLooper();
    }

    @Override
    public long getTotalBufferedDuration() {
        return totalBufferedDurationMs;
    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    public void setTotalBufferedDuration(long ms) {
        totalBufferedDurationMs = ms;
    }

    /** Sets the state (e.g. STATE_BUFFERING, STATE_READY) and, when it changed, tells every listener at once. */
    public void setPlaybackState(int state) {
        if (state == playbackState) {
            return;
        }
        playbackState = state;
        for (Listener listener : listeners) {
            listener.onPlaybackStateChanged(state);
        }
    }
}
