package com.draribex.plugin.manifest.DASH.parser;

import android.net.Uri;

import com.draribex.plugin.manifest.DASH.parser.dataSource.DataSource;
import com.draribex.plugin.manifest.DASH.parser.dataSource.DataSpec;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Loads a resource through a {@link DataSource} and turns its bytes into an object with a
 * {@link Parser}.
 */
public final class ParsingLoadable<T> implements Loader.Loadable {

    public interface Parser<T> {
        T parse(Uri uri, InputStream inputStream) throws IOException;
    }

    private static final AtomicLong nextLoadTaskId = new AtomicLong();

    public final long loadTaskId;
    public final DataSpec dataSpec;
    public final int type;
    private final DataSource dataSource;
    private final Parser<? extends T> parser;
    private volatile T result;
    private volatile long bytesLoaded;

    public ParsingLoadable(DataSource dataSource, Uri uri, int type, Parser<? extends T> parser) {
        this.loadTaskId = nextLoadTaskId.getAndIncrement();
        this.dataSpec = new DataSpec(uri);
        this.type = type;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    @Override
    public void load() throws IOException {
        try (InputStream inputStream = new FilterInputStream(dataSource.open(dataSpec)) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0) bytesLoaded++;
                return b;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int n = super.read(buffer, offset, length);
                if (n > 0) bytesLoaded += n;
                return n;
            }
        }) {
            result = parser.parse(dataSpec.uri, inputStream);
        } finally {
            dataSource.close();
        }
    }

    public Uri getUri() {
        return dataSpec.uri;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return dataSource.getResponseHeaders();
    }

    public long bytesLoaded() {
        return bytesLoaded;
    }

    /**
     * The parsed object, or null before the load has completed.
     */
    public T getResult() {
        return result;
    }
}
