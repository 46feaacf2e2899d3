/*
 * Fetches one request over HTTP with OkHttp and returns the kept bytes as a DraribexRequestResult.
 * Along the way it tells video storage the segment size and posts each piece as it arrives. load
 * adds a Range header when the request has a range. It turns a non-success status into an
 * InvalidHTTPResponseException carrying the status, headers and body, then reads the body in
 * chunks through an AsyncStreamReader. When the server ignores the range and sends the full body,
 * the wanted bytes are cut out by tracking each chunk's offset in the body. In low-latency mode,
 * kept bytes are also copied to the request's progress stream.
 */
package com.draribex.plugin.core.net.HTTP;

import android.os.SystemClock;

import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.models.DraribexRequestResult;
import com.draribex.plugin.core.net.InvalidHTTPResponseException;
import com.draribex.plugin.core.net.Loader;
import com.draribex.plugin.p2pcom.models.storage.SubVideoData;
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

public class HTTPLoader extends Loader {

  /**
   * A single client is built per loader and reused by every load call.
   */
  public final OkHttpClient client;
  public CoreFactory coreFactory;
  public MyLogger myLogger;

  /**
   * Redirects are followed for HTTP and HTTPS, and each call made by this client reports to its
   * own HTTPEventListener.
   */
  public HTTPLoader(CoreFactory coreFactory) {
    this.coreFactory = coreFactory;
    this.myLogger = coreFactory.getMyLogger();


    this.client = new OkHttpClient.Builder()
            .followRedirects(true)      // Activer les redirections HTTP (302/301)
            .followSslRedirects(true)   // Activer les redirections HTTPS
            .eventListenerFactory(call -> new HTTPEventListener(coreFactory))
            .build();
  }

  @Override
  public void abort() {
  }

  /**
   * requestPlugin must carry a url. Its constructor only keeps one for serverType "server",
   * otherwise it has to come from setUrl. The InputRequest supplies the storage keys: media type,
   * index, quality and storage url.
   */
  @Override
  public DraribexRequestResult load(DraribexRequest requestPlugin, InputRequest request) throws IOException, InvalidHTTPResponseException {
    try {
        if(requestPlugin.getMediaType().equals("video")) {
            MyLogger.infos(C.DOWNLOADER, requestPlugin.getID() + " : Start HTTP fetch request for video segment " + requestPlugin.getIndex());
        } else if(requestPlugin.getMediaType().equals("audio")) {
            MyLogger.infos(C.DOWNLOADER, requestPlugin.getID() + " : Start HTTP request for audio segment " + requestPlugin.getIndex());
        } else {
            MyLogger.infos(C.DOWNLOADER, requestPlugin.getID() + " : Start HTTP request for url " + request.getUrl());
        }

        // Overwrites the start time inherited from Loader on each call. It feeds the result's
        // startDate and the duration logged at the end.
        startDate = new Date();

        // Contains range with starting byte and ending byte
        Request.Builder builder = new Request.Builder().url(requestPlugin.getUrl());
        boolean isRange = false;

        if(requestPlugin.getRange() != null) {
            // A range of start 100 and end 499 gives "bytes=100-499". A null end gives
            // "bytes=100-", which asks for everything from 100 on.
            String bytesRange = "bytes=" + requestPlugin.getRange().getStart() + "-";
            if(requestPlugin.getRange().getEnd() != null) {
                bytesRange += requestPlugin.getRange().getEnd();
            }
            builder.addHeader("Range", bytesRange);
            isRange = true;
        }

        Request httpRequest = builder.build();

        // execute returns once the response headers are in, so the manifest timestamp below marks
        // the headers, before the body is read.
        Response response = client.newCall(httpRequest).execute();

        if(request.isManifest()) {
            coreFactory.getDraribexManifestParser().manifestLoadEndTimestampMs = SystemClock.elapsedRealtime();
        }

        // For a non-2xx status the error body is read in full. If that read fails, an empty body
        // is used so the status is still reported. The response is closed before throwing.
        if (!response.isSuccessful()) {
            Map<String, List<String>> headers = response.headers().toMultimap();
            InputStream errorStream = response.body().byteStream();
            byte[] errorResponseBody;
            try {
                errorResponseBody = errorStream != null ? Util.toByteArray(errorStream) : Util.EMPTY_BYTE_ARRAY;
            } catch (IOException e) {
                errorResponseBody = Util.EMPTY_BYTE_ARRAY;
            }
            response.close();

            throw new InvalidHTTPResponseException(response.code(), response.message(), headers, errorResponseBody);
        }

        // readStartOffset is the position in the whole resource of the next chunk to arrive.
        long readStartOffset = 0;
        boolean partialContent = false;

        // With a range, only a 206 response starts at the range start; otherwise the range is cut out of the full body
        if(requestPlugin.getRange() != null && response.code() == HttpURLConnection.HTTP_PARTIAL) {
            // A 206 body begins at the range start, so every chunk is kept whole and offsets count
            // from there.
            readStartOffset = requestPlugin.getRange().getStart();
            partialContent = true;
        } else if(requestPlugin.getRange() == null) {
            // With no range the whole body is wanted, so it is kept whole from offset 0. A range
            // answered with any code other than 206 leaves partialContent false and triggers
            // trimming.
            partialContent = true;
        }

        // 0 means the total size is unknown.
        long length = 0;

        if(response.headers().get("Content-Length") != null) {
            length = Long.parseLong(Objects.requireNonNull(response.headers().get("Content-Length")));

            // For a range request Content-Length counts only the returned slice, not the resource,
            // so it is dropped in favour of Content-Range.
            if(isRange) {
                length = 0;
            }
        }

        // "bytes 100-499/2000" gives length 2000. A total of "*" or an empty total leaves length
        // at 0.
        if(isRange && response.headers().get("Content-Range") != null) {
            String responseContentRange = response.headers().get("Content-Range");
            Assertions.checkNotNull(responseContentRange);
            int splitIndex = responseContentRange.lastIndexOf("/");
            if (splitIndex > -1) {
                String contentLengthString = responseContentRange.substring(splitIndex + 1);
                if (!contentLengthString.equals("") && !contentLengthString.equals("*")) {
                    length = Long.parseLong(contentLengthString);
                }
            }
        }

        // Info about partial data from segment
        this.coreFactory.getP2P().factory.getVideoStorage().postPartialDataSize(Util.parseMediaType(request.getMediaType()),
                coreFactory.getGeneralSettings().getVideoID(),
                request.getIndex(),
                request.getQuality(),
                length,
                request.getStorageUrl());

        // Throws NullPointerException if the response has no body.
        InputStream stream= Objects.requireNonNull(response.body()).byteStream();
        ByteArrayOutputStream outAll = new ByteArrayOutputStream();
        // The reader thread hands over chunks of at most 8192 bytes.
        AsyncStreamReader streamReader = new AsyncStreamReader(stream, 8192);

        try {
            byte[] buff;

            // next returns null only after the reader has finished and drained its queue. It
            // throws IOException if the reader failed.
            while ((buff = streamReader.next()) != null) {
                int chunkLength = buff.length;
                // A full answer to a range with an end is cut at that end: a 1000-byte chunk at
                // offset 0 for the range 100-499 keeps 100 to 500, and later chunks keep nothing.
                if (!partialContent && requestPlugin.getRange().getEnd() != null) {
                    chunkLength = (int) Math.min(chunkLength, requestPlugin.getRange().getEnd() + 1 - readStartOffset);
                }

                if (partialContent) {
                    // On this path each chunk is kept whole.
                    outAll.write(buff, 0, chunkLength);

                    if(coreFactory.getGeneralSettings().isLowLatency() && request.getProgressOutputStream() != null) {
                        request.writeToProgressOutputStream(buff, 0, chunkLength);
                    }

                    // Pieces are posted for every segment here, but on the trimming path only in
                    // low-latency mode. A chunk of 50 bytes at offset 100 becomes
                    // SubVideoData(100, 150, 50).
                    if (request.isSegment()) {
                        // Info about partial data from segment
                        SubVideoData subVideoData = new SubVideoData(readStartOffset, readStartOffset + chunkLength, chunkLength);

                        this.coreFactory.getP2P().factory.getVideoStorage().postPartialData(Util.parseMediaType(request.getMediaType()),
                                coreFactory.getGeneralSettings().getVideoID(),
                                request.getIndex(),
                                request.getQuality(),
                                subVideoData,
                                length,
                                request.getStorageUrl(),
                                Arrays.copyOfRange(buff, 0, chunkLength));
                    }
                } else {
                    // This chunk starts at or after the range start, so all of it up to the end is kept.
                    if (chunkLength > 0 && (readStartOffset + chunkLength) > requestPlugin.getRange().getStart() && requestPlugin.getRange().getStart() <= readStartOffset) {
                        outAll.write(buff, 0, chunkLength);

                        if(coreFactory.getGeneralSettings().isLowLatency() && request.getProgressOutputStream() != null) {
                            request.writeToProgressOutputStream(buff, 0, chunkLength);
                        }

                        if (coreFactory.getGeneralSettings().isLowLatency() && request.isSegment()) {
                            // Info about partial data from segment
                            SubVideoData subVideoData = new SubVideoData(readStartOffset, readStartOffset + chunkLength, chunkLength);
                            this.coreFactory.getP2P().factory.getVideoStorage().postPartialData(Util.parseMediaType(request.getMediaType()),
                                    coreFactory.getGeneralSettings().getVideoID(),
                                    request.getIndex(),
                                    request.getQuality(),
                                    subVideoData,
                                    length,
                                    request.getStorageUrl(),
                                    Arrays.copyOfRange(buff, 0, chunkLength));
                        }
                    } else if ((readStartOffset + chunkLength) > requestPlugin.getRange().getStart() && requestPlugin.getRange().getStart() > readStartOffset) {
                        // Get part of buffer
                        int partialLength = (int) (chunkLength - (requestPlugin.getRange().getStart() - readStartOffset));

                        // New buffer for this data
                        byte[] partialBuff = new byte[partialLength];
                        // Example: a 1000-byte chunk at offset 0, range 100-499. It was cut to 500
                        // above, so startIndex is 100, partialLength is 400, and bytes 100 to 499
                        // are kept. A chunk lying wholly before the range start matches neither
                        // branch and is skipped.
                        int startIndex = (int) (requestPlugin.getRange().getStart() - readStartOffset);
                        int actualCopiedLength = chunkLength - startIndex;
                        if (actualCopiedLength >= 0) {
                            System.arraycopy(buff, startIndex, partialBuff, 0, actualCopiedLength);
                        }
                        outAll.write(partialBuff, 0, partialLength);

                        if(coreFactory.getGeneralSettings().isLowLatency() && request.getProgressOutputStream() != null) {
                            request.writeToProgressOutputStream(partialBuff, 0, partialLength);
                        }

                        if (coreFactory.getGeneralSettings().isLowLatency() && request.isSegment()) {
                            // Info about partial data from segment
                            SubVideoData subVideoData = new SubVideoData(requestPlugin.getRange().getStart(), requestPlugin.getRange().getStart() + partialLength, partialLength);
                            this.coreFactory.getP2P().factory.getVideoStorage().postPartialData(Util.parseMediaType(request.getMediaType()),
                                    coreFactory.getGeneralSettings().getVideoID(),
                                    request.getIndex(),
                                    request.getQuality(),
                                    subVideoData,
                                    length,
                                    request.getStorageUrl(),
                                    partialBuff);
                        }
                    }
                }

                // The offset advances by the full received chunk, not the trimmed length, so it
                // stays the position in the server's body.
                readStartOffset += buff.length;
            }
        } finally {
            // Runs on success and on failure, interrupting the reader thread so it stops reading
            // and closes the stream.
            streamReader.close();
        }

      DraribexRequestResult draribexRequestResult;

      byte[] data = outAll.toByteArray();
      stream.close();
      outAll.close();

      if(request.isSegment()) {
          // With the size still unknown, the total bytes received is used. For a full 200 answer
          // to a range, that is the whole resource, not the kept slice.
          if(length == 0) {
              length = readStartOffset;
          }

          // Info about partial data from segment
          this.coreFactory.getP2P().factory.getVideoStorage().postPartialDataSize(Util.parseMediaType(request.getMediaType()),
                  coreFactory.getGeneralSettings().getVideoID(),
                  request.getIndex(),
                  request.getQuality(),
                  length,
                  request.getStorageUrl());
      }

      // bytesLoaded and totalBytes are both the kept byte count. The end time is now, so the
      // bandwidth estimate covers the whole load including the body read.
      draribexRequestResult = new DraribexRequestResult(true, startDate, new Date(), data.length, data.length, data);

      if(requestPlugin.getMediaType().equals("video")) {
          MyLogger.infos(C.DOWNLOADER, requestPlugin.getID() + " : End HTTP request for video segment " + requestPlugin.getIndex() + " in " + (new Date().getTime() - startDate.getTime()));
      } else if(requestPlugin.getMediaType().equals("audio")) {
          MyLogger.infos(C.DOWNLOADER, requestPlugin.getID() + " : End HTTP request for audio segment " + requestPlugin.getIndex());
      }

      return draribexRequestResult;
    } catch (Exception e) {
        if(requestPlugin.getMediaType().equals("video")) {
            MyLogger.infos(C.DOWNLOADER, requestPlugin.getID() + " : Stop HTTP request for video segment " + requestPlugin.getIndex() + ". Reason : " + e.getMessage());
        } else if(requestPlugin.getMediaType().equals("audio")) {
            MyLogger.infos(C.DOWNLOADER, requestPlugin.getID() + " : Stop HTTP request for audio segment " + requestPlugin.getIndex() + ". Reason : " + e.getMessage());
        }
        e.printStackTrace();
        // sneakyThrow never returns; the throw keyword only satisfies the compiler. The caught
        // exception leaves unchanged, checked or not.
        throw sneakyThrow(e);
    }
  }

  // Rethrows any throwable, including checked ones not declared by load()
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so it never throws ClassCastException and the original
    // throwable is rethrown as is.
    throw (T) thrown;
  }
}
