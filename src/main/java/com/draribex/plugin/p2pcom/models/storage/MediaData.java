/*
 * Groups segment entries under one media type, keyed by a double, and turns a text tag into the
 * audio or video kind.
 */
package com.draribex.plugin.p2pcom.models.storage;

import java.util.HashMap;

public class MediaData {
    public enum MediaType {
        AUDIO, VIDEO;

        public static MediaType[] allTypes() {
            MediaType[] types = new MediaType[2];
            types[0] = MediaType.AUDIO;
            types[1] = MediaType.VIDEO;
            return types;
        }
    }
    public HashMap<Double, SegmentData> segmentsData = new HashMap<>();

    public static MediaType parseMediaType(String mediaTag) {

        // Matches "video" letter by letter in either case, with é or É allowed as the fourth
        // letter. So "VIdÉo" gives VIDEO, while "videos" or an empty tag falls through to AUDIO.
        if (mediaTag.matches("^(v|V)(i|I)(d|D)(e|E|é|É)(o|O)$")) {
            return MediaType.VIDEO;
        }
        return MediaType.AUDIO;
    }
}
