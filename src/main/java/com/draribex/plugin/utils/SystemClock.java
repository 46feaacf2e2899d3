package com.draribex.plugin.utils;

/**
 * The Clock of the device: times come from android.os.SystemClock and System.
 */
public class SystemClock implements Clock {

    @Override
    public long elapsedRealtime() {
        return android.os.SystemClock.elapsedRealtime();
    }

    @Override
    public long uptimeMillis() {
        return android.os.SystemClock.uptimeMillis();
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public void onThreadBlocked() {
        // Nothing to do for the real clock.
    }
}
