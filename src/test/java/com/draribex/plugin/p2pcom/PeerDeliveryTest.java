package com.draribex.plugin.p2pcom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.draribex.example.Origin;
import com.draribex.example.PlayerExample;
import com.draribex.plugin.core.models.RequestResult;
import com.draribex.plugin.p2pcom.models.Range;
import com.draribex.plugin.p2pcom.models.storage.MediaData;
import com.draribex.plugin.p2pcom.models.storage.SubVideoData;
import com.draribex.plugin.p2pcom.storage.MediaStorage;
import com.draribex.plugin.p2pcom.storage.OtherPeerInfosStorage;
import com.draribex.plugin.p2pcom.storage.PeerInfosStorage;
import com.draribex.plugin.p2pcom.tracker.Tracker;
import com.draribex.plugin.settings.DraribexConfig;
import com.draribex.plugin.utils.P2PFactory;
import com.draribex.quanteecexoplugin2_17.DraribexBaseDataSource;
import com.draribex.quanteecexoplugin2_17.exoplayer.DraribexExoCore;
import com.google.android.exoplayer2.StandInPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.DataChannel;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.WebSocket;
import standin.tracker.TrackerServer;

/**
 * Two viewers of one HLS stream, through DraribexCore as a player drives it: the first plays it from the CDN and
 * joins its group on the stand-in tracker; the second then plays segments 0 and 1, joins and connects to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerDeliveryTest {
    private static final String LOW0 = "/hls/low/low0.ts", LOW1 = "/hls/low/low1.ts", LOW2 = "/hls/low/low2.ts";
    private Origin origin;
    private TrackerServer tracker;
    private final List<DraribexExoCore> cores = new ArrayList<>();
    private DraribexExoCore one;
    private DraribexExoCore two;

    @Before
    public void setUp() throws Exception {
        origin = new Origin().withHls();
        tracker = TrackerServer.start();
    }

    @After
    public void tearDown() throws Exception {
        for (DraribexExoCore core : cores) core.release();
        tracker.close();
        origin.close();
    }

    /** A core whose player holds 20 s of buffer, so video segments may come from peers. */
    private DraribexExoCore viewer(DraribexConfig.Builder config) {
        StandInPlayer player = new StandInPlayer();
        player.setTotalBufferedDuration(20_000);
        DraribexExoCore core = PlayerExample.core(config.setVideoID("stream").setTracker(tracker.url()).build(), player);
        cores.add(core);
        // the buffer service reads the player on the main looper every 200 ms
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        return core;
    }

    /** Loads the path as a player does, checks the bytes against the origin's; returns "server" (CDN) or "peer". */
    private String load(DraribexExoCore core, String path) throws Exception {
        DraribexBaseDataSource source = (DraribexBaseDataSource) new DraribexBaseDataSource.Factory(core).createDataSource();
        assertArrayEquals(path, origin.files.get(path), PlayerExample.read(source, origin.url(path)));
        return source.getServerType();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    private static Tracker tracker(DraribexExoCore core) {
        return core.getFactory().getP2P().factory.tracker();
    }

    private static String group(DraribexExoCore core) {
        return core.getFactory().getP2P().getMyGroup();
    }

    private static boolean inGroup(DraribexExoCore core) {
        return !group(core).isEmpty() && !group(core).equals("waiting...");
    }

    private static int connectedPeers(DraribexExoCore core) {
        return core.getFactory().getP2P().factory.getPeerListService().getNbrConnectedPeers();
    }

    /**
     * Plays the playlists and segment 0 from the CDN (the tracker connects on it), then segment 1 once the tracker
     * answered (from wherever the core chose); the group comes after one of them.
     */
    private DraribexExoCore join(DraribexConfig.Builder config) throws Exception {
        DraribexExoCore core = viewer(config);
        load(core, "/hls/master.m3u8");
        load(core, "/hls/low/index.m3u8");
        assertEquals("server", load(core, LOW0));
        await("the tracker's uuid", () -> tracker(core).initSent);
        load(core, LOW1);
        await("a group", () -> inGroup(core));
        return core;
    }

    /** Viewer one plays segments 0-2, then viewer two plays 0 and 1 and connects to it. */
    private void meet(DraribexConfig.Builder first, DraribexConfig.Builder second) throws Exception {
        one = join(first);
        load(one, LOW2);
        two = join(second);
        await("the second viewer's peer", () -> connectedPeers(two) == 1);
    }

    private void meet() throws Exception {
        meet(new DraribexConfig.Builder("test-key"), new DraribexConfig.Builder("test-key"));
    }

    @Test
    public void secondViewerGetsSegmentFromFirst() throws Exception {
        meet();
        assertEquals("peer", load(two, LOW2));
        assertTrue(two.getP2PPercent() > 0);
        assertTrue(two.getDataPeer() > 0);
        assertTrue(one.getDataSent() > 0);
        // the first viewer's statistics: sending spared the network 60 Wh a GB, a share of all it moved
        assertEquals(one.getDataSent() / 1e9 * 60, one.getEnergySavedInWh(), 1e-12);
        assertEquals(one.getDataSent() / (one.getDataCDN() + one.getDataSent()) * 100, one.getGreenScore(), 1e-9);
        assertTrue(one.getGreenScore() > 0);
        assertEquals(1, one.getPeerConnected());
    }

    /**
     * A request for a segment that this viewer is itself still asking a peer for, with no mesh id from that peer yet,
     * is answered at once: a fresh chain, and the segment subscribed to for the requester.
     */
    @Test
    public void requestWhileOwnHasNoMeshIdStartsFreshChain() throws Exception {
        P2PFactory p2p = viewer(new DraribexConfig.Builder("test-key")).getFactory().getP2P().factory;
        p2p.peerInfosStorage().uuid = "bbbb-2";
        JSONObject request = new JSONObject().put("type", "fileRequest").put("videoID", "stream").put("segmentNumber", 1).put("quality", 0).put("mediaType", "video");
        p2p.getFileRequestStorage().initRequest("client", "aaaa-1", "mine", request);
        p2p.getMessageService().receiveMessage("cccc-3", request.put("requestID", "theirs").toString().getBytes());
        assertEquals("bbbb|cccc", p2p.getFileRequestStorage().getRequest("server", "cccc-3", "theirs").getMeshID());
        assertTrue(p2p.getSendVideoData().hasSubscriptionForSegment("video", 1));
    }

    /** Off leaves the group, closes the tracker and drops the peers; loads go on from the CDN. */
    private void assertOff(DraribexExoCore core) throws Exception {
        assertEquals("", group(core));
        assertTrue(tracker(core).isClosed());
        assertEquals(0, connectedPeers(core));
        await("the first viewer to lose its peer", () -> connectedPeers(one) == 0);
        assertEquals("server", load(core, LOW2));
    }

    @Test
    public void p2pOffTearsDownAndOnMeetsAgain() throws Exception {
        meet();
        two.activateP2P(false);
        assertOff(two);

        two.activateP2P(true);
        assertFalse(tracker(two).isClosed());
        await("the tracker again", () -> tracker(two).connected && tracker(two).initSent);
        assertEquals("server", load(two, LOW0));
        await("the peer again", () -> connectedPeers(two) == 1 && inGroup(two));
        assertEquals("peer", load(two, LOW1));

        two.activateDraribex(false);
        assertOff(two);
    }

    @Test
    public void noUploadSendsNothing() throws Exception {
        meet();
        one.setMaxUploadPercent(0);
        double sent = one.getDataSent();
        assertEquals("server", load(two, LOW2));
        assertEquals(sent, one.getDataSent(), 0);
    }

    @Test
    public void peerDataUnlikeTheCdnIsRefused() throws Exception {
        meet(new DraribexConfig.Builder("test-key"), new DraribexConfig.Builder("test-key").setValidateData(true));
        String first = one.getFactory().getP2P().getMyPeerID();
        origin.files.put(LOW2, Origin.bytes(origin.files.get(LOW2).length, 99));
        assertEquals("server", load(two, LOW2));
        assertTrue(two.getFactory().getP2P().factory.getBlackListStorage().hasInBlacklist(first));
    }

    @Test
    public void trackerTellsThatPeerLeft() throws Exception {
        meet();
        tracker(one).webSocket.cancel();
        await("the tracker's word that the first viewer left", () -> connectedPeers(two) == 0);
        assertEquals("server", load(two, LOW2));
    }

    @Test
    public void releaseEndsTrackerAndChannels() throws Throwable {
        meet();
        DataChannel channel = two.getFactory().getP2P().factory.getPeerListStorage().getListPeerInfos().get(0).getConnection().getDataChannel();
        cores.clear();
        one.release();
        two.release();
        assertEquals(DataChannel.State.CLOSED, channel.state());
        assertTrue(tracker(one).isClosed() && tracker(one).webSocket == null);
        assertTrue(tracker(two).isClosed() && tracker(two).webSocket == null);
    }

    /**
     * With sending off, the first group request estimates the upload from the download, at most 15 Mb/s; a change of
     * quality asks for a group again, with the download as DL and no upload as UL.
     */
    @Test
    public void groupRequestsAdvertiseUploadAndDownload() throws Exception {
        DraribexExoCore core = viewer(new DraribexConfig.Builder("test-key").setMaxUploadPercent(0));
        PeerInfosStorage infos = core.getFactory().getP2P().factory.peerInfosStorage();
        load(core, "/hls/master.m3u8");
        load(core, "/hls/low/index.m3u8");
        load(core, LOW0);
        assertEquals(Math.min((long) infos.getDownload() / 3, 15_000_000L), infos.getUpload(), 0);
        await("the tracker's uuid", () -> tracker(core).initSent);
        WebSocket socket = tracker(core).webSocket;
        List<String> sent = new CopyOnWriteArrayList<>();
        tracker(core).webSocket = (WebSocket) Proxy.newProxyInstance(WebSocket.class.getClassLoader(), new Class<?>[] {WebSocket.class}, (proxy, method, args) -> {
            if (method.getName().equals("send")) sent.add(String.valueOf(args[0]));
            return method.invoke(socket, args);
        });
        load(core, LOW1);
        await("a group", () -> inGroup(core));
        load(core, "/hls/high/index.m3u8");
        load(core, "/hls/high/high1.ts");
        JSONObject request = new JSONObject(sent.get(sent.size() - 1)).getJSONObject("groupRequest");
        assertEquals(1, request.getInt("targetQuality"));
        assertEquals(infos.getDownload(), request.getDouble("DL"), 0);
        assertEquals(0, request.getDouble("UL"), 0);
    }

    @Test
    public void partsGoOnBeingStoredAfterAClearAndMissingRangesFollowTheirEnds() {
        MediaStorage storage = viewer(new DraribexConfig.Builder("test-key")).getFactory().getP2P().factory.getVideoStorage();
        MediaData.MediaType video = MediaData.MediaType.VIDEO;
        storage.postPartialDataSize(video, "stream", 5, 0, 300, "s5");
        storage.postPartialData(video, "stream", 5, 0, new SubVideoData(0, 100, 100), 300, "s5", new byte[100]);
        // segment 4 completing clears the parts of segment 5, whose next parts arrive after it
        storage.postData(video, "stream", 4, 0, new byte[50], "s4");
        storage.postPartialData(video, "stream", 5, 0, new SubVideoData(100, 200, 100), 300, "s5", new byte[100]);
        storage.postPartialData(video, "stream", 5, 0, new SubVideoData(200, 250, 50), 300, "s5", new byte[50]);
        assertEquals(150, storage.getData(video, "stream", 5, 0).getDataOutputStream().size());
        StringBuilder missing = new StringBuilder();
        for (Range range : storage.getDataMissing(video, "stream", 5, 0)) missing.append(range.getStart()).append('-').append(range.getEnd()).append(' ');
        assertEquals("0-99 250-299 ", missing.toString());
    }

    @Test
    public void subscribedPeersSortHighestScoreFirst() {
        P2PFactory p2p = viewer(new DraribexConfig.Builder("test-key")).getFactory().getP2P().factory;
        for (int score : new int[] {6, 5}) {
            OtherPeerInfosStorage peer = p2p.getPeerListStorage().addOrUpdateInList("peer" + score, new Date(), 0, 0, 0, 0);
            peer.updatePeerScoreValue(1, 0, 0, 0, 0);
            peer.updatePeerScore(score);
            p2p.getAbonnementService().addClientAbonnement("peer" + score);
        }
        assertEquals(6, p2p.getAbonnementService().getClientAbonnements().get(0).getPeerScore(), 0);
    }

    /** A ranged segment from a peer is checked against the same bytes of the CDN's file, and kept. */
    @Test
    public void rangedPeerDataLikeTheCdnIsKept() throws Throwable {
        meet(new DraribexConfig.Builder("test-key"), new DraribexConfig.Builder("test-key").setValidateData(true));
        one.load(Uri.parse(origin.url(LOW2)), 1000, 30000);
        RequestResult result = two.load(Uri.parse(origin.url(LOW2)), 1000, 30000);
        assertEquals("peer", result.getServerType());
        assertArrayEquals(Arrays.copyOfRange(origin.files.get(LOW2), 1000, 31000), result.getData());
    }

    /** Segments of 3.9 s average 3.9 s: the start decision counts a 3.3 s buffer as short of 0.9 of one. */
    @Test
    public void fractionalDurationsKeepTheBufferRatio() throws Exception {
        origin.put("/hls/low/index.m3u8", new String(origin.files.get("/hls/low/index.m3u8")).replace("#EXTINF:4.0", "#EXTINF:3.9"));
        meet();
        ((StandInPlayer) DraribexExoCore.player).setTotalBufferedDuration(3300);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertEquals("server", load(two, LOW2));
        assertEquals(1, two.getFactory().getCustomDecision().getData("maxS2N"));
    }

    /**
     * A request for a segment this viewer still asks a peer for gets the chain through that peer, and the chain that
     * peer passes on later; a second viewer asks the first for p2pOrg; a subscription asked twice is freed at once.
     */
    @Test
    public void meshChainP2pOrgAndSubscriptionReachThePeer() throws Exception {
        meet();
        P2PFactory first = one.getFactory().getP2P().factory, second = two.getFactory().getP2P().factory;
        String a = first.peerInfosStorage().getUuid(), b = second.peerInfosStorage().getUuid(), pb = b.split("-")[0];
        JSONObject request = new JSONObject().put("type", "fileRequest").put("videoID", "other").put("quality", 0)
                .put("segmentNumber", second.peerInfosStorage().getSegmentNumber()).put("mediaType", "video");
        second.getFileRequestStorage().initRequest("client", "cccc-3", "mine", request);
        second.getMessageService().receiveMessage("cccc-3", new JSONObject().put("type", "mi").put("ri", "mine").put("mi", "cccc|" + pb).toString().getBytes());
        String id = first.getMessageService().sendMessage(b, request, null).getRequestID();
        String chain = "cccc|" + pb + "|" + a.split("-")[0];
        await("the chain through the second viewer", () -> chain.equals(first.getFileRequestStorage().getRequest("client", b, id).getMeshID()));
        second.getMessageService().receiveMessage("cccc-3", new JSONObject().put("type", "mi").put("ri", "mine").put("mi", "dddd|cccc|" + pb).toString().getBytes());
        await("the longer chain passed on", () -> ("dddd|" + chain).equals(first.getFileRequestStorage().getRequest("client", b, id).getMeshID()));

        JSONObject[] answer = {null};
        second.getMessageService().sendMessage(a, new JSONObject().put("type", "p2pOrg").put("segmentNumber", 2).put("mediaType", "video").put("videoID", "stream"), (requestID, peer, data) -> answer[0] = data);
        await("the p2pOrg answer", () -> answer[0] != null);

        double available = first.getAbonnementService().getAvailableResources();
        JSONObject abo = new JSONObject().put("type", "aboRequest").put("requestID", "abo").put("resource", 3);
        first.getMessageService().receiveMessage(b, abo.toString().getBytes());
        first.getMessageService().receiveMessage(b, abo.toString().getBytes());
        first.getMessageService().receiveMessage(b, new JSONObject().put("type", "cancelAbo").put("requestID", "cancel").toString().getBytes());
        assertEquals(available, first.getAbonnementService().getAvailableResources(), 0);
    }

    /** Serving a request drops its own subscription, not another of the peer's; invalidating a segment drops them all. */
    @Test
    public void servedAndInvalidatedSubscriptionsAreDropped() throws Exception {
        P2PFactory p2p = viewer(new DraribexConfig.Builder("test-key")).getFactory().getP2P().factory;
        JSONObject request = new JSONObject().put("type", "fileRequest").put("videoID", "stream").put("quality", 0).put("mediaType", "video");
        p2p.getMessageService().receiveMessage("cccc-3", request.put("segmentNumber", 0).put("requestID", "c0").toString().getBytes());
        p2p.getMessageService().receiveMessage("cccc-3", request.put("segmentNumber", 1).put("requestID", "c1").toString().getBytes());
        p2p.getVideoStorage().postData(MediaData.MediaType.VIDEO, "stream", 1, 0, new byte[100], "");
        await("segment 1 served", () -> !p2p.getSendVideoData().hasSubscriptionForSegment("video", 1));
        assertTrue(p2p.getSendVideoData().hasSubscriptionForSegment("video", 0));
        p2p.getMessageService().receiveMessage("dddd-4", request.put("segmentNumber", 0).put("requestID", "d0").toString().getBytes());
        p2p.getSendVideoData().invalidateSubscription("stream", "video", 0, 0);
        assertFalse(p2p.getSendVideoData().hasSubscriptionForSegment("video", 0));
    }

    /** The tracker's join date (epoch ms) is kept whole, and a blacklisted group is not given again. */
    @Test
    public void joinDateAndBlacklistReachTheTracker() throws Exception {
        DraribexExoCore core = join(new DraribexConfig.Builder("test-key"));
        P2PFactory p2p = core.getFactory().getP2P().factory;
        await("the join date", () -> p2p.peerInfosStorage().getJoinedDate() != null);
        assertEquals(System.currentTimeMillis(), p2p.peerInfosStorage().getJoinedDate().getTime(), 60_000);
        String left = group(core);
        p2p.getBlackListStorage().putBlackList(left);
        core.getFactory().getP2P().groupRequest(0, 0, 0, 0, 0, p2p.getBlackListStorage().getBlackList());
        await("another group", () -> inGroup(core) && !group(core).equals(left));
    }
}
