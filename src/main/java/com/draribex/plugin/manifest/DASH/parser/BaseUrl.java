package com.draribex.plugin.manifest.DASH.parser;

/**
 * An absolute base URL of a representation.
 */
public final class BaseUrl {
    public final String url;

    public BaseUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
