package com.draribex.plugin.manifest.DASH.parser;

import android.net.Uri;

import com.draribex.plugin.utils.UriUtil;

/**
 * A URI reference, resolved against a base URL on demand. The plug-in loads whole segments, so
 * the byte range given (start, length) is not kept.
 */
public final class RangedUri {
    public final String referenceUri;

    public RangedUri(String referenceUri, long start, long length) {
        this.referenceUri = referenceUri == null ? "" : referenceUri;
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
