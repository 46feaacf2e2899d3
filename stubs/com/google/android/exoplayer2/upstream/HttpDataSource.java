// Stand-in for ExoPlayer 2.17: HttpDataSource, a DataSource over HTTP, and the IOException it throws.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface HttpDataSource extends DataSource {

    class HttpDataSourceException extends IOException {
        public HttpDataSourceException(String message) {
            super(message);
        }

        public HttpDataSourceException(IOException cause) {
            super(cause);
        }
    }
}
