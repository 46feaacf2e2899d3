/*
 * Downloads one request over HTTP through a single OkHttp client shared by all instances, which
 * follows redirects. load adds a Range header when the request has a range and turns any non-2xx
 * answer into an InvalidHTTPResponseException that carries the status, headers and body. A good
 * answer is read fully into memory and trimmed to the range if the server sent the whole file. In
 * low-latency mode it is also pushed to the input request's progress stream, and it is returned
 * with its start and end times. Any failure is logged and rethrown unchanged, and abort does
 * nothing.
 */
package com.draribex.plugin.core.net.HTTP;

import android.os.SystemClock;

import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.models.DraribexRequestResult;
import com.draribex.plugin.core.net.InvalidHTTPResponseException;
import com.draribex.plugin.core.net.Loader;
import com.draribex.plugin.utils.Assertions;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.Util;

import java.util.Objects;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SimpleHTTPLoader extends Loader {

    /**
     * The OkHttp client
     */
    public final static OkHttpClient client =  new OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    /**
     * Supplies the logger, the manifest parser that takes the load-end timestamp, and the general
     * settings that switch low-latency output on.
     */
    public CoreFactory factory;
    public MyLogger myLogger;


    public SimpleHTTPLoader(CoreFactory factory){
        this.factory = factory;
        myLogger = factory.getMyLogger();
    }

    @Override
    public DraribexRequestResult load(DraribexRequest draribexRequest, InputRequest inputRequest) throws IOException, InvalidHTTPResponseException {
        try {
            // Video and audio segments are logged by segment index; every other media type is
            // logged by the input request's URL.
            if (draribexRequest.getMediaType().equals("video")) {
                MyLogger.infos(C.DOWNLOADER, draribexRequest.getID() + " : Start SimpleHTTP fetch request for video segment " + draribexRequest.getIndex());
            }else if(draribexRequest.getMediaType().equals("audio")){
                MyLogger.infos(C.DOWNLOADER, draribexRequest.getID() + " : Start SimpleHTTP request for audio segment " + draribexRequest.getIndex());
            }
            else {
                MyLogger.infos(C.DOWNLOADER, draribexRequest.getID() + " : Start SimpleHTTP request for url " + inputRequest.getUrl());
            }
            // startDate is inherited from Loader and is used for both the result's start time and
            // the elapsed time in the end log.
            startDate = new Date();
            Request.Builder builder = new Request.Builder()
                    .url(draribexRequest.getUrl())
                    ;

            boolean isRange = false;

            if (draribexRequest.getRange() != null) {
                // Start 100 and end 499 give "bytes=100-499". A null end gives the open form
                // "bytes=100-", which asks for everything from byte 100 to the end.
                String rangeUrlProperty = "bytes=" + draribexRequest.getRange().getStart() + "-";
                if (draribexRequest.getRange().getEnd() != null)
                    rangeUrlProperty += draribexRequest.getRange().getEnd();
                builder.addHeader("Range", rangeUrlProperty);
                isRange = true;
            }
            Request request = builder.build();
            Response response = client.newCall(request).execute();

            // The manifest's end time is taken from the monotonic elapsedRealtime clock as soon as
            // the headers arrive, before the body is read.
            if (inputRequest.isManifest())
                factory.getDraribexManifestParser().manifestLoadEndTimestampMs = SystemClock.elapsedRealtime();
            // For a non-2xx status the body is kept as error data. If reading it fails, an empty
            // array is used instead, so the exception is still thrown with the status, message and
            // headers.
            if (!response.isSuccessful()) {
                Map<String, List<String>> headersMap = response.headers().toMultimap();
                InputStream errorStream = response.body().byteStream();
                byte[] data;
                try {
                    data = errorStream != null ? Util.toByteArray(errorStream) : Util.EMPTY_BYTE_ARRAY;
                } catch (IOException e) {
                    data = Util.EMPTY_BYTE_ARRAY;
                }
                response.close();
                throw new InvalidHTTPResponseException(response.code(), response.message(), headersMap, data);
            }
            // Stays -1 without Content-Length. When a range was asked for, a known total in
            // Content-Range overrides it: "bytes 100-499/2000" gives 2000, while an unknown total
            // "*" keeps the Content-Length value.
            int segmentMaxSize = -1;
            if (response.headers().get("Content-Length") != null) {
                segmentMaxSize = (int) Long.parseLong(Objects.requireNonNull(response.headers().get("Content-Length")));
            }
            if (isRange && response.headers().get("Content-Range") != null) {
                String contentRange = response.headers().get("Content-Range");
                Assertions.checkNotNull(contentRange);
                int index = contentRange.lastIndexOf("/");
                if (index > -1) {
                    String trimmedSize = contentRange.substring(index + 1);
                    if (!trimmedSize.equals("") && !trimmedSize.equals("*")) {
                        segmentMaxSize = (int) Long.parseLong(trimmedSize);
                    }
                }
            }
            byte[] bytes;
            // The body is read fully into memory in 8 KB reads. A body cut short fails the load
            // rather than passing for an empty file.
            try (InputStream is = response.body().byteStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[8192];
                while ((nRead = is.read(data)) != -1) {
                    buffer.write(data, 0, nRead);
                }

                bytes = buffer.toByteArray();
            }
            // A full answer to a range is cut to that range: bytes 100 to 499 of the body for
            // "bytes=100-499".
            if (draribexRequest.getRange() != null && response.code() != HttpURLConnection.HTTP_PARTIAL) {
                // The copy's end bound is exclusive, so it is the range end plus one, or the body
                // length for an open range. Both bounds are clamped to the body length: with a
                // 300-byte body and "bytes=100-499", bytes 100 to 299 are kept, and a start beyond
                // the body yields an empty array instead of an exception.
                long end = draribexRequest.getRange().getEnd() != null ? draribexRequest.getRange().getEnd() + 1 : bytes.length;
                bytes = Arrays.copyOfRange(bytes, (int) Math.min(draribexRequest.getRange().getStart(), bytes.length), (int) Math.min(end, bytes.length));
            }
            // In low-latency mode the player reads the body from the pipe.
            if (factory.getGeneralSettings().isLowLatency()) inputRequest.writeToProgressOutputStream(bytes);

            // Both the loaded and the total size are the final byte count after any trimming.
            DraribexRequestResult result = new DraribexRequestResult(true, startDate, new Date(), bytes.length, bytes.length, bytes);
            if (draribexRequest.getMediaType().equals("video")) {
                MyLogger.infos(C.DOWNLOADER, draribexRequest.getID() + " : End SimpleHTTP request for video segment " + draribexRequest.getIndex() + " in " + (new Date().getTime() - startDate.getTime()));
            }else if(draribexRequest.getMediaType().equals("audio")){
                MyLogger.infos(C.DOWNLOADER, draribexRequest.getID() + " : End SimpleHTTP request for audio segment " + draribexRequest.getIndex());
            }
            else {
                MyLogger.infos(C.DOWNLOADER, draribexRequest.getID() + " : End SimpleHTTP request for url " + inputRequest.getUrl() + " in " + (new Date().getTime() - startDate.getTime()));
            }
            return result;
        } catch (Exception e) {
            // Only video and audio segments get a stop log. The stack trace is printed and the
            // same exception is rethrown, so callers still see the original
            // InvalidHTTPResponseException or IOException.
            if (draribexRequest.getMediaType().equals("video"))
                MyLogger.infos(C.DOWNLOADER,draribexRequest.getID() + " : Stop SimpleHTTP request for video segment " + draribexRequest.getIndex() + ". Reason : " + e.getMessage());
            else if (draribexRequest.getMediaType().equals("audio"))
                MyLogger.infos(C.DOWNLOADER,draribexRequest.getID() + " : Stop SimpleHTTP request for audio segment " + draribexRequest.getIndex() + ". Reason : " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Has no effect; a call already running in load goes on until its response is read.
     */
    @Override
    public void abort() {

    }
}
