/*
 * Names a video and maps each media type to its own MediaData.
 */
package com.draribex.plugin.p2pcom.models.storage;

import java.util.HashMap;

public class VideoData {
    public String videoName;
    public HashMap<MediaData.MediaType, MediaData> mediasData = new HashMap<>();

    public VideoData (String videoName) {
        this.videoName = videoName;
        // init MediaData Dict first
        for (MediaData.MediaType mediaType : MediaData.MediaType.values()) {
           // Each enum constant gets an entry up front, so AUDIO and VIDEO lookups start non-null.
           mediasData.put(mediaType, new MediaData());
        }
    }
}
