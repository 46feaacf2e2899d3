// Stand-in for ExoPlayer 2.17: DefaultHttpDataSource, a GET of the DataSpec's URI over HttpURLConnection.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpDataSource extends BaseDataSource implements HttpDataSource {

    public static final class Factory implements DataSource.Factory {
        @Override
        public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource();
        }
    }

    private HttpURLConnection connection;
    private InputStream inputStream;

    private DefaultHttpDataSource() {
        super(true);
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        try {
            // Only the URI is used: the DataSpec's position and length are ignored, where
            // ExoPlayer's source asks for that range with a Range header.
            connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                closeConnection();
                // ExoPlayer throws an InvalidResponseCodeException here, carrying the code and
                // headers; this stub throws a plain HttpDataSourceException.
                throw new HttpDataSourceException("Response code: " + responseCode);
            }
            inputStream = connection.getInputStream();
        } catch (HttpDataSourceException e) {
            throw e;
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException(e);
        }
        long length = connection.getContentLengthLong();
        return length < 0 ? C.LENGTH_UNSET : length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        if (length == 0) {
            return 0;
        }
        int read;
        try {
            read = inputStream.read(buffer, offset, length);
        } catch (IOException e) {
            throw new HttpDataSourceException(e);
        }
        return read == -1 ? C.RESULT_END_OF_INPUT : read;
    }

    @Override
    public Uri getUri() {
        return connection == null ? null : Uri.parse(connection.getURL().toString());
    }

    @Override
    public void close() throws HttpDataSourceException {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            throw new HttpDataSourceException(e);
        } finally {
            closeConnection();
        }
    }

    private void closeConnection() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        inputStream = null;
    }
}
