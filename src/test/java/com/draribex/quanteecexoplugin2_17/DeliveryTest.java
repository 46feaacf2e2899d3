/*
 * Drives a DraribexExoCore, built with activation and P2P forced off, against a local origin
 * serving HLS files, and checks that the bytes that come out match the origin's files. Each test
 * builds its core through core(), which keeps it in a field, and tearDown releases that core and
 * closes the origin. Bytes are fetched through PlayerExample helpers, through the core's own load
 * with an offset and length, or through data sources made by the plugin's factories. cdn() builds
 * a second server that serves the same files, ignores ranges and can drop the connection partway
 * through a body, which the retry and range-trimming tests use.
 */
package com.draribex.quanteecexoplugin2_17;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.draribex.example.Origin;
import com.draribex.example.PlayerExample;
import com.draribex.plugin.adapters.base.DefaultBufferService;
import com.draribex.plugin.core.models.RequestResult;
import com.draribex.plugin.core.net.InvalidHTTPResponseException;
import com.draribex.plugin.settings.DraribexConfig;
import com.draribex.quanteecexoplugin2_17.exoplayer.DraribexExoCore;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.StandInPlayer;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/** Delivery to the player over HTTP with P2P off: whole, piped, ranged, without manifest, and errors. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
    /**
     * The tests that fetch every entry go in array order, so the two playlists are loaded ahead of
     * the segments and the non-playlist file.
     */
    private static final String[] PATHS = {"/hls/master.m3u8", "/hls/low/index.m3u8", "/hls/low/low0.ts", "/hls/low/low1.ts", "/hls/poster.jpg"};
    private final Origin origin;
    private DraribexExoCore core;

    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh origin, and
     * tearDown closes it.
     */
    public DeliveryTest() throws Exception {
        origin = new Origin().withHls();
    }

    private DraribexExoCore core(DraribexConfig.Builder builder) {
        // Whatever the caller's builder sets, activation and P2P are overridden to false here; the
        // builder only adds the mode under test, such as low latency or no-manifest mode.
        core = PlayerExample.core(builder.setActivated(false).setP2pActivated(false).build(), new StandInPlayer());
        return core;
    }

    @After
    public void tearDown() throws Exception {
        // The null check covers tests that never build a core, such as
        // eventListenerPrintsLoadStart.
        if (core != null) core.release();
        origin.close();
    }

    private void assertAllWhole(DraribexExoCore core) throws Exception {
        for (String path : PATHS) {
            // The path is the assertion message, so a mismatch names the file that failed.
            assertArrayEquals(path, origin.files.get(path), PlayerExample.load(core, origin.url(path)));
        }
    }

    @Test(timeout = 30000)
    public void bufferedLoadsReachThePlayerWhole() throws Exception {
        assertAllWhole(core(new DraribexConfig.Builder("k")));
    }

    @Test(timeout = 30000)
    public void lowLatencyLoadsComeThroughThePipe() throws Exception {
        assertAllWhole(core(new DraribexConfig.Builder("k").setLowLatency(true)));
    }

    @Test(timeout = 30000)
    public void rangedLoadReturnsStartAndLength() throws Throwable {
        core(new DraribexConfig.Builder("k"));
        PlayerExample.load(core, origin.url("/hls/master.m3u8"));
        PlayerExample.load(core, origin.url("/hls/low/index.m3u8"));
        // Offset 1000 and length 500 ask for bytes 1000 to 1499, and the expected slice uses
        // copyOfRange(1000, 1500) because its end is exclusive.
        RequestResult result = core.load(Uri.parse(origin.url("/hls/low/low1.ts")), 1000, 500);
        assertArrayEquals(Arrays.copyOfRange(origin.files.get("/hls/low/low1.ts"), 1000, 1500), result.getData());
        // The origin logs each request as path plus range, and the range end is inclusive (1000 +
        // 500 - 1 = 1499), so the range reached the origin instead of the whole file being fetched
        // and cut.
        assertTrue(origin.requests.contains("/hls/low/low1.ts bytes=1000-1499"));
    }

    @Test(timeout = 30000)
    public void noManifestModeLoadsSegments() throws Exception {
        core(new DraribexConfig.Builder("k").setNoManifestMode(true));
        // No playlist is loaded in this test, so this segment is fetched with no manifest known to
        // the core.
        byte[] segment = origin.files.get("/hls/high/high1.ts");
        assertArrayEquals(segment, PlayerExample.load(core, origin.url("/hls/high/high1.ts")));
    }

    @Test(timeout = 30000)
    public void httpSimpleFactoryHandsBytesThrough() throws Exception {
        // Each path gets a fresh data source from the same factory, all of them backed by the one
        // core.
        HttpSimpleDataSourceFactory factory = new HttpSimpleDataSourceFactory(core(new DraribexConfig.Builder("k")));
        for (String path : PATHS) {
            assertArrayEquals(path, origin.files.get(path), PlayerExample.read(factory.createDataSource(), origin.url(path)));
        }
    }

    @Test(timeout = 30000)
    public void errorStatusReachesThePlayerAndReleasedCoreReturnsNull() throws Throwable {
        core(new DraribexConfig.Builder("k"));
        PlayerExample.load(core, origin.url("/hls/master.m3u8"));
        PlayerExample.load(core, origin.url("/hls/low/index.m3u8"));
        // Removing low2.ts makes it missing, like /hls/missing.m3u8, so a missing segment and a
        // missing playlist must both surface as an IOException whose cause carries status 404.
        origin.files.remove("/hls/low/low2.ts");
        for (String path : new String[] {"/hls/low/low2.ts", "/hls/missing.m3u8"}) {
            try {
                PlayerExample.load(core, origin.url(path));
                fail(path);
            } catch (IOException e) {
                assertEquals(path, 404, ((InvalidHTTPResponseException) e.getCause()).responseCode);
            }
        }
        core.release();
        // After release, load returns null instead of throwing.
        assertNull(core.load(Uri.parse(origin.url("/hls/low/low0.ts"))));
    }

    @Test
    public void eventListenerPrintsLoadStart() {
        // System.out is swapped for a buffer to catch the listener's printout, and the finally
        // block restores it even if the call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new DraribexMediaSourceEventListener().onLoadStarted(0, new MediaSource.MediaPeriodId("p0"),
                    new LoadEventInfo(7, new DataSpec(Uri.parse("http://127.0.0.1/a.ts"))), new MediaLoadData(1));
        } finally {
            System.setOut(out);
        }
        // The listener is expected to print the LoadEventInfo as its task id followed by its
        // DataSpec's URI.
        assertTrue(printed.toString(), printed.toString().contains("LoadEventInfo[loadTaskId=7, DataSpec[http://127.0.0.1/a.ts]]"));
    }

    /** A CDN with the origin's files that answers a range with the whole file and cuts its first answer to each of cutFirst short. */
    private MockWebServer cdn(String... cutFirst) {
        // A concurrent set, because MockWebServer calls the dispatcher from its own threads.
        Set<String> cut = ConcurrentHashMap.newKeySet();
        cut.addAll(Arrays.asList(cutFirst));
        MockWebServer cdn = new MockWebServer();
        cdn.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The Range header is never read, so every answer is status 200 with the whole
                // file.
                MockResponse whole = new MockResponse().setBody(new Buffer().write(origin.files.get(request.getPath())));
                // remove returns true only the first time a path is asked for, so only that first
                // answer is cut. Throttling to 4096 bytes every 20 ms lets part of the body
                // through before the disconnect.
                return cut.remove(request.getPath()) ? whole.throttleBody(4096, 20, TimeUnit.MILLISECONDS).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) : whole;
            }
        });
        return cdn;
    }

    @Test(timeout = 30000)
    public void bodyCutShortIsLoadedAgain() throws Exception {
        try (MockWebServer cdn = cdn("/hls/low/low1.ts", "/hls/poster.jpg")) {
            core(new DraribexConfig.Builder("k"));
            for (String path : PATHS) {
                // Whole files arriving even for the cut paths show that the core fetched them
                // again.
                assertArrayEquals(path, origin.files.get(path), PlayerExample.load(core, cdn.url(path).toString()));
            }
        }
    }

    @Test(timeout = 30000)
    public void rangeAnsweredWholeIsCutToTheRange() throws Throwable {
        try (MockWebServer cdn = cdn()) {
            core(new DraribexConfig.Builder("k"));
            PlayerExample.load(core, cdn.url("/hls/master.m3u8").toString());
            PlayerExample.load(core, cdn.url("/hls/low/index.m3u8").toString());
            // The CDN answers this range with the whole file, so a correct 500-byte result shows
            // the core trimmed the answer to the range itself.
            RequestResult result = core.load(Uri.parse(cdn.url("/hls/low/low1.ts").toString()), 1000, 500);
            assertArrayEquals(Arrays.copyOfRange(origin.files.get("/hls/low/low1.ts"), 1000, 1500), result.getData());
        }
    }

    /** With the CDN out of reach, every retry fails without a status: the core gives up with no data, a load error to the player. */
    @Test(timeout = 30000)
    public void unreachableCdnGivesUpWithNoData() throws Throwable {
        core(new DraribexConfig.Builder("k"));
        Uri poster = Uri.parse(origin.url("/hls/poster.jpg"));
        // The URI is taken before closing, so the core is pointed at an origin that no longer
        // accepts connections.
        origin.close();
        RequestResult result = core.load(poster);
        assertNull(result.getData());
        assertEquals("abort", result.getServerType());
        try {
            // The same failure seen through a data source must reach the player as an IOException
            // from open.
            new DraribexBaseDataSource.Factory(core).createDataSource().open(new DataSpec(poster));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test(timeout = 30000)
    public void openAtAPositionGivesTheBytesFromThere() throws Exception {
        core(new DraribexConfig.Builder("k"));
        byte[] poster = origin.files.get("/hls/poster.jpg"), data = new byte[poster.length];
        // LENGTH_UNSET reads from position 1000 to the end, while 500 bounds the read.
        for (long length : new long[] {C.LENGTH_UNSET, 500}) {
            DataSource source = new DraribexBaseDataSource.Factory(core).createDataSource();
            long opened = source.open(new DataSpec(Uri.parse(origin.url("/hls/poster.jpg")), 1000, length));
            // For example, with LENGTH_UNSET open must report the poster's length minus 1000, and
            // with 500 it reports 500.
            assertEquals(length == 500 ? 500 : poster.length - 1000, opened);
            // One read into a buffer the size of the whole poster must return every opened byte;
            // copyOf trims the buffer to the count read.
            assertArrayEquals(Arrays.copyOfRange(poster, 1000, 1000 + (int) opened), Arrays.copyOf(data, source.read(data, 0, data.length)));
            source.close();
        }
    }

    @Test(timeout = 60000)
    public void lowLatencyEarlyCloseEndsTheLoadAndAFailedLoadReachesThePlayer() throws Exception {
        core(new DraribexConfig.Builder("k").setLowLatency(true));
        PlayerExample.load(core, origin.url("/hls/master.m3u8"));
        PlayerExample.load(core, origin.url("/hls/low/index.m3u8"));
        // The cast gives access to the source's executor.
        DraribexBaseDataSource source = (DraribexBaseDataSource) new DraribexBaseDataSource.Factory(core).createDataSource();
        source.open(new DataSpec(Uri.parse(origin.url("/hls/low/low0.ts"))));
        // Reading only 10 bytes before close ends the segment load early.
        source.read(new byte[10], 0, 10);
        source.close();
        source.executor.shutdown();
        // Shutting down and then waiting shows that the background load ends once the source is
        // closed instead of running on.
        assertTrue(source.executor.awaitTermination(10, TimeUnit.SECONDS));
        // After the early close, a missing segment must still fail through the low-latency path.
        origin.files.remove("/hls/low/low2.ts");
        try {
            PlayerExample.load(core, origin.url("/hls/low/low2.ts"));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test(timeout = 30000)
    public void anotherPlayerOrReleaseStopsTheBufferPolling() throws Exception {
        core(new DraribexConfig.Builder("k"));
        DefaultBufferService first = core.getFactory().getBufferService();
        StandInPlayer player = new StandInPlayer();
        core.setPlayer(player);
        // Setting a new player replaces the factory's buffer service, so first and second are
        // different services.
        DefaultBufferService second = core.getFactory().getBufferService();
        player.setTotalBufferedDuration(5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0.0, first.getCurrentBuffer(), 0);
        // 5000 ms of buffer polled during one second of main-looper time reads as 5.0 seconds,
        // while the replaced service stays at 0.
        assertEquals(5.0, second.getCurrentBuffer(), 0);
        core.release();
        player.setTotalBufferedDuration(7000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After release, polling stops, so the 7000 ms is never seen and the value stays 5.0.
        assertEquals(5.0, second.getCurrentBuffer(), 0);
    }

    @Test(timeout = 30000)
    public void httpSimpleCloseClosesItsHttpSource() throws Exception {
        DraribexBaseDataSourceHTTPSimple source = (DraribexBaseDataSourceHTTPSimple) new HttpSimpleDataSourceFactory(core(new DraribexConfig.Builder("k"))).createDataSource();
        PlayerExample.read(source, origin.url("/hls/poster.jpg"));
        // A null URI on the inner httpSource shows that closing the outer source closed it too.
        assertNull(source.httpSource.getUri());
    }
}
