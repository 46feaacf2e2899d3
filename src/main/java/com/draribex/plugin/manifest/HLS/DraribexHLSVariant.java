/*
 * Describes one HLS rendition: its quality, bitrate, frame size, media type, playlist URL and
 * segment list. The lock is held while segments are added, replaced or searched by URL, so those
 * three calls do not overlap; the other accessors do not take it.
 */
package com.draribex.plugin.manifest.HLS;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DraribexHLSVariant {
    public int quality;
    public int bitrate;
    public int width;
    public int height;
    public String mediaType;
    public String url;
    /**
     * Starts at 1 and changes only through setMediaSequence.
     */
    public long mediaSequence = 1;
    public ArrayList<DraribexHLSSegment> segments = new ArrayList<DraribexHLSSegment>();
    public final Lock lock = new ReentrantLock();

    public DraribexHLSVariant(int quality, String mediaType, String url, int bitrate, int height, int width) {
        this.quality = quality;
        this.mediaType = mediaType;
        this.url = url;
        this.bitrate = bitrate;
        this.height = height;
        this.width = width;
    }

    public void addSegment(DraribexHLSSegment segment) {
        lock.lock();
        try {
            this.segments.add(segment);
        } finally {
            lock.unlock();
        }
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getHeight() {
        return height;
    }

    public String getMediaType() {
        return mediaType;
    }

    public int getQuality() {
        return quality;
    }

    public DraribexHLSSegment getSegmentFromUrl(String segmentUrl) {
        lock.lock();
        for (DraribexHLSSegment segment : this.segments) {
            if (segmentUrl.contains(segment.getUrl())) {
                // Released here before returning, because this path skips the unlock after the
                // loop.
                lock.unlock();
                return segment;
            }
        }
        lock.unlock();
        return null;
    }

    /**
     * Returns the live list without taking the lock.
     */
    public ArrayList<DraribexHLSSegment> getSegments() {
        return segments;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMediaSequence(long mediaSequence) {
        this.mediaSequence = mediaSequence;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setSegments(ArrayList<DraribexHLSSegment> segments) {
        lock.lock();
        try {
            // Swaps the whole list reference, so a list handed out earlier by getSegments no
            // longer sees later additions.
            this.segments = segments;
        } finally {
            lock.unlock();
        }
    }


    public void setUrl(String url) {
        this.url = url;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
