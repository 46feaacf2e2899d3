package com.draribex.plugin.manifest.DASH.parser;

/**
 * The media segments of a representation, by segment number. Times are in µs from the period
 * start.
 */
public interface DashSegmentIndex {
    /** Segment count of an index that goes on as long as the live stream does. */
    long INDEX_UNBOUNDED = -1;

    long getFirstSegmentNum();

    /** The number of segments, or INDEX_UNBOUNDED. */
    long getSegmentCount(long periodDurationUs);

    long getTimeUs(long segmentNum);

    long getDurationUs(long segmentNum, long periodDurationUs);

    RangedUri getSegmentUrl(long segmentNum);

    /** The first segment of a live stream's window at the given time (µs since the epoch). */
    long getFirstAvailableSegmentNum(long periodDurationUs, long nowUnixTimeUs);

    /** The number of segments in the live window, from the first available one to the newest complete one. */
    long getAvailableSegmentCount(long periodDurationUs, long nowUnixTimeUs);
}
