package com.draribex.plugin.manifest.DASH.parser;

import java.util.List;

/**
 * A parsed MPD. Times are in ms; TIME_UNSET where the MPD gives none.
 */
public final class DashManifest {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    /** Epoch ms of the MPD's availabilityStartTime (live); TIME_UNSET if absent. */
    public final long availabilityStartTimeMs;
    /** The mediaPresentationDuration. */
    public final long durationMs;
    public final boolean dynamic;
    public final UtcTimingElement utcTiming;
    public final List<Period> periods;

    public DashManifest(long availabilityStartTimeMs, long durationMs, boolean dynamic, UtcTimingElement utcTiming, List<Period> periods) {
        this.availabilityStartTimeMs = availabilityStartTimeMs;
        this.durationMs = durationMs;
        this.dynamic = dynamic;
        this.utcTiming = utcTiming;
        this.periods = periods;
    }

    public int getPeriodCount() {
        return periods.size();
    }

    public Period getPeriod(int index) {
        return periods.get(index);
    }

    /**
     * Up to the next period's start; the last period runs to the presentation's end, unknown
     * (TIME_UNSET) when the MPD gives no duration.
     */
    public long getPeriodDurationUs(int index) {
        if (index < periods.size() - 1) {
            return (periods.get(index + 1).startMs - periods.get(index).startMs) * 1000;
        }
        return durationMs == TIME_UNSET ? TIME_UNSET : (durationMs - periods.get(index).startMs) * 1000;
    }
}
