package com.draribex.plugin.core;

import static org.junit.Assert.assertEquals;

import com.draribex.example.Origin;
import com.draribex.example.PlayerExample;
import com.draribex.plugin.settings.DraribexConfig;
import com.draribex.quanteecexoplugin2_17.exoplayer.DraribexExoCore;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.StandInPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import standin.tracker.TrackerServer;

/** Statistics and analytics of a core that plays a small HLS stream from a local CDN origin. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private static final String[] SEGMENTS = {"/hls/low/low0.ts", "/hls/low/low1.ts", "/hls/low/low2.ts"};

    /** Loads the playlists, the segments and the poster as a player does; returns the origin's segment bytes. */
    private static int play(DraribexExoCore core, Origin origin) throws Exception {
        PlayerExample.load(core, origin.url("/hls/master.m3u8"));
        PlayerExample.load(core, origin.url("/hls/low/index.m3u8"));
        int bytes = 0;
        for (String path : SEGMENTS) {
            PlayerExample.load(core, origin.url(path));
            bytes += origin.files.get(path).length;
        }
        PlayerExample.load(core, origin.url("/hls/poster.jpg"));
        return bytes;
    }

    @Test
    public void cdnRunStatistics() throws Exception {
        try (Origin origin = new Origin().withHls(); TrackerServer tracker = TrackerServer.start()) {
            DraribexExoCore core = PlayerExample.core(new DraribexConfig.Builder("key").setTracker(tracker.url()).build(), new StandInPlayer());
            assertEquals(play(core, origin), core.getDataCDN(), 0);
            double[] zeros = {core.getP2PPercent(), core.getDataPeer(), core.getDataSent(), core.getEnergySavedInWh(),
                    core.getEnergySavedSentInWh(), core.getEnergySavedReceivedInWh(), core.getEnergySavedInWatercL(),
                    core.getEnergySavedInLight(), core.getEnergySavedInCO2g(), core.getGreenScore()};
            assertEquals(0, java.util.Arrays.stream(zeros).sum(), 0);
            core.release();
        }
    }

    /** The one test that waits for a report period (10 s). */
    @Test
    public void periodReportCountsStallsForListenersAndUrl() throws Exception {
        try (Origin origin = new Origin().withHls(); TrackerServer tracker = TrackerServer.start(); MockWebServer receiver = new MockWebServer()) {
            receiver.start(InetAddress.getByName("127.0.0.1"), 0);
            DraribexConfig config = new DraribexConfig.Builder("key").setTracker(tracker.url()).setVideoID("film").build();
            config.analyticsUrl = receiver.url("/analytics").toString();
            StandInPlayer player = new StandInPlayer();
            DraribexExoCore core = PlayerExample.core(config, player);
            BlockingQueue<String> reports = new LinkedBlockingQueue<>();
            core.registerAnalyticsListener(m -> reports.add(m.nbrStalls + " " + m.sec_rebuf + " " + m.MB_server + " " + m.video_id));

            player.setPlaybackState(Player.STATE_BUFFERING); // the start: no stall
            int bytes = play(core, origin);
            player.setPlaybackState(Player.STATE_READY);
            player.setPlaybackState(Player.STATE_BUFFERING);
            Thread.sleep(1000);
            player.setPlaybackState(Player.STATE_READY);

            String expected = "1 1 " + bytes + " film";
            assertEquals(expected, reports.poll(15, TimeUnit.SECONDS));
            RecordedRequest post = receiver.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("POST", post.getMethod());
            JSONObject json = new JSONObject(post.getBody().readUtf8());
            assertEquals(expected, json.getInt("nbrStalls") + " " + json.getInt("sec_rebuf") + " " + json.getInt("MB_server") + " " + json.getString("video_id"));
            assertEquals(bytes, core.getDataCDN(), 0); // the statistics are session totals, kept across the period's reset
            core.release();
        }
    }
}
