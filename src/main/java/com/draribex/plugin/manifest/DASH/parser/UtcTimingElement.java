package com.draribex.plugin.manifest.DASH.parser;

/**
 * An MPD UTCTiming element: how to learn the server's clock.
 */
public final class UtcTimingElement {
    public final String schemeIdUri;
    public final String value;

    public UtcTimingElement(String schemeIdUri, String value) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
    }
}
