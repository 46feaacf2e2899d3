package com.draribex.plugin.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;
import android.os.SystemClock;

import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.manifest.DASH.DraribexDASHSegment;
import com.draribex.plugin.manifest.DASH.DraribexDashManifest;
import com.draribex.plugin.manifest.DASH.parser.DashManifestParser;
import com.draribex.plugin.manifest.DASH.parser.ParserException;
import com.draribex.plugin.manifest.HLS.parser.HlsPlaylistParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Manifests parsed as the downloader does, then segment requests classified as InputRequest does. */
@RunWith(RobolectricTestRunner.class)
public class DraribexManifestParserTest {
    private final DraribexManifestParser parser = new DraribexManifestParser();
    private final ManifestService manifestService = new ManifestService();

    private static ByteArrayInputStream bytes(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private void hls(String url, String playlist) throws IOException {
        manifestService.saveManifest(parser.ParseHLSManifest(new HlsPlaylistParser().parse(Uri.parse(url), bytes(playlist)), manifestService, null));
    }

    private DraribexDashManifest dash(String url, String mpd) throws IOException {
        return parser.ParseDashManifest(new DashManifestParser().parse(Uri.parse(url), bytes(mpd)), null);
    }

    /** quality, index, duration, period, adaptation set and media type of the request, as the loader sees it. */
    private static String request(String url, DraribexManifest manifest) {
        InputRequest r = new InputRequest(Uri.parse(url), manifest, -1, -1, false, null);
        return r.getQuality() + " " + r.getIndex() + " " + r.getDuration() + " " + r.getPeriod() + " " + r.getAdaptation() + " " + r.getMediaType();
    }

    private static List<DraribexDASHSegment> segments(DraribexDashManifest manifest, int adaptationSet, int quality) {
        return manifest.periods.get(0).adaptationSets.get(adaptationSet).representation.get(quality).segmentsList;
    }

    @Test
    public void hlsMasterThenVodAndLiveMediaPlaylists() throws IOException {
        hls("http://cdn/hls/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\n720/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n360/index.m3u8\n");
        hls("http://cdn/hls/720/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\nseg0.ts\n#EXTINF:4.5,\nseg1.ts\n#EXT-X-ENDLIST\n");
        hls("http://cdn/hls/360/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:100\n#EXTINF:6.0,\nseg100.ts\n#EXTINF:6.0,\nseg101.ts\n");

        DraribexManifest manifest = manifestService.getManifest();
        assertEquals("1 1.0 4.5 -1 -1 video", request("http://cdn/hls/720/seg1.ts", manifest));
        assertEquals("0 101.0 6.0 -1 -1 video", request("http://cdn/hls/360/seg101.ts?token=1", manifest));
    }

    @Test
    public void dashStaticNumberAndTimeTemplates() throws IOException {
        DraribexDashManifest number = dash("http://cdn/dash/number.mpd", "<MPD type=\"static\" mediaPresentationDuration=\"PT10S\"><Period>"
                + "<AdaptationSet contentType=\"video\"><SegmentTemplate timescale=\"1000\" duration=\"4000\" initialization=\"$RepresentationID$/init.mp4\""
                + " media=\"$RepresentationID$/seg-$Number%03d$.m4s\"/><Representation id=\"v2\" bandwidth=\"2000000\" width=\"1280\" height=\"720\"/>"
                + "<Representation id=\"v1\" bandwidth=\"800000\" width=\"640\" height=\"360\"/></AdaptationSet></Period></MPD>");
        assertEquals(3, segments(number, 0, 1).size());
        assertEquals("1 4.0 4.0 0 0 video", request("http://cdn/dash/v2/seg-002.m4s", number));

        DraribexDashManifest time = dash("http://cdn/dash/time.mpd", "<MPD type=\"static\" mediaPresentationDuration=\"PT12S\"><BaseURL>media/</BaseURL><Period>"
                + "<AdaptationSet mimeType=\"video/mp4\"><SegmentTemplate timescale=\"90000\" initialization=\"$RepresentationID$-init.mp4\" media=\"$RepresentationID$-$Time$.m4s\">"
                + "<SegmentTimeline><S t=\"0\" d=\"360000\" r=\"2\"/></SegmentTimeline></SegmentTemplate>"
                + "<Representation id=\"hi\" bandwidth=\"3000000\" width=\"1920\" height=\"1080\"/><Representation id=\"lo\" bandwidth=\"1000000\" width=\"960\" height=\"540\"/></AdaptationSet>"
                + "<AdaptationSet contentType=\"audio\"><SegmentTemplate timescale=\"48000\" initialization=\"a-init.mp4\" media=\"a-$Time$.m4s\">"
                + "<SegmentTimeline><S d=\"192000\" r=\"-1\"/></SegmentTimeline></SegmentTemplate><Representation id=\"a\" bandwidth=\"128000\"/></AdaptationSet></Period></MPD>");
        assertEquals(3, segments(time, 0, 0).size());
        assertEquals(3, segments(time, 1, 0).size());
        assertEquals("1 8.0 4.0 0 0 video", request("http://cdn/dash/media/hi-720000.m4s", time));
        assertEquals("0 4.0 4.0 0 1 audio", request("http://cdn/dash/media/a-192000.m4s", time));
    }

    @Test
    public void dashLiveWindowFollowsDirectUtcTiming() throws IOException {
        parser.manifestLoadEndTimestampMs = SystemClock.elapsedRealtime();
        DraribexDashManifest live = dash("http://cdn/live/live.mpd", "<MPD type=\"dynamic\" availabilityStartTime=\"2024-01-01T00:00:00Z\" timeShiftBufferDepth=\"PT20S\">"
                + "<Period start=\"PT0S\"><AdaptationSet contentType=\"video\"><SegmentTemplate duration=\"4\" initialization=\"init-$RepresentationID$.mp4\""
                + " media=\"chunk-$RepresentationID$-$Number$.m4s\"/><Representation id=\"0\" bandwidth=\"1000000\" width=\"1280\" height=\"720\"/></AdaptationSet></Period>"
                + "<UTCTiming schemeIdUri=\"urn:mpeg:dash:utc:direct:2014\" value=\"2024-01-01T00:01:40Z\"/></MPD>");
        // 100 s after the start, 20 s back: segments 21 to 25 have ended; numbers from the first available + 1 are registered.
        List<DraribexDASHSegment> window = segments(live, 0, 0);
        assertEquals(22, window.get(0).getRealSegmentIndex());
        assertEquals(26, window.get(window.size() - 1).getRealSegmentIndex());
        assertEquals("0 96.0 4.0 0 0 video", request("http://cdn/live/chunk-0-25.m4s", live));
    }

    @Test
    public void malformedManifestsAreParserExceptions() {
        assertThrows(ParserException.class, () -> new DashManifestParser().parse(Uri.parse("http://cdn/a.mpd"), bytes("<MPD><Period>")));
        assertThrows(IOException.class, () -> new HlsPlaylistParser().parse(Uri.parse("http://cdn/a.m3u8"), bytes("<html>not a playlist</html>")));
    }
}
