/*
 * Plays media by handing open, read and close to a DefaultHttpDataSource that each instance builds
 * for itself. open also records the DataSpec, so getUri works only after an open. readFromStream
 * is a separate bounded read over inputStream, counted with the bytesRead and contentLength
 * fields; read does not pass through it.
 */
package com.draribex.quanteecexoplugin2_17;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.draribex.quanteecexoplugin2_17.exoplayer.DraribexExoCore;

import java.io.IOException;
import java.io.InputStream;

public class DraribexBaseDataSourceHTTPSimple extends BaseDataSource {
    public DraribexExoCore core;

    public DefaultHttpDataSource httpSource;
    public DataSpec dataSpec;
    public InputStream inputStream;
    public byte[] responseData;

    public int bytesRead;
    public int contentLength;
    public DraribexBaseDataSourceHTTPSimple(DraribexExoCore core){
        super(true);
        this.core = core;
        this.httpSource = new DefaultHttpDataSource.Factory().createDataSource();

        System.out.println("DraribexDataSource Created");
    }

    /**
     * Same bounded read as in DraribexBaseDataSource, except that it leaves the stream open at end
     * of input.
     */
    public final int readFromStream(byte[] buffer, int offset, int length) throws IOException{
        if (length == 0) {
            return 0;
        } else if (contentLength != C.LENGTH_UNSET) {
            long bytesRemaining = contentLength - bytesRead;
            if (bytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            length = (int) Math.min(length, bytesRemaining);
        }

        // This local bytesRead shadows the field; the field is advanced separately below.
        int bytesRead = Util.castNonNull(inputStream).read(buffer, offset, length);
        if (bytesRead == C.RESULT_END_OF_INPUT) {
            return C.RESULT_END_OF_INPUT;
        }

        this.bytesRead += bytesRead;
        bytesTransferred(bytesRead);
        return bytesRead;

    }

    @Override
    public void close() throws HttpDataSource.HttpDataSourceException {
        httpSource.close();
    }

    @Override
    public Uri getUri() {
        System.out.println("Getting Uri");
        // dataSpec is null until open has run, so a call before then fails here.
        return this.dataSpec.uri;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        // The length returned is the one the HTTP source reports for this spec.
        return httpSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // Bytes come straight from the HTTP source, so the contentLength and bytesRead fields play
        // no part here.
        return httpSource.read(buffer, offset, readLength);
    }
}
