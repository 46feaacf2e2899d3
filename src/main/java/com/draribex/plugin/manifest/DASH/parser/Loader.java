package com.draribex.plugin.manifest.DASH.parser;

import android.os.SystemClock;

import java.io.IOException;

/**
 * Runs a {@link Loadable} on a thread of its own and reports the outcome to the callback from that
 * thread, so the calling thread needs no Looper and may simply wait.
 */
public final class Loader {

    /**
     * A load that blocks until done or failed.
     */
    public interface Loadable {
        void load() throws IOException;
    }

    public interface Callback<T extends Loadable> {
        void onLoadCompleted(T loadable, long elapsedRealtimeMs, long loadDurationMs);

        void onLoadCanceled(T loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released);

        LoadErrorAction onLoadError(T loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount);
    }

    /**
     * What to do after an error. The only action is {@link #DONT_RETRY}.
     */
    public static final class LoadErrorAction {
        private LoadErrorAction() {
        }
    }

    public static final LoadErrorAction DONT_RETRY = new LoadErrorAction();

    private final String threadName;

    public Loader(String threadName) {
        this.threadName = threadName;
    }

    /**
     * Starts the load and returns at once with the start time (elapsedRealtime, ms). As errors
     * are never retried, minRetryCount has nothing to bound.
     */
    public <T extends Loadable> long startLoading(T loadable, Callback<T> callback, int minRetryCount) {
        long startMs = SystemClock.elapsedRealtime();
        Thread thread = new Thread(() -> {
            try {
                loadable.load();
                long nowMs = SystemClock.elapsedRealtime();
                callback.onLoadCompleted(loadable, nowMs, nowMs - startMs);
            } catch (Exception e) {
                long nowMs = SystemClock.elapsedRealtime();
                callback.onLoadError(loadable, nowMs, nowMs - startMs, e instanceof IOException ? (IOException) e : new IOException(e), 1);
            }
        }, threadName);
        thread.setDaemon(true);
        thread.start();
        return startMs;
    }
}
