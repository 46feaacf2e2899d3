package com.draribex.plugin.manifest.DASH.parser.dataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A source of bytes: open gives the body of the resource the DataSpec names, close ends the
 * transfer. The response headers are known once open has returned.
 */
public interface DataSource {
    InputStream open(DataSpec dataSpec) throws IOException;

    Map<String, List<String>> getResponseHeaders();

    void close() throws IOException;
}
