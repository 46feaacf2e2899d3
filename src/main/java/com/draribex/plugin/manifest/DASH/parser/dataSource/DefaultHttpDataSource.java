package com.draribex.plugin.manifest.DASH.parser.dataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Loads a resource with an HTTP GET. A status outside 2xx is an IOException.
 */
public class DefaultHttpDataSource implements DataSource {
    private HttpURLConnection connection;
    private Map<String, List<String>> responseHeaders = Collections.emptyMap();

    public static final class Factory {
        public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource();
        }
    }

    @Override
    public InputStream open(DataSpec dataSpec) throws IOException {
        connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        int responseCode = connection.getResponseCode();
        responseHeaders = connection.getHeaderFields();
        if (responseCode < 200 || responseCode > 299) {
            close();
            throw new IOException("Response code: " + responseCode);
        }
        return connection.getInputStream();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
