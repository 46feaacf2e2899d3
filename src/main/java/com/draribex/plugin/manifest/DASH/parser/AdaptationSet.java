package com.draribex.plugin.manifest.DASH.parser;

import java.util.List;

/**
 * Interchangeable representations of one content; type is 1 for audio, 2 for video, 3 for
 * text and -1 when unknown.
 */
public final class AdaptationSet {
    public final int type;
    public final List<Representation> representations;

    public AdaptationSet(int type, List<Representation> representations) {
        this.type = type;
        this.representations = representations;
    }
}
