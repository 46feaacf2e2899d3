/*
 * A DASH segment record that adds period, adaptation-set position and timeline index to the shared
 * segment fields, and keeps a ranged URI built from its own URL for matching against requested
 * URLs.
 */
package com.draribex.plugin.manifest.DASH;

import com.draribex.plugin.manifest.DASH.parser.RangedUri;
import com.draribex.plugin.manifest.DraribexSegment;

public class DraribexDASHSegment extends DraribexSegment {

    public long period;
    public int adaptationSet;
    public long realSegmentIndex;
    public RangedUri rangedUri;
    public DraribexDASHSegment(long period,int adaptationSet,int quality, double segmentNum,
                               double duration,String url,String mediaType, long realSegmentIndex) {
        this.period = period;
        this.adaptationSet = adaptationSet;
        this.quality = quality;
        this.segmentNum = segmentNum;
        this.duration = duration;
        this.url = url;
        this.mediaType = mediaType;
        this.realSegmentIndex = realSegmentIndex;
        // The ranged URI is built from the segment URL with start 0 and length -1.
        // DraribexRepresentation.getSegmentFromURL resolves it against the representation's base
        // URL when matching.
        this.rangedUri = new RangedUri(url,0L,-1L);
    }

    public int getAdaptationSet() { return this.adaptationSet; }
    public long getPeriod() { return this.period; }
    public RangedUri getRangedUri() {return this.rangedUri; }
    public long getRealSegmentIndex() { return realSegmentIndex; }
    public void setPeriod(int period) {
        this.period = period;
    }
}
