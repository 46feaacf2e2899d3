package com.draribex.plugin.manifest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.draribex.example.Origin;
import com.draribex.example.PlayerExample;
import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.services.AnalyticsService;
import com.draribex.plugin.manifest.DASH.DraribexDASHSegment;
import com.draribex.plugin.manifest.DASH.DraribexDashManifest;
import com.draribex.plugin.manifest.HLS.DraribexHLSManifest;
import com.draribex.plugin.settings.DraribexConfig;
import com.draribex.quanteecexoplugin2_17.exoplayer.DraribexExoCore;
import com.google.android.exoplayer2.StandInPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Manifests and segment requests loaded through the player's data source on a core, from a local CDN origin. */
@RunWith(RobolectricTestRunner.class)
public class DraribexManifestParserTest {
    private Origin origin;
    private DraribexExoCore core;
    private List<InputRequest> recognised;

    @Before
    public void setUp() throws IOException {
        origin = new Origin().withHls().withDash();
        core = PlayerExample.core(new DraribexConfig.Builder("k").setActivated(false).setP2pActivated(false).build(), new StandInPlayer());
        recognised = PlayerExample.recognised(core);
    }

    @After
    public void tearDown() throws IOException {
        core.release();
        origin.close();
    }

    /** Loads the paths in order; the last one as the core recognised it. */
    private String load(String... paths) throws IOException {
        for (String path : paths) {
            PlayerExample.load(core, origin.url(path));
        }
        InputRequest r = recognised.get(recognised.size() - 1);
        return r.isSegment() + " " + r.getMediaType() + " " + r.getQuality() + " " + r.getIndex() + " " + r.getDuration() + " " + r.getPeriod() + " " + r.getAdaptation();
    }

    private DraribexManifest manifest() {
        return core.getFactory().getManifestService().getManifest();
    }

    /** Segments held per representation: video low, video high, audio. */
    private String dashSegmentCounts() {
        DraribexDashManifest dash = (DraribexDashManifest) manifest();
        return dash.getSegments(0, 0, 0).size() + " " + dash.getSegments(0, 0, 1).size() + " " + dash.getSegments(0, 1, 0).size();
    }

    @Test(timeout = 30000)
    public void hlsVariantsHoldTheirSegmentsAndRequestsAreRecognised() throws IOException {
        // The high quality is served live: no ENDLIST, its window starting at media sequence 100.
        origin.put("/hls/high/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:100\n#EXTINF:4.0,\nhigh1.ts\n#EXTINF:3.5,\nhigh2.ts\n");
        assertEquals("true video 0 2.0 4.0 -1 -1", load("/hls/master.m3u8", "/hls/low/index.m3u8", "/hls/high/index.m3u8", "/hls/low/low2.ts"));
        assertEquals("true video 1 101.0 3.5 -1 -1", load("/hls/high/high2.ts"));
        DraribexHLSManifest hls = (DraribexHLSManifest) manifest();
        assertEquals("3 2", hls.getSegments(0, "video").size() + " " + hls.getSegments(1, "video").size());
        AnalyticsService a = core.getFactory().getAnalyticsService();
        assertEquals("hls live 2 4 2 ts", a.protocol + " " + a.stream_type + " " + a.q_nbr + " " + a.seg_dur + " " + a.seg_nbr + " " + a.seg_ext);
    }

    @Test(timeout = 30000)
    public void dashStaticNumberAndTimelineRequestsAreRecognised() throws IOException {
        // The index is the segment's start in seconds; video quality is the rank by bitrate (the MPD lists the highest first).
        assertEquals("true video 1 4.0 4.0 0 0", load("/dash/number.mpd", "/dash/number/hi/2.m4s"));
        assertEquals("3 3 3", dashSegmentCounts());
        assertEquals("true audio 0 8.0 4.0 0 1", load("/dash/time.mpd", "/dash/time/a/384000.m4s"));
        assertEquals("true video 0 4.0 4.0 0 0", load("/dash/time/lo/360000.m4s"));
        assertEquals("3 3 3", dashSegmentCounts());
    }

    /** A live $Number$ MPD whose clock is 102 s after its start, with attributes added to its template. */
    private static String liveMpd(String attributes) {
        return "<MPD type=\"dynamic\" availabilityStartTime=\"2024-01-01T00:00:00Z\" timeShiftBufferDepth=\"PT20S\">"
                + "<Period start=\"PT0S\"><AdaptationSet contentType=\"video\"><SegmentTemplate duration=\"4\" initialization=\"init.mp4\" media=\"$Number$.m4s\"" + attributes + "/>"
                + "<Representation id=\"0\" bandwidth=\"1000000\" width=\"1280\" height=\"720\"/></AdaptationSet></Period>"
                + "<UTCTiming schemeIdUri=\"urn:mpeg:dash:utc:direct:2014\" value=\"2024-01-01T00:01:42Z\"/></MPD>";
    }

    @Test(timeout = 30000)
    public void dashLiveWindowFollowsTheMpdClock() throws IOException {
        // 102 s after the start by the MPD's clock (the device's is years later): segments 21 to 25 end within the
        // last 20 s, and numbers from the first available one + 1 are registered.
        origin.put("/live.mpd", liveMpd(""));
        origin.files.put("/25.m4s", Origin.bytes(1000, 25));
        load("/live.mpd");
        List<DraribexDASHSegment> window = ((DraribexDashManifest) manifest()).getSegments(0, 0, 0);
        assertEquals("22 26", window.get(0).getRealSegmentIndex() + " " + window.get(window.size() - 1).getRealSegmentIndex());
        assertEquals("true video 0 96.0 4.0 0 0", load("/25.m4s"));
    }

    @Test(timeout = 30000)
    public void rejectedManifestsReachThePlayerWithoutAHang() throws IOException {
        origin.put("/bad.mpd", "<MPD><Period>");
        origin.put("/bad.m3u8", "<html>not a playlist</html>");
        for (String path : new String[] {"/bad.mpd", "/bad.m3u8"}) {
            assertArrayEquals(origin.files.get(path), PlayerExample.load(core, origin.url(path)));
        }
        assertNull(manifest());
        // A clock scheme that the plug-in can't resolve ends the wait for the clock offset.
        origin.put("/dash/ntp.mpd", new String(origin.files.get("/dash/number.mpd"), StandardCharsets.UTF_8)
                .replace("</MPD>", "<UTCTiming schemeIdUri=\"urn:mpeg:dash:utc:ntp:2014\" value=\"127.0.0.1\"/></MPD>"));
        assertEquals("true video 1 4.0 4.0 0 0", load("/dash/ntp.mpd", "/dash/number/hi/2.m4s"));
    }

    @Test(timeout = 30000)
    public void dashLiveNumbersBeyondTheIntRangeSlideOn() throws IOException {
        // The live stream above numbered from 3,000,000,000: each video request adds the next number to the window.
        origin.put("/live.mpd", liveMpd(" startNumber=\"3000000000\""));
        origin.files.put("/3000000024.m4s", Origin.bytes(1000, 24));
        load("/live.mpd", "/3000000024.m4s", "/3000000024.m4s");
        List<DraribexDASHSegment> window = ((DraribexDashManifest) manifest()).getSegments(0, 0, 0);
        DraribexDASHSegment last = window.get(window.size() - 1);
        assertEquals("3000000027 " + origin.url("/3000000027.m4s"), last.getRealSegmentIndex() + " " + last.getUrl());
    }

    @Test(timeout = 30000)
    public void hlsMediaPlaylistWithoutAMultivariantOneIsRecognised() throws IOException {
        assertEquals("true video 0 1.0 4.0 -1 -1", load("/hls/low/index.m3u8", "/hls/low/low1.ts"));
    }
}
