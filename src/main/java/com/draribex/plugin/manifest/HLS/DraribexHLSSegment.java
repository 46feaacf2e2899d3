/*
 * Builds an HLS segment by copying its quality, sequence number, duration, URL and media type
 * straight into the fields it inherits.
 */
package com.draribex.plugin.manifest.HLS;

import com.draribex.plugin.manifest.DraribexSegment;

public class DraribexHLSSegment extends DraribexSegment {
    public DraribexHLSSegment(int quality, int segmentNumber, double segmentDuration, String segmentUrl, String mediaType) {
        this.quality = quality;
        this.segmentNum = segmentNumber;
        this.duration = segmentDuration;
        this.url = segmentUrl;
        this.mediaType = mediaType;
    }
}
