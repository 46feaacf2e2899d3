package com.draribex.example;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * A local CDN origin on loopback for the examples and tests: serves the files put in it (a Range
 * header gets 206 with that part), answers 404 for any other path, and records each request.
 */
public class Origin implements Closeable {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Each request as "path" or "path bytes=s-e". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();

    public Origin() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                String range = request.getHeader("Range");
                requests.add(range == null ? path : path + " " + range);
                byte[] body = files.get(path);
                if (body == null) {
                    return new MockResponse().setResponseCode(404).setBody("not found");
                }
                if (range == null || !range.startsWith("bytes=")) {
                    return new MockResponse().setBody(new Buffer().write(body));
                }
                String[] bounds = range.substring(6).split("-", -1);
                int start = Integer.parseInt(bounds[0]);
                int end = bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
                return new MockResponse().setResponseCode(206)
                        .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + body.length)
                        .setBody(new Buffer().write(body, start, end - start + 1));
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String url(String path) {
        return server.url(path).toString();
    }

    public void put(String path, String text) {
        files.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Bytes of the given size that differ from file to file. */
    public static byte[] bytes(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /**
     * A small VOD HLS stream under /hls/: a master playlist, two media playlists (low, high) of
     * three 4-second segments each (named
     * after their quality, since a segment is recognised by its playlist's URI within the request), and one file that is no manifest or segment.
     */
    public Origin withHls() {
        put("/hls/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=640x360\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1200000,RESOLUTION=1280x720\nhigh/index.m3u8\n");
        String[] qualities = {"low", "high"};
        for (int q = 0; q < qualities.length; q++) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < 3; i++) {
                playlist.append("#EXTINF:4.0,\n").append(qualities[q]).append(i).append(".ts\n");
                files.put("/hls/" + qualities[q] + "/" + qualities[q] + i + ".ts", bytes(40000 + 10000 * q + 1000 * i, 100 * q + i));
            }
            put("/hls/" + qualities[q] + "/index.m3u8", playlist.append("#EXT-X-ENDLIST\n").toString());
        }
        files.put("/hls/poster.jpg", bytes(5000, 7));
        return this;
    }

    /**
     * Three small DASH streams under /dash/, each with a video set of two qualities (listed
     * highest first) and one audio set, and their init and media segments: number.mpd (static,
     * SegmentTemplate $Number$ with @duration, three 4-second segments), time.mpd (static,
     * SegmentTimeline $Time$, three 4-second segments) and live.mpd (dynamic, $Number$ with
     * @duration, started 102 s before the origin's now, which its UTCTiming direct value gives, so
     * that segments 21 to 25 lie within its 20 s time-shift window; files 20 to 30 are served).
     */
    public Origin withDash() {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String[] reps = {"hi", "lo", "a"};
        for (String kind : new String[] {"number", "time", "live"}) {
            String sets = "<AdaptationSet contentType=\"video\">" + template(kind, 90000)
                    + "<Representation id=\"hi\" bandwidth=\"2000000\" width=\"1280\" height=\"720\"/>"
                    + "<Representation id=\"lo\" bandwidth=\"800000\" width=\"640\" height=\"360\"/></AdaptationSet>"
                    + "<AdaptationSet contentType=\"audio\">" + template(kind, 48000) + "<Representation id=\"a\" bandwidth=\"128000\"/></AdaptationSet>";
            put("/dash/" + kind + ".mpd", kind.equals("live")
                    ? "<MPD type=\"dynamic\" availabilityStartTime=\"" + now.minusSeconds(102) + "\" timeShiftBufferDepth=\"PT20S\"><Period start=\"PT0S\">" + sets
                            + "</Period><UTCTiming schemeIdUri=\"urn:mpeg:dash:utc:direct:2014\" value=\"" + now + "\"/></MPD>"
                    : "<MPD type=\"static\" mediaPresentationDuration=\"PT12S\"><Period>" + sets + "</Period></MPD>");
            for (int r = 0; r < reps.length; r++) {
                String dir = "/dash/" + kind + "/" + reps[r] + "/";
                files.put(dir + "init.mp4", bytes(800, r));
                for (int n = kind.equals("live") ? 20 : 1; n <= (kind.equals("live") ? 30 : 3); n++) {
                    files.put(dir + (kind.equals("time") ? (n - 1) * 4L * (r == 2 ? 48000 : 90000) : n) + ".m4s", bytes(3000 + 100 * r + n, 1000 * r + n));
                }
            }
        }
        return this;
    }

    /** The SegmentTemplate of one adaptation set: 4-second segments, by $Time$ timeline or $Number$ and @duration. */
    private static String template(String kind, long timescale) {
        String start = "<SegmentTemplate timescale=\"" + timescale + "\" initialization=\"" + kind + "/$RepresentationID$/init.mp4\" media=\"" + kind;
        return kind.equals("time")
                ? start + "/$RepresentationID$/$Time$.m4s\"><SegmentTimeline><S t=\"0\" d=\"" + 4 * timescale + "\" r=\"2\"/></SegmentTimeline></SegmentTemplate>"
                : start + "/$RepresentationID$/$Number$.m4s\" duration=\"" + 4 * timescale + "\"/>";
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
