package com.draribex.plugin.manifest.HLS.parser;

/**
 * A parsed HLS playlist; baseUri is the URI it was loaded from, as given to the parser.
 */
public abstract class HlsPlaylist {
    public final String baseUri;

    protected HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
