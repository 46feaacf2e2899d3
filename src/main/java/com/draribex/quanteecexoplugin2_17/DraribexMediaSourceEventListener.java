/*
 * Prints each segment load start to standard output: the window index, the media period id, and
 * the load's event info and media data. The other MediaSourceEventListener callbacks keep the
 * interface's default behaviour.
 */
package com.draribex.quanteecexoplugin2_17;

import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

public class DraribexMediaSourceEventListener implements MediaSourceEventListener {
    @Override
    public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        System.out.println("Loading new segment");
        System.out.println(windowIndex);
        System.out.println(String.valueOf(mediaPeriodId));
        // loadEventInfo and mediaLoadData must be non-null here; mediaPeriodId goes through
        // String.valueOf, so a null prints "null".
        System.out.println(loadEventInfo.toString());
        System.out.println(mediaLoadData.toString());
    }
}
