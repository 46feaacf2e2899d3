package com.draribex.plugin.core.services;

import android.content.res.Configuration;
import android.text.TextUtils;

import com.draribex.plugin.core.Listeners.AnalyticsListener;
import com.draribex.plugin.core.models.CurrentRequestsProgress;
import com.draribex.plugin.core.models.DraribexRequestProgression;
import com.draribex.plugin.p2pcom.DraribexP2P;
import com.draribex.plugin.p2pcom.storage.OtherPeerInfosStorage;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Collects the session's metrics into one PlayerMetrics and reports them every period: to each
 * registered AnalyticsListener, then as a JSON POST to the analytics URL when one is set, and then
 * resets the period's counters. The data totals behind the core's statistics getters are kept
 * apart and never reset. Settings and P2P are read when used, because this service is built
 * before the config is loaded and before P2P exists.
 */
public class AnalyticsService {

    /**
     * No setting gives the report period, so it is fixed at 10 s.
     */
    private static final long PERIOD_MS = 10_000;

    /** 60 Wh per GB: the electricity the network spends carrying a gigabyte. */
    private static final double NETWORK_WH_PER_GB = 60.0;

    /** 0.475 g of CO2 per Wh: what generating that electricity emits, on average. */
    private static final double GRID_G_CO2_PER_WH = 0.475;

    /** About 0.93 Wh per cL: the energy that brings 10 g of water from 20 °C to the boil (4.186 J/(g·K)). */
    private static final double WATER_WH_PER_CL = 10 * 4.186 * 80 / 3600.0;

    /** 12 W: the power of an LED lamp as bright as a 60 W bulb. */
    private static final double LED_LAMP_W = 12.0;

    private final CoreFactory factory;
    private final PlayerMetrics metrics = new PlayerMetrics();
    private final ArrayList<AnalyticsListener> listeners = new ArrayList<>();
    private final OkHttpClient client = new OkHttpClient();
    private final long sessionStartMs = System.currentTimeMillis();

    /**
     * Stream description, written by the downloader after it parses a manifest and copied into
     * the metrics at each report.
     */
    public String protocol = metrics.protocol;
    public String stream_type = metrics.stream_type;
    public long q_nbr = metrics.q_nbr;
    public long seg_dur = metrics.seg_dur;
    public long seg_nbr = metrics.seg_nbr;
    public String seg_ext = metrics.seg_ext;

    // Session totals in bytes
    private double dataVizuPeer = 0;
    private double dataVizuCDN = 0;
    private double dataVizuSent = 0;

    // Per period TTFB samples: key -> {sum in ms, count}
    private final HashMap<String, long[]> ttfb = new HashMap<>();

    private volatile boolean p2pReceivedLastPeriod = false;
    private volatile boolean p2pSentLastPeriod = false;

    // The player's first BUFFERING comes before it has ever played, so it is not a stall.
    private boolean played = false;
    private long stallStartMs = 0;
    private boolean stallFromPeer = false;
    private String lastServerType = "server";
    private int lastQuality = -1;
    private final ScheduledExecutorService timer;

    public AnalyticsService(CoreFactory factory) {
        this.factory = factory;
        // A daemon thread, so that a core that is never released does not keep the process alive.
        timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "DraribexAnalytics");
            thread.setDaemon(true);
            return thread;
        });
        timer.scheduleAtFixedRate(this::report, PERIOD_MS, PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    /** Ends the period reports when the core is released. */
    public void release() {
        timer.shutdownNow();
    }

    public synchronized void addAnalyticsListener(AnalyticsListener listener) {
        listeners.add(listener);
    }

    public synchronized double getDataVizuPeer() {
        return dataVizuPeer;
    }

    public synchronized double getDataVizuCDN() {
        return dataVizuCDN;
    }

    public synchronized double getDataVizuSent() {
        return dataVizuSent;
    }

    public synchronized double energySavedReceivedWh() {
        return dataVizuPeer / 1e9 * NETWORK_WH_PER_GB;
    }

    public synchronized double energySavedSentWh() {
        return dataVizuSent / 1e9 * NETWORK_WH_PER_GB;
    }

    /**
     * Data received from peers and data sent to peers both spared a CDN delivery.
     */
    public double energySavedWh() {
        return energySavedReceivedWh() + energySavedSentWh();
    }

    public double energyInWatercL() {
        return energySavedWh() / WATER_WH_PER_CL;
    }

    /**
     * Hours of light from one LED lamp.
     */
    public double energyInLight() {
        return energySavedWh() / LED_LAMP_W;
    }

    public double energyInCO2g() {
        return energySavedWh() * GRID_G_CO2_PER_WH;
    }

    /**
     * Percent of all the bytes this viewer moved (from the CDN, from peers, to peers) that went
     * peer to peer: 0 with no data.
     */
    public synchronized double greenScore() {
        double all = dataVizuPeer + dataVizuCDN + dataVizuSent;
        return all == 0 ? 0 : (dataVizuPeer + dataVizuSent) / all * 100;
    }

    public synchronized void addTTFBServer(long ms) {
        addTTFB("server", ms);
    }

    public synchronized void addTTFBPeer(long ms) {
        addTTFB("peer", ms);
    }

    public synchronized void addTTFBPeerIP(long ms) {
        addTTFB("peer_ip", ms);
    }

    public synchronized void addTTFBPeerCity(long ms) {
        addTTFB("peer_city", ms);
    }

    public synchronized void addTTFBPeerRegion(long ms) {
        addTTFB("peer_region", ms);
    }

    public synchronized void addTTFBPeerCountry(long ms) {
        addTTFB("peer_country", ms);
    }

    public void setP2PReceivedLastPeriod(boolean received) {
        p2pReceivedLastPeriod = received;
    }

    public void setP2PSentLastPeriod(boolean sent) {
        p2pSentLastPeriod = sent;
    }

    /**
     * True when data was received from or sent to a peer since the last resetP2PLastPeriod.
     */
    public boolean p2pLastPeriod() {
        return p2pReceivedLastPeriod || p2pSentLastPeriod;
    }

    public void resetP2PLastPeriod() {
        p2pReceivedLastPeriod = false;
        p2pSentLastPeriod = false;
    }

    public synchronized void addHelpMetrics(String label) {
        metrics.help.merge(label, 1, Integer::sum);
    }

    public synchronized void addHelpMetricsNbr(String label, Integer number) {
        metrics.help.put(label, number);
    }

    /**
     * The percent of missing buffer seen by the last decision.
     */
    public synchronized void addBufferFactor(int percent) {
        metrics.bufferFactor = percent;
    }

    public synchronized void addAbandonP2P(String reason) {
        metrics.P2P_requests_abort++;
        metrics.P2P_abort_reason.merge(reason, 1, Integer::sum);
    }

    public synchronized void manageManifestMetrics(int bytes) {
        metrics.B_manifest += bytes;
    }

    /**
     * Counts the bytes sent to a peer ("bytesSent").
     */
    public synchronized void totalDataSent(HashMap<String, Integer> data) {
        int bytes = data.get("bytesSent");
        dataVizuSent += bytes;
        metrics.ds += bytes;
    }

    /**
     * On BUFFERING after the player has played: a stall starts, put down to the source of the
     * last segment.
     */
    public void manageBufferStall() {
        String network = network();
        String device = device();
        boolean connected = peersConnected();
        synchronized (this) {
            if (!played || stallStartMs != 0) return;
            stallStartMs = System.currentTimeMillis();
            stallFromPeer = lastServerType.equals("peer");
            metrics.nbrStalls++;
            metrics.addValueToBufMap("nbrStalls", 1);
            if (stallFromPeer) {
                metrics.nbrStallsP2P++;
                metrics.addValueToBufMap("nbrStallsP2P", 1);
            } else {
                metrics.nbrStallsHTTP++;
                metrics.addValueToBufMap("nbrStallsHTTP", 1);
            }
            addToMaps(network, device, connected, "nbrStalls", 1);
        }
    }

    /**
     * On READY: the player has played, and a running stall ends, its length (s) added to the
     * rebuffering time.
     */
    public synchronized void manageBufferRestart() {
        played = true;
        if (stallStartMs == 0) return;
        long seconds = Math.round((System.currentTimeMillis() - stallStartMs) / 1000.0);
        stallStartMs = 0;
        metrics.sec_rebuf += seconds;
        if (stallFromPeer) {
            metrics.sec_rebuf_p2p += seconds;
            metrics.addValueToBufMap("sec_rebuf_p2p", seconds);
        } else {
            metrics.sec_rebuf_http += seconds;
            metrics.addValueToBufMap("sec_rebuf_http", seconds);
        }
    }

    /**
     * Called after a video or audio segment loaded: counts the successful request (the first
     * non-aborted success, as the downloader selects it) by its source. MB_* hold bytes and sec_*
     * seconds of media; connectedRaw counts the same while peers are connected.
     */
    public void manageMetrics(CurrentRequestsProgress progress) {
        DraribexRequestProgression done = null;
        for (DraribexRequestProgression progression : progress.getRequests().values()) {
            if (!progression.isAbort() && progression.isSuccess()) {
                done = progression;
                break;
            }
        }
        if (done == null) return;

        int bytes = done.getResult().getData().length;
        int seconds = (int) Math.round(progress.getInputRequest().getDuration());
        boolean fromPeer = done.getRequest().getServerType().equals("peer");
        String locality = fromPeer ? locality(done.getRequest().getPeerID()) : "";
        String network = network();
        String device = device();
        boolean connected = peersConnected();

        synchronized (this) {
            lastServerType = done.getRequest().getServerType();
            metrics.nReq++;
            metrics.addValueToBufMap("nReq", 1);
            if (fromPeer) {
                dataVizuPeer += bytes;
                metrics.MB_peer += bytes;
                metrics.sec_peer += seconds;
                metrics.nReq_p2p++;
                metrics.addValueToBufMap("nReq_p2p", 1);
                switch (locality) {
                    case "ip": metrics.MB_peer_ip += bytes; break;
                    case "city": metrics.MB_peer_city += bytes; break;
                    case "region": metrics.MB_peer_region += bytes; break;
                    case "country": metrics.MB_peer_country += bytes; break;
                }
                if (connected) {
                    metrics.connectedRaw.MB_peer += bytes;
                    metrics.connectedRaw.sec_peer += seconds;
                }
                addToMaps(network, device, connected, "MB_peer", bytes);
                addToMaps(network, device, connected, "sec_peer", seconds);
            } else {
                dataVizuCDN += bytes;
                metrics.MB_server += bytes;
                metrics.sec_server += seconds;
                metrics.nReq_server++;
                metrics.addValueToBufMap("nReq_server", 1);
                if (connected) {
                    metrics.connectedRaw.MB_server += bytes;
                    metrics.connectedRaw.sec_server += seconds;
                }
                addToMaps(network, device, connected, "MB_server", bytes);
                addToMaps(network, device, connected, "sec_server", seconds);
            }

            // Content offload of this segment: 100 from a peer, 0 from the CDN.
            int co = fromPeer ? 100 : 0;
            if (co != metrics.co) metrics.co_many++;
            metrics.co = co;
            metrics.co_sum += co;
            metrics.co_no++;
            metrics.co_max = Math.max(metrics.co_max, co);
            if (fromPeer) metrics.co_once = 1;

            if (progress.getInputRequest().getMediaType().equals("video")) {
                int quality = done.getRequest().getQuality();
                if (lastQuality != -1 && quality != lastQuality) {
                    metrics.nbrQualityChange++;
                    if (connected) metrics.connectedRaw.nbrQualityChange++;
                    addToMaps(network, device, connected, "nbrQualityChange", 1);
                }
                lastQuality = quality;
                metrics.q = quality;
                metrics.lastP = String.valueOf(quality);
            }
        }
    }

    /**
     * One period: fill the context fields, hand the metrics to the listeners, post them as JSON
     * when an analytics URL is set, and reset the period's counters. Any error is logged, so the
     * timer keeps running.
     */
    private void report() {
        try {
            GeneralSettings settings = factory.getGeneralSettings();
            String url = settings.getAnalyticsUrl();
            String peerId = factory.getP2P().getMyPeerID();
            String network = network();
            String device = device();
            double buffer = factory.getBufferService() != null ? factory.getBufferService().getCurrentBuffer() : 0;
            String json = null;

            synchronized (this) {
                long now = System.currentTimeMillis();
                metrics.video_id = TextUtils.isEmpty(settings.getAnalyticsVideoID()) ? settings.getVideoID() : settings.getAnalyticsVideoID();
                metrics.peer_id = peerId;
                metrics.collection = settings.getCollections();
                metrics.p2pConf = settings.getP2PConfigurations();
                metrics.network = network;
                metrics.device = device;
                metrics.current_buffer = buffer;
                metrics.timestamp = now;
                metrics.sessionDuration = (now - sessionStartMs) / 1000;
                metrics.protocol = protocol;
                metrics.stream_type = stream_type;
                metrics.live = "live".equals(stream_type) ? 1 : 0;
                metrics.q_nbr = q_nbr;
                metrics.seg_dur = seg_dur;
                metrics.seg_nbr = seg_nbr;
                metrics.seg_ext = seg_ext;
                metrics.isStalled = stallStartMs != 0 ? 1 : 0;
                metrics.ttfb_server = averageTTFB("server");
                metrics.ttfb_peer = averageTTFB("peer");
                metrics.ttfb_peer_ip = averageTTFB("peer_ip");
                metrics.ttfb_peer_city = averageTTFB("peer_city");
                metrics.ttfb_peer_region = averageTTFB("peer_region");
                metrics.ttfb_peer_country = averageTTFB("peer_country");
                metrics.connected.putAll(publicFields(metrics.connectedRaw));

                for (AnalyticsListener listener : listeners) {
                    listener.onDraribexAnalytics(metrics);
                }

                if (!TextUtils.isEmpty(url)) {
                    HashMap<String, Object> values = publicFields(metrics);
                    values.remove("connectedRaw");
                    json = new JSONObject(values).toString();
                }

                metrics.reset();
                ttfb.clear();
            }

            if (json != null) {
                Request request = new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(json, MediaType.get("application/json; charset=utf-8")))
                        .build();
                try (Response response = client.newCall(request).execute()) {
                    MyLogger.trace(C.ANALYTICS, "Analytics sent to " + url + " : " + response.code());
                }
            }
        } catch (Exception e) {
            MyLogger.error(C.ANALYTICS, "Error while reporting analytics : " + e.getMessage());
        }
    }

    private void addTTFB(String key, long ms) {
        long[] sumCount = ttfb.computeIfAbsent(key, k -> new long[2]);
        sumCount[0] += ms;
        sumCount[1]++;
    }

    private long averageTTFB(String key) {
        long[] sumCount = ttfb.get(key);
        return sumCount == null ? 0 : sumCount[0] / sumCount[1];
    }

    private void addToMaps(String network, String device, boolean connected, String key, long value) {
        metrics.addToNetwork(network, key, value);
        metrics.addToDevice(device, key, value);
        if (connected) {
            metrics.connectedRaw.addToNetwork(network, key, value);
            metrics.connectedRaw.addToDevice(device, key, value);
        }
    }

    private String network() {
        return factory.getGeneralSettings().checkCellular(factory) ? "cellular" : "wifi";
    }

    /**
     * The metrics know phone, tablet and desktop: a TV or desk-docked device counts as desktop,
     * a smallest width of 600 dp or more (Android's tablet layout bucket) as tablet.
     */
    private String device() {
        Configuration configuration = factory.getContext().getResources().getConfiguration();
        int uiModeType = configuration.uiMode & Configuration.UI_MODE_TYPE_MASK;
        if (uiModeType == Configuration.UI_MODE_TYPE_TELEVISION || uiModeType == Configuration.UI_MODE_TYPE_DESK) {
            return "desktop";
        }
        return configuration.smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }

    private boolean peersConnected() {
        DraribexP2P p2p = factory.getP2P();
        return p2p != null && !p2p.factory.getPeerListStorage().getListPeerInfos().isEmpty();
    }

    /**
     * The first locality the peer shares with this viewer, in the order ip, city, region, country,
     * as the loaders report it; "" when none or the peer is unknown.
     */
    private String locality(String peerId) {
        OtherPeerInfosStorage peer = factory.getP2P().factory.getPeerListStorage().getPeerFromList(peerId);
        if (peer == null) return "";
        if (peer.getIP() == 1) return "ip";
        if (peer.getCity() == 1) return "city";
        if (peer.getRegion() == 1) return "region";
        if (peer.getCountry() == 1) return "country";
        return "";
    }

    private static HashMap<String, Object> publicFields(Object object) throws IllegalAccessException {
        HashMap<String, Object> values = new HashMap<>();
        for (Field field : object.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                values.put(field.getName(), field.get(object));
            }
        }
        return values;
    }
}
