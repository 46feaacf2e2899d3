package com.draribex.quanteecexoplugin2_17;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.draribex.plugin.core.models.RequestResult;
import com.draribex.plugin.core.net.InvalidHTTPResponseException;
import com.draribex.plugin.utils.Util;
import com.draribex.quanteecexoplugin2_17.exoplayer.DraribexExoCore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads each URI through the core: in low-latency mode it streams through a pipe, otherwise it
 * buffers the whole response in memory.
 */
public class DraribexBaseDataSource extends BaseDataSource {
    public DraribexExoCore core;

    public DataSource dataSource;
    public DataSpec dataSpec;
    public InputStream inputStream;
    public byte[] responseData;
    public String serverType;

    public int bytesRead;
    public int contentLength;
    public DraribexBaseDataSource(DraribexExoCore core){
        super(true);
        this.core = core;

        System.out.println("DraribexDataSource Created");
    }

    /**
     * Reads no more than the known remaining length; when contentLength is C.LENGTH_UNSET, the
     * stream's own end decides.
     */
    public final int readFromStream(byte[] buffer, int offset, int length) throws IOException{
        if (length == 0) {
            return 0;
        } else if (contentLength != C.LENGTH_UNSET) {
            // Example: contentLength 1000, bytesRead 900 and a 4096-byte request read only 100
            // bytes; the next call returns end of input.
            long bytesRemaining = contentLength - bytesRead;
            if (bytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            length = (int) Math.min(length, bytesRemaining);
        }

        // This local bytesRead hides the field; the field is updated below.
        int bytesRead = Util.castNonNull(inputStream).read(buffer, offset, length);
        if (bytesRead == C.RESULT_END_OF_INPUT) {
            // The stream is closed once its end is seen, which releases the reading side of the
            // pipe in low-latency mode; a failed low-latency load then ends in its error.
            inputStream.close();
            try {
                if (load != null) load.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IOException(e);
            }
            return C.RESULT_END_OF_INPUT;
        }

        this.bytesRead += bytesRead;
        // Listeners are told only after a successful read, so their count matches the bytes
        // returned.
        bytesTransferred(bytesRead);
        return bytesRead;

    }
    @Override
    public void close() throws HttpDataSource.HttpDataSourceException {
        try {
            // Closing the reading side makes a low-latency download still writing to the pipe
            // fail instead of blocking on it.
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
            throw new HttpDataSource.HttpDataSourceException(e);
        } finally {
            transferEnded();
        }
    }

    public DraribexExoCore getDraribexCore(){
        return this.core;
    }

    public String getServerType(){
        return this.serverType;
    }

    @Override
    public Uri getUri() {
        System.out.println("Getting Uri");
        return this.dataSpec.uri;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        System.out.println("Opening source");
        System.out.println(dataSpec.toString());
        this.dataSpec = dataSpec;
        // Counters are reset on every open, so a reused instance starts from zero.
        bytesRead = 0;
        contentLength = 0;
        // BaseDataSource expects initializing before started.
        transferInitializing(dataSpec);
        transferStarted(dataSpec);
        if(this.core.getFactory().getGeneralSettings().isLowLatency()){
            // Set stream
            inputStream = new PipedInputStream();

            // Run download
            PipedOutputStream os;
            // Connecting the pipe before the download starts lets the player read bytes as the
            // core writes them.
            os = new PipedOutputStream((PipedInputStream) this.inputStream);
            // The download must run on another thread, because a full pipe blocks the writer until
            // the reader drains it.
            load = executor.submit(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                core.load(dataSpec.uri, os);
                            } catch (InvalidHTTPResponseException e) {
                                // Here the exception is thrown on the executor thread, not from
                                // open; the reader gets it at the end of the stream.
                                throw new RuntimeException(e);
                            } catch (Exception e){
                                throw new RuntimeException(e);
                            } finally {
                                try{
                                    // Closing the output in every case marks end of stream, so the
                                    // reader gets end of input (or the load's error) instead of waiting.
                                    os.close();
                                } catch (IOException e1){
                                    //Ignore problem during file close
                                }
                            }
                        }
                    }
            );
            // The length is not known in advance, so open returns C.LENGTH_UNSET and reads
            // continue until the pipe ends.
            contentLength = C.LENGTH_UNSET;

        } else {
            try {
                RequestResult result = this.core.load(dataSpec.uri);
                if (result == null || result.getData() == null) {
                    // A released core or a load that gave up has no data: the player gets a load error.
                    throw new IOException("No data for " + dataSpec.uri);
                }
                this.responseData = result.getData();
                this.serverType = result.getServerType();
                this.inputStream = new ByteArrayInputStream(this.responseData);
                // The whole body is in memory, so its size is the exact length.
                contentLength = this.responseData.length;
            } catch (InvalidHTTPResponseException e) {
                throw new IOException(e);
            }
        }
        // The data starts at the spec's position, and a set length bounds it.
        inputStream.skip(dataSpec.position);
        if (dataSpec.length != C.LENGTH_UNSET) {
            contentLength = (int) dataSpec.length;
        } else if (contentLength != C.LENGTH_UNSET) {
            contentLength -= dataSpec.position;
        }

        return contentLength;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return readFromStream(buffer, offset, readLength);
    }

    public static final class Factory implements DataSource.Factory {
        public DraribexExoCore core;

        public Factory(DraribexExoCore core) {
            this.core = core;
        }

        @Override
        public DataSource createDataSource(){
            System.out.println("Creating DraribexDataSource");
            return new DraribexBaseDataSource(this.core);
        }
    }

    public ExecutorService executor = Executors.newCachedThreadPool();
    /** The low-latency load of the last open, whose failure the reader gets at the end of the pipe. */
    public Future<?> load;
}
