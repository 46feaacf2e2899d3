/*
 * One representation of the DASH model: its quality, bitrate, size, base URL and id, plus the
 * ordered segment list that the manifest appends to and trims. Segments are matched against
 * request URLs, either by containment after resolving each segment's ranged URI against baseUrl or
 * by exact URL equality. Quality changes are pushed down to every segment.
 */
package com.draribex.plugin.manifest.DASH;

import com.draribex.plugin.manifest.DASH.parser.Representation;

import java.util.ArrayList;

public class DraribexRepresentation {
    public String baseUrl;
    public int quality;
    public int bitrate;
    public int height;
    public int width;
    public int periodIndex;
    public String representationId;

    public ArrayList<DraribexDASHSegment> segmentsList;

    public Representation.MultiSegmentRepresentation multiSegmentRepresentation;

    public DraribexRepresentation(int quality,String baseUrl, String representationId, int bitrate, int width, int height) {
        this.quality = quality;
        this.segmentsList = new ArrayList<DraribexDASHSegment>();
        this.periodIndex = 0;
        this.baseUrl = baseUrl;
        this.representationId = representationId;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }

    public int getBitrate() {
        return this.bitrate;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * A segment matches only when its URL contains the second argument and the given url contains
     * the segment's ranged URI resolved against baseUrl. The first match in list order wins;
     * otherwise the method returns null.
     */
    public DraribexDASHSegment getSegmentFromURL(String url, String segmentUTCtime) {
        for (int a = 0; a < this.segmentsList.size(); a++) {
            if (segmentsList.get(a).getUrl().contains(segmentUTCtime)) {
                if (url.contains(segmentsList.get((a)).getRangedUri().resolveUriString(this.baseUrl))) {
                    return segmentsList.get(a);
                }
            }
        }
        return null;
    }

    public int getWidth() {
        return this.width;
    }

    public void registerSegment(DraribexDASHSegment segment) {
        this.segmentsList.add(segment);
    }

    public boolean representationContainsSegment(String url) {
        for (int a = 0; a < this.segmentsList.size(); a++) {
            if (segmentsList.get(a).getUrl().equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps each segment's quality in step with the representation's, so this call overrides any
     * quality set earlier on a single segment.
     */
    public void setQuality(int quality) {
        this.quality = quality;
        if (this.segmentsList != null) {
            for (int a = 0; a < this.segmentsList.size();a++) {
                segmentsList.get(a).setQuality(quality);
            }
        }
    }
}
