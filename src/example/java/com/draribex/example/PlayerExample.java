package com.draribex.example;

import android.net.Uri;

import com.draribex.plugin.core.decision.DecisionManager;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.services.AnalyticsService;
import com.draribex.plugin.manifest.DASH.DraribexDASHSegment;
import com.draribex.plugin.manifest.DASH.DraribexDashManifest;
import com.draribex.plugin.manifest.DASH.DraribexPeriod;
import com.draribex.plugin.manifest.DASH.DraribexRepresentation;
import com.draribex.plugin.manifest.DASH.QuanteecadaptationSet;
import com.draribex.plugin.manifest.DraribexManifest;
import com.draribex.plugin.manifest.HLS.DraribexHLSManifest;
import com.draribex.plugin.manifest.HLS.DraribexHLSVariant;
import com.draribex.plugin.settings.DraribexConfig;
import com.draribex.quanteecexoplugin2_17.DraribexBaseDataSource;
import com.draribex.quanteecexoplugin2_17.exoplayer.DraribexExoCore;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.StandInPlayer;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.tracker.TrackerServer;

/**
 * The video plug-in's host part: a local CDN origin, the stand-in tracker, a DraribexExoCore with
 * its player, and loads through DraribexBaseDataSource.Factory in the order a player makes them.
 * The static helpers are shared with the other examples and the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    /** Builds the core from the config on the app and attaches the player to it. */
    public static DraribexExoCore core(DraribexConfig config, StandInPlayer player) {
        DraribexExoCore core = new DraribexExoCore(RuntimeEnvironment.getApplication(), config);
        core.setPlayer(player);
        return core;
    }

    /** Opens a data source of DraribexBaseDataSource.Factory on the URL and reads it to the end. */
    public static byte[] load(DraribexExoCore core, String url) throws IOException {
        return read(new DraribexBaseDataSource.Factory(core).createDataSource(), url);
    }

    /** Opens the data source on the URL, reads it to the end and closes it, as a player does. */
    public static byte[] read(DataSource source, String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        source.open(new DataSpec(Uri.parse(url)));
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                out.write(buffer, 0, n);
            }
        } finally {
            source.close();
        }
        return out.toByteArray();
    }

    @Test
    public void oneViewer() throws Exception {
        try (Origin origin = new Origin().withHls(); TrackerServer tracker = TrackerServer.start()) {
            DraribexExoCore core = core(new DraribexConfig.Builder("example-key").setTracker(tracker.url()).build(), new StandInPlayer());
            String[] paths = {"/hls/master.m3u8", "/hls/low/index.m3u8", "/hls/low/low0.ts", "/hls/low/low1.ts", "/hls/low/low2.ts", "/hls/poster.jpg"};
            System.out.println("== one viewer ==");
            for (String path : paths) {
                DraribexBaseDataSource source = (DraribexBaseDataSource) new DraribexBaseDataSource.Factory(core).createDataSource();
                byte[] data = read(source, origin.url(path));
                System.out.println("LOAD " + origin.url(path) + " read " + data.length + " bytes (origin " + origin.files.get(path).length
                        + ", same " + java.util.Arrays.equals(data, origin.files.get(path)) + ") from " + source.getServerType());
            }
            System.out.println("STATS p2p% " + core.getP2PPercent() + ", CDN " + core.getDataCDN() + ", peer " + core.getDataPeer()
                    + ", sent " + core.getDataSent() + ", peers " + core.getPeerConnected() + ", energy Wh " + core.getEnergySavedInWh()
                    + " (sent " + core.getEnergySavedSentInWh() + ", received " + core.getEnergySavedReceivedInWh() + "), water cL "
                    + core.getEnergySavedInWatercL() + ", light " + core.getEnergySavedInLight() + ", CO2 g " + core.getEnergySavedInCO2g()
                    + ", green score " + core.getGreenScore());
            System.out.println("ORIGIN requests " + origin.requests);
            core.release();
        }
    }

    /**
     * Records each request as the core recognised it: the InputRequest that its downloader hands
     * to the decisions (through a DecisionManager that notes it and then decides as before).
     */
    public static List<InputRequest> recognised(DraribexExoCore core) {
        List<InputRequest> seen = new CopyOnWriteArrayList<>();
        core.getFactory().setDecisionManager(new DecisionManager(core.getFactory()) {
            @Override
            public ArrayList<DraribexRequest> startDecision(DecisionType type, InputRequest input) {
                seen.add(input);
                return super.startDecision(type, input);
            }
        });
        return seen;
    }

    /**
     * The manifest jobs, one core per stream as one playback: HLS (master, then a VOD and a live
     * media playlist), DASH static $Number$, static $Time$ timeline with audio, live, and an MPD
     * that the parser rejects. Prints each request as the core recognised it, then the manifest
     * model and the analytics fields.
     */
    @Test
    public void manifests() throws Exception {
        try (Origin origin = new Origin().withHls().withDash()) {
            // The high quality is served live: no ENDLIST, its window starting at media sequence 100.
            origin.put("/hls/high/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:100\n#EXTINF:4.0,\nhigh1.ts\n#EXTINF:4.0,\nhigh2.ts\n");
            origin.put("/dash/bad.mpd", "<MPD><Period>");
            String[][] streams = {
                    {"/hls/master.m3u8", "/hls/low/index.m3u8", "/hls/high/index.m3u8", "/hls/low/low0.ts", "/hls/low/low2.ts", "/hls/high/high2.ts", "/hls/poster.jpg"},
                    {"/dash/number.mpd", "/dash/number/lo/init.mp4", "/dash/number/lo/1.m4s", "/dash/number/hi/2.m4s", "/dash/number/a/3.m4s"},
                    {"/dash/time.mpd", "/dash/time/hi/init.mp4", "/dash/time/hi/0.m4s", "/dash/time/lo/360000.m4s", "/dash/time/a/384000.m4s"},
                    {"/dash/live.mpd", "/dash/live/hi/init.mp4", "/dash/live/hi/25.m4s", "/dash/live/a/25.m4s", "/dash/live.mpd", "/dash/live/hi/26.m4s"},
                    {"/dash/bad.mpd"}};
            for (String[] stream : streams) {
                DraribexExoCore core = core(new DraribexConfig.Builder("example-key").setActivated(false).setP2pActivated(false).build(), new StandInPlayer());
                List<InputRequest> recognised = recognised(core);
                System.out.println("== " + stream[0] + " ==");
                for (String path : stream) {
                    int length = load(core, origin.url(path)).length;
                    InputRequest r = recognised.get(recognised.size() - 1);
                    System.out.println("LOAD " + path + " (" + length + " bytes): " + (r.isManifest() ? "manifest " + r.getManifestType()
                            : !r.isSegment() ? "data" : "segment " + r.getMediaType() + ", quality " + r.getQuality() + ", index " + r.getIndex()
                            + ", duration " + r.getDuration() + ", period " + r.getPeriod() + ", adaptation " + r.getAdaptation()));
                }
                DraribexManifest manifest = core.getFactory().getManifestService().getManifest();
                if (manifest instanceof DraribexHLSManifest) {
                    for (DraribexHLSVariant v : ((DraribexHLSManifest) manifest).variants) {
                        System.out.println("MODEL " + v.getMediaType() + " quality " + v.getQuality() + " (" + v.getBitrate() + " b/s) " + v.getUrl() + ": "
                                + v.getSegments().size() + " segments, index " + v.getSegments().get(0).getSegmentNum() + " to " + v.getSegments().get(v.getSegments().size() - 1).getSegmentNum());
                    }
                } else if (manifest instanceof DraribexDashManifest) {
                    for (DraribexPeriod period : ((DraribexDashManifest) manifest).periods) {
                        for (QuanteecadaptationSet set : period.adaptationSets) {
                            for (DraribexRepresentation rep : set.representation) {
                                List<DraribexDASHSegment> s = rep.segmentsList;
                                System.out.println("MODEL period " + period.startMs + ", adaptation " + period.adaptationSets.indexOf(set) + ", quality " + rep.quality + " (" + rep.bitrate
                                        + " b/s): " + s.size() + " segments, index " + s.get(0).getSegmentNum() + " to " + s.get(s.size() - 1).getSegmentNum()
                                        + " (numbers " + s.get(0).getRealSegmentIndex() + " to " + s.get(s.size() - 1).getRealSegmentIndex() + ")");
                            }
                        }
                    }
                } else {
                    System.out.println("MODEL none (" + origin.requests.size() + " origin requests so far)");
                }
                AnalyticsService a = core.getFactory().getAnalyticsService();
                System.out.println("ANALYTICS protocol " + a.protocol + ", stream_type " + a.stream_type + ", q_nbr " + a.q_nbr + ", seg_dur " + a.seg_dur
                        + ", seg_nbr " + a.seg_nbr + ", seg_ext " + a.seg_ext);
                core.release();
            }
        }
    }

    /**
     * One report period of the analytics (waits about 10 s): a registered AnalyticsListener and a
     * local receiver named as analyticsUrl get the period's metrics, after the segment loads and a
     * stall (the player's first BUFFERING is its start, not a stall).
     */
    @Test
    public void analytics() throws Exception {
        try (Origin origin = new Origin().withHls(); TrackerServer tracker = TrackerServer.start();
             okhttp3.mockwebserver.MockWebServer receiver = new okhttp3.mockwebserver.MockWebServer()) {
            receiver.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            DraribexConfig config = new DraribexConfig.Builder("example-key").setTracker(tracker.url()).setVideoID("example").build();
            config.analyticsUrl = receiver.url("/analytics").toString();
            StandInPlayer player = new StandInPlayer();
            DraribexExoCore core = core(config, player);
            java.util.concurrent.CountDownLatch reported = new java.util.concurrent.CountDownLatch(1);
            core.registerAnalyticsListener(m -> {
                System.out.println("LISTENER video " + m.video_id + ", " + m.protocol + " " + m.stream_type + ", requests " + m.nReq + " (server "
                        + m.nReq_server + "), bytes from server " + m.MB_server + " (" + m.sec_server + " s), manifest bytes " + m.B_manifest
                        + ", stalls " + m.nbrStalls + " (http " + m.nbrStallsHTTP + "), rebuffering s " + m.sec_rebuf + ", TTFB server ms " + m.ttfb_server);
                reported.countDown();
            });
            System.out.println("== analytics (one 10 s period) ==");
            player.setPlaybackState(com.google.android.exoplayer2.Player.STATE_BUFFERING);
            for (String path : new String[]{"/hls/master.m3u8", "/hls/low/index.m3u8", "/hls/low/low0.ts", "/hls/low/low1.ts", "/hls/low/low2.ts"}) {
                load(core, origin.url(path));
            }
            player.setPlaybackState(com.google.android.exoplayer2.Player.STATE_READY);
            player.setPlaybackState(com.google.android.exoplayer2.Player.STATE_BUFFERING);
            Thread.sleep(1000);
            player.setPlaybackState(com.google.android.exoplayer2.Player.STATE_READY);
            reported.await(15, java.util.concurrent.TimeUnit.SECONDS);
            okhttp3.mockwebserver.RecordedRequest post = receiver.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS);
            System.out.println("RECEIVER " + post.getMethod() + " " + post.getPath() + " " + post.getBody().readUtf8());
            core.release();
        }
    }

    /**
     * Three viewers of one stream through the stand-in tracker: the first plays it from the CDN, the
     * second then plays the same segments, from the CDN until it has met the first, then from it. The
     * third asks the second for segment 2 while the second's own request for it to the first still runs.
     */
    @Test
    public void threeViewers() throws Exception {
        try (Origin origin = new Origin().withHls(); TrackerServer tracker = TrackerServer.start()) {
            StandInPlayer player = new StandInPlayer();
            // 20 s buffered, so a video segment may be asked of a peer; the cores read it every 200 ms on the main looper
            player.setTotalBufferedDuration(20_000);
            String[] paths = {"/hls/master.m3u8", "/hls/low/index.m3u8", "/hls/low/low0.ts", "/hls/low/low1.ts", "/hls/low/low2.ts"};
            DraribexExoCore[] viewers = new DraribexExoCore[3];
            System.out.println("== three viewers ==");
            try {
                for (int v = 0; v < viewers.length; v++) {
                    DraribexExoCore core = viewers[v] = core(new DraribexConfig.Builder("example-key").setVideoID("example-stream")
                            .setTracker(tracker.url()).build(), player);
                    org.robolectric.shadows.ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
                    // the first plays every path, the second all but segment 2, the third the playlists and segment 0
                    for (String path : java.util.Arrays.copyOf(paths, paths.length - v)) {
                        play(v, core, origin, path);
                        playSegment(core, v > 0);
                    }
                }
                // The first viewer's Message is held: it answers nobody until the second has asked it for segment 2 and, at
                // most 1 s more, until the second has answered the third's request for it.
                com.draribex.plugin.p2pcom.storage.FileRequestStorage second = viewers[1].getFactory().getP2P().factory.getFileRequestStorage();
                java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
                Thread holder = new Thread(() -> {
                    synchronized (viewers[0].getFactory().getP2P().factory.getMessageService()) {
                        held.countDown();
                        await(10_000, () -> !second.getRequestsForSegment("client", "example-stream", 2, "video").isEmpty());
                        await(1000, () -> !second.getRequestsForSegment("server", "example-stream", 2, "video").isEmpty());
                    }
                });
                holder.start();
                held.await();
                // so the third gets segment 1 from the second, and subscribes to it; then the second loads segment 2 (from the first)
                await(10_000, () -> viewers[2].getFactory().getP2P().factory.getPeerListService().getNbrConnectedPeers() == 2);
                play(2, viewers[2], origin, paths[3]);
                double sent = viewers[1].getDataSent();
                Thread loading = new Thread(() -> play(1, viewers[1], origin, paths[4]));
                loading.start();
                await(10_000, () -> !second.getRequestsForSegment("client", "example-stream", 2, "video").isEmpty());
                long start = System.currentTimeMillis();
                boolean fromPeer = play(2, viewers[2], origin, paths[4]);
                long took = System.currentTimeMillis() - start;
                System.out.println("VIEWER 3 took " + took + " ms for " + paths[4] + ", asked of the second while it fetched it from the first (the second sent "
                        + (viewers[1].getDataSent() - sent) + " bytes meanwhile)");
                loading.join();
                holder.join();
                for (int v = 0; v < viewers.length; v++) {
                    DraribexExoCore core = viewers[v];
                    System.out.println("STATS viewer " + (v + 1) + ": p2p% " + core.getP2PPercent() + ", CDN " + core.getDataCDN() + ", peer "
                            + core.getDataPeer() + ", sent " + core.getDataSent() + ", peers " + core.getPeerConnected() + ", group "
                            + core.getFactory().getP2P().getMyGroup() + ", energy saved Wh " + core.getEnergySavedInWh() + ", green score " + core.getGreenScore());
                }
                System.out.println("ORIGIN requests " + origin.requests);
                if (!(viewers[1].getP2PPercent() > 0)) throw new AssertionError("the second viewer got nothing from the first");
                if (!fromPeer || !(viewers[1].getDataSent() > sent) || took > 3000) throw new AssertionError("the third viewer did not get segment 2 from the second at once");
            } finally {
                for (DraribexExoCore core : viewers) if (core != null) core.release();
            }
        }
    }

    /** Viewer v loads the path and prints where from; returns whether it came from a peer as the origin has it. */
    private static boolean play(int v, DraribexExoCore core, Origin origin, String path) {
        try {
            DraribexBaseDataSource source = (DraribexBaseDataSource) new DraribexBaseDataSource.Factory(core).createDataSource();
            byte[] data = read(source, origin.url(path));
            boolean same = java.util.Arrays.equals(data, origin.files.get(path));
            System.out.println("VIEWER " + (v + 1) + " " + path + " from " + ("peer".equals(source.getServerType()) ? "a peer" : "the CDN")
                    + " (" + source.getServerType() + "), " + data.length + " bytes, same as the origin's " + same);
            return same && "peer".equals(source.getServerType());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Waits at most ms for the condition on the cores' state, read again if a core was changing it. */
    private static void await(long ms, java.util.function.BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            try {
                if (condition.getAsBoolean()) return;
                Thread.sleep(10);
            } catch (RuntimeException | InterruptedException e) {
                // read while a core was changing it
            }
        }
    }

    /**
     * Stands for the time a player plays a segment before it asks for the next (at most 4 s): until
     * the tracker has answered, a group asked for is given, and, when asked, a peer is connected.
     */
    private static void playSegment(DraribexExoCore core, boolean peer) {
        com.draribex.plugin.utils.P2PFactory p2p = core.getFactory().getP2P().factory;
        await(4000, () -> p2p.tracker().initSent && !p2p.peerInfosStorage().getGroup().equals("waiting...")
                && (!peer || p2p.peerInfosStorage().getGroup().isEmpty() || p2p.getPeerListService().getNbrConnectedPeers() > 0));
    }
}
