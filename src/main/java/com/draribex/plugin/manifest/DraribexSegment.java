/*
 * Shared segment record holding number, quality, URL, duration and media type. Subclasses fill the
 * protected fields directly in their constructors, and the setters let owners change them
 * afterwards.
 */
package com.draribex.plugin.manifest;

public class DraribexSegment {
    protected double segmentNum;
    protected int quality;
    protected String url;
    protected double duration;
    protected String mediaType;

    public DraribexSegment() {
    }

    public double getDuration() {
        return duration;
    }

    public String getMediaType() {
        return mediaType;
    }

    public int getQuality() {
        return quality;
    }

    public double getSegmentNum() {
        return segmentNum;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The int argument is widened into the double field, so fractional durations cannot be set
     * through this method.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
