package com.draribex.plugin.manifest.DASH.parser;

import android.net.Uri;

import com.draribex.plugin.utils.UriUtil;

/**
 * A URI reference, resolved against a base URL on demand, with a byte range (length -1 means up
 * to the end).
 */
public final class RangedUri {
    public final String referenceUri;
    public final long start;
    public final long length;

    public RangedUri(String referenceUri, long start, long length) {
        this.referenceUri = referenceUri == null ? "" : referenceUri;
        this.start = start;
        this.length = length;
    }

    public String resolveUriString(String baseUri) {
        return UriUtil.resolve(baseUri, referenceUri);
    }

    public Uri resolveUri(String baseUri) {
        return UriUtil.resolveToUri(baseUri, referenceUri);
    }

    @Override
    public String toString() {
        return referenceUri;
    }
}
