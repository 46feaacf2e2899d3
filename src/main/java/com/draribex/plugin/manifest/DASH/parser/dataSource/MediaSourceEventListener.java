package com.draribex.plugin.manifest.DASH.parser.dataSource;

/**
 * Listener of load events. The plug-in never adds one.
 */
public interface MediaSourceEventListener {

    /**
     * Hands load events on to the listeners added to it. None is ever added, so both calls do
     * nothing.
     */
    final class EventDispatcher {
        public void loadStarted(LoadEventInfo loadEventInfo, int dataType) {
        }

        public void loadCompleted(LoadEventInfo loadEventInfo, int dataType) {
        }
    }
}
