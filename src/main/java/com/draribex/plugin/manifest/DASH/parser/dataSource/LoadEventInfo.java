package com.draribex.plugin.manifest.DASH.parser.dataSource;

import android.net.Uri;

import java.util.List;
import java.util.Map;

/**
 * What is known about one load when it starts or ends. Nothing reads it: the event dispatcher
 * it is given to has no listener.
 */
public final class LoadEventInfo {

    /**
     * For a load that has just started.
     */
    public LoadEventInfo(long loadTaskId, DataSpec dataSpec, long elapsedRealtimeMs) {
    }

    public LoadEventInfo(long loadTaskId, DataSpec dataSpec, Uri uri, Map<String, List<String>> responseHeaders,
                         long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
    }
}
