package com.draribex.plugin.manifest.DASH.parser;

import java.util.List;

/**
 * A period of the presentation; startMs counts from the start of the presentation.
 */
public final class Period {
    public final long startMs;
    public final List<AdaptationSet> adaptationSets;

    public Period(long startMs, List<AdaptationSet> adaptationSets) {
        this.startMs = startMs;
        this.adaptationSets = adaptationSets;
    }
}
