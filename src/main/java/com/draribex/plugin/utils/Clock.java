package com.draribex.plugin.utils;

public interface Clock {
    /**
     * One shared instance, created when the interface is first loaded.
     */
    Clock DEFAULT = new SystemClock();

    /**
     * @see android.os.SystemClock#elapsedRealtime().
     */
    long elapsedRealtime();

    /**
     * @see android.os.SystemClock#uptimeMillis().
     */
    long uptimeMillis();

    /** @see System#currentTimeMillis(). */
    long currentTimeMillis();

    /**
     * Notify the clock that a thread has blocked.
     */
    void onThreadBlocked();
}
