package com.draribex.plugin.manifest.DASH.parser.dataSource;

import android.net.Uri;

/**
 * Says what a {@link DataSource} is to load: here only the whole resource at a URI.
 */
public final class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
