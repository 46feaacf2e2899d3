/*
 * Keeps a WebSocket session open with the tracker (control server) and acts as both the sender and
 * the listener for it. connect() opens the socket to trackerUrls[trackerIndex], and OkHttp then
 * calls back onOpen, onMessage, onClosing and onFailure on its own threads. The server first sends
 * "uuid". The reply "init" sets initSent, and groupRequest and leaveGroup send nothing until that
 * flag is set. Incoming messages update the general and variable settings, the peer list and peer
 * connections, the ICE servers and the list of tracker URLs. onClosing and onFailure rotate
 * trackerIndex so that the next connect() tries the next URL. The flags closed, connected,
 * initSent and playbackManagementReceived are shared between the caller's thread and the OkHttp
 * callbacks.
 */
package com.draribex.plugin.p2pcom.tracker;

import android.content.pm.ApplicationInfo;

import com.nimbusds.jose.jwk.RSAKey;
import com.draribex.plugin.p2pcom.connection.PeersConnectionManager;
import com.draribex.plugin.p2pcom.connection.DraribexPeerConnection;
import com.draribex.plugin.p2pcom.storage.OtherPeerInfosStorage;
import com.draribex.plugin.p2pcom.storage.PeerInfosStorage;
import com.draribex.plugin.p2pcom.tracker.security.CryptoUtils;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.settings.VariableSettings;
import com.draribex.plugin.utils.Assertions;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the OkHttp listener for the socket it opens itself, so callback methods and send methods
 * touch the same fields from different threads.
 */
public class Tracker extends WebSocketListener {
    /**
     * Null before the first connect() and after close(), and every send method returns early when
     * it is null; onClosing and onFailure leave it set.
     */
    public WebSocket webSocket;
    public MyLogger logger;
    public P2PFactory factory;
    public String videoId;
    public String draribexKey;
    /**
     * Default tracker URL from the settings, kept so that a "trackerList" message with no usable
     * entry can fall back to it.
     */
    public String trackerUrl;
    /**
     * Starts with only the default URL; a "trackerList" message replaces its whole content.
     */
    public List<String> trackerUrls;
    /**
     * Index of the URL connect() uses next; onClosing and onFailure add one and wrap it to 0 at
     * the end of the list, so with three URLs the index goes 0, 1, 2, 0.
     */
    public int trackerIndex = 0;
    /**
     * True until connect() gets past its checks, and set true again by close(), onClosing,
     * onFailure and each early return in connect(); isClosed() exposes it.
     */
    public boolean closed;
    /**
     * Set only after the "init" reply has been sent without throwing, and reset by onOpen because
     * each new session must answer a fresh "uuid".
     */
    public boolean initSent;
    public boolean connected = false;
    /**
     * Doubled by each onClosing and capped at maxReconnectBackoff, then reset to 0.5 by onOpen:
     * 0.5, 1, 2, 4, 8, 10, 10.
     */
    public double reconnectBackoff;
    public int maxReconnectBackoff;

    /**
     * 120000 ms is two minutes; after a "playbackManagement" message, connect() refuses to open a
     * socket until this much time has passed.
     */
    public final int playbackTimeoutMs = 120000;
    public boolean playbackManagementReceived;
    public Date playbackManagementDate;

    public int qualityIndex;


    public RSAKey rsaKey;
    public KeyPair keyPair;
    public CryptoUtils cryptoUtils;


    /**
     * closed starts true, so isClosed() reports true until connect() actually begins opening a
     * socket.
     */
    public Tracker(P2PFactory p2pFactory, GeneralSettings generalSettings) {
        factory = p2pFactory;
        logger = factory.myLogger();
        videoId = generalSettings.getVideoID();
        draribexKey = generalSettings.getDraribexKey();
        trackerUrl = generalSettings.getTracker();
        trackerUrls = new ArrayList<>();
        trackerUrls.add(trackerUrl);
        closed = true;
        qualityIndex = -1;
        reconnectBackoff = 0.5;
        maxReconnectBackoff = 10;
        initSent = false;
    }

    /**
     * Takes effect only for the next "init" message, which is sent when the server hands out a
     * uuid.
     */
    public void setVideoID(String videoID) {
        this.videoId = videoID;
    }

    /**
     * Does nothing when P2P is not activated. It returns with closed set to true when the video id
     * is empty or a playback management block is still active. Otherwise it starts an asynchronous
     * connect and returns before onOpen runs, so connected is still false on return.
     */
    public void connect() {
        if (!factory.factoryDraribex().getGeneralSettings().isActivated()) return;
        GeneralSettings generalSettings = factory.factoryDraribex().getGeneralSettings();

        MyLogger.trace(C.TRACKER, "Checking connection to Controller");

        // Lifts the playback block once it is older than the timeout: a message received at time T
        // still blocks a connect at T+119999 ms but not one at T+120001 ms.
        if(this.playbackManagementDate!=null){
            if(new Date().getTime()-this.playbackManagementDate.getTime()>this.playbackTimeoutMs){
                this.playbackManagementReceived = false;
            }
        }
        //Si le videoID est vide, on ne va pas plus loin
        if (videoId.equals("")) {
             MyLogger.error(C.TRACKER, "ERROR TRACKER : VideoId Empty");
            // Marking closed here lets callers that poll isClosed() see that no socket is being
            // opened.
            closed = true;
            return;
        }
        //S'il y a eu une gestion du playback on ne va pas plus loin
        if (playbackManagementReceived) {
            MyLogger.infos(C.TRACKER, "Playback Management received, do not connect");
            closed = true;
            return;
        }
        //on défini l'attribut closed à false on compte donc sur l'ouverture de la websocket ici
        closed = false;
        //on récupère ensuite l'url de la websocket à laquelle se connecter
        String url = trackerUrls.get(trackerIndex);
        // The P2P configuration string is added as a single query parameter, so URL U with
        // configuration C becomes U?config=C.
        if (!generalSettings.getP2PConfigurations().isEmpty()){
            url = url+"?config="+generalSettings.getP2PConfigurations();
        }

        MyLogger.infos(C.TRACKER, "Connecting to Controller : " + url);

        // A read timeout of 0 disables OkHttp's read timeout, so a socket that stays idle between
        // tracker messages is not dropped.
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();

        //Nom de l'application, envoyé dans l'en-tête origin
        int stringId=factory.factoryDraribex().getContext().getApplicationInfo().labelRes;
        // A labelRes of 0 means the application label is not a string resource, so the raw
        // nonLocalizedLabel is used; otherwise the resource is resolved. The result is sent as the
        // origin header.
        String appName = stringId == 0 ? factory.factoryDraribex().getContext().getApplicationInfo().nonLocalizedLabel.toString() : factory.factoryDraribex().getContext().getString(stringId);

        Request request = new Request.Builder()
                .url(url)
                .addHeader("origin",appName)
                .build();
        // Passing this as the listener routes every socket event of this connection to the
        // callbacks below.
        webSocket = client.newWebSocket(request, this);

        // Shutting down the dispatcher's executor lets the connect call already queued run, but
        // the client takes no further work, so a fresh client is built on every connect().
        client.dispatcher().executorService().shutdown();
    }

    /**
     * closed is set first so it holds even if closing throws. Code 1000 is a normal closure. When
     * no socket exists, the call throws inside the try, the stack trace is printed, and connected
     * and webSocket are left as they were.
     */
    public void close(){
        try {
            closed =true;
            webSocket.close(1000,"");
            connected=false;
            webSocket = null;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends nothing unless a socket exists, P2P is activated, init has been sent and onOpen has
     * run. The JSON message has type "groupRequest", and its "groupRequest" object holds bitrate,
     * targetQuality, DL (the download speed), UL (the upload speed) and currentSegmentNumber, plus
     * "blacklist" when that array is not empty.
     */
    public void groupRequest(long bitrate, int targetQuality, double selfUploadSpeed, double selfDownloadSpeed, double segment, String[] blackList) {
        GeneralSettings generalSettings = factory.factoryDraribex().getGeneralSettings();
        if(webSocket==null) return;
        if (!generalSettings.isActivated()) return;
        if (!initSent) return;
        if(!connected) return;
        MyLogger.trace(C.TRACKER, "Sending group request");

        // Gives the local group a placeholder value while waiting; the "groupResponse" handler
        // overwrites it with the real group name.
        if(factory.peerInfosStorage().getGroup().isEmpty()){
            factory.peerInfosStorage().setGroup("waiting...");
        }

        JSONObject data = new JSONObject();
        JSONObject sendRequest = new JSONObject();

        try {
            data.put("bitrate", bitrate);
            data.put("targetQuality", targetQuality);
            data.put("DL", selfDownloadSpeed);
            data.put("UL", selfUploadSpeed);
            // In no-manifest mode the position is always sent as 0 instead of the caller's segment
            // value.
            if(!generalSettings.isNoManifestMode()) {
                data.put("currentSegmentNumber", segment);
            }else{
                data.put("currentSegmentNumber", 0);
            }
            if(blackList.length > 0) {
                data.put("blacklist", new JSONArray(Arrays.asList(blackList)));
            }

            sendRequest.put("type", "groupRequest");
            sendRequest.put("groupRequest", data);

            MyLogger.debug(C.TRACKER, "GroupRequest: " + sendRequest.toString());
            webSocket.send(sendRequest.toString());
            // The target quality is stored only after the JSON was built and sent without a
            // JSONException.
            factory.peerInfosStorage().setGroupTargetQuality(targetQuality);
        }catch (JSONException e) {
            MyLogger.error(C.TRACKER, "Error parsing and/or sending group request to tracker");
            e.printStackTrace();
        }
    }

    /**
     * The key is the type lowercased, so "Stall" is sent as "stall". The infos map is turned into
     * a nested JSON object under "data". Unlike groupRequest, this needs neither init nor
     * activation, only an open socket that onOpen has reached.
     */
    public void sendAnalytics(String type,HashMap<String, Object> infos) {
        if(webSocket==null) return;
        if(!connected) return;

        try {
            HashMap<String, Object> analytics = new HashMap<String, Object>();
            analytics.put("type", "analytics");
            analytics.put("key", type.toLowerCase());
            analytics.put("data", infos);
            MyLogger.trace("ANALYTICS", "Analytics message sent:"+analytics.toString());
            webSocket.send(new JSONObject(analytics).toString());
        }catch (Exception e) {
            MyLogger.error(C.TRACKER, "Error sending analytics message to tracker: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends {"type":"hdmof","value":error} with the same socket checks as sendAnalytics but
     * without a try block.
     */
    public void sendHdmof(int error) {
        if(webSocket==null) return;
        if(!connected) return;

        HashMap<String, Object> hdmofMsg = new HashMap<String, Object>();
        hdmofMsg.put("type", "hdmof");
        hdmofMsg.put("value",error);
        webSocket.send(new JSONObject(hdmofMsg).toString());
    }

    /**
     * Changes the caller's JSON object in place by setting or replacing its "type" with "transfer"
     * before sending. Incoming messages of that type are handed to the peers connection manager in
     * onMessage.
     */
    public void transfer(JSONObject message) {
        GeneralSettings generalSettings = factory.factoryDraribex().getGeneralSettings();
        if (webSocket ==null) return;
        if(connected==false) return;
        if (!generalSettings.isActivated())return;
        try {
            message.put("type" , "transfer");
            webSocket.send(message.toString());
        } catch (JSONException e) {
            MyLogger.error(C.TRACKER, "Error adding type to JSON object in transfer: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The local group is cleared first, before any socket check, so local state is reset even when
     * nothing can be sent. The leave message then requires init to have been sent but does not
     * check connected.
     */
    public void leaveGroup() {
        try {
            factory.peerInfosStorage().setGroup("");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (webSocket == null) return;
        if(!initSent) return;
        try {
            HashMap<String, Object> leaveGroupMsg = new HashMap<String, Object>();
            leaveGroupMsg.put("type", "leaveGroup");
            webSocket.send(new JSONObject(leaveGroupMsg).toString());
        } catch (Exception e) {
            MyLogger.error(C.TRACKER, "Error sending leaveGroup message to tracker: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the first non-loopback address of the requested family, in the order the interfaces
     * are listed. IPv4 is told apart by the absence of ':'. For IPv6 the zone after '%' is cut off
     * and the text is uppercased, so "fe80::1%wlan0" becomes "FE80::1".
     */
    static public String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        Assertions.checkNotNull(sAddr);
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4) return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%');
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
        } // exceptions are ignored
        // Also the result when no address matches or when listing the interfaces throws.
        return "";
    }

    /**
     * A new session starts with the backoff reset and initSent cleared, since the server will send
     * a fresh uuid that must be answered with init.
     */
    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        reconnectBackoff = 0.5;
        initSent = false;
        connected = true;
        MyLogger.infos(C.TRACKER, "Connection with tracker established");
    }

    /**
     * Called when the server starts closing. The next URL is selected and the backoff doubled, and
     * close is called back with code 1000 to complete the closing handshake. Nothing here
     * reconnects; that takes another connect() call.
     */
    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        connected = false;
        closed = true;

        //On passe à la websocket suivante dans la liste
        trackerIndex++;
        //Puis on recommence au début si on est arrivé à la fin de la liste
        trackerIndex = trackerIndex >= trackerUrls.size() ? 0 : trackerIndex;

        reconnectBackoff = Math.min(reconnectBackoff * 2, maxReconnectBackoff);

        // Uses the callback's socket parameter, which shadows the field, so the field keeps its
        // reference.
        webSocket.close(1000, null);
        MyLogger.trace(C.TRACKER, "Closing websocket : " + code + " " + reason);
    }

    /**
     * Rotates to the next URL like onClosing but leaves the backoff unchanged. The response may be
     * null when no HTTP response was received, in which case the log shows "null".
     */
    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        connected = false;
        closed = true;

        trackerIndex++;
        trackerIndex = trackerIndex >= trackerUrls.size() ? 0 : trackerIndex;

        if (t.getMessage() != null) {
            MyLogger.infos(C.TRACKER, "FAILED TO CONNECT TO TRACKER : " + t.getMessage() + " " + response);
        }
        else {
            MyLogger.infos(C.TRACKER, "Connection closed, reconnecting to the appropriate controller.");
        }
    }

    /**
     * Each text frame is parsed and dispatched on its "type". A JSONException, for example from a
     * missing field, stops handling of that message at that point, while the side effects already
     * done stay in place.
     */
    @Override
    public void onMessage(WebSocket webSocket, String text) {
        try {
            JSONObject data = new JSONObject(text);
            //On récupère les informations des infos stockées dans la factoryDraribex
            GeneralSettings generalSettings = factory.factoryDraribex().getGeneralSettings();
            VariableSettings variableSettings = factory.factoryDraribex().getVariableSettings();
            PeersConnectionManager peersConnectionManager = this.factory.getPeersConnectionManager();

            MyLogger.trace(C.TRACKER, "Message received from tracker : " + data.getString("type"));
            JSONObject json = null;
            switch (data.getString("type")) {
                /*
                    Au premier contact, le serveur control envoie une UUID
                    Le client (this) renvoie en réponse:
                    - Un init avec: videoID, pubKey, clientID et sdk
                */
                case "uuid":
                    MyLogger.trace(C.TRACKER, "My uuid : " + data.getString("uuid"));
                    this.factory.peerInfosStorage().setUuid(data.getString("uuid"));
                    // Answers the uuid with an "init" carrying the video id, an empty pubKey, the
                    // client key and sdk "web". analyticsVideoID is added only when it is not
                    // empty, and initSent is set only if the send did not throw.
                    json = new JSONObject();
                    json.put("type", "init");
                    json.put("videoID", videoId);
                    json.put("pubKey", "");
                    json.put("clientID", draribexKey);
                    json.put("sdk", "web");
                    if (!generalSettings.getAnalyticsVideoID().isEmpty()) json.put("analyticsVideoID", generalSettings.getAnalyticsVideoID());

                    MyLogger.trace(C.TRACKER, json.toString(4));
                    try {
                        webSocket.send(json.toString());
                        initSent = true;
                    } catch (Exception e) {
                        MyLogger.error(C.TRACKER, "Error sending init message to tracker: " + e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                // Each setting is applied only when the key is present, and most also need the
                // expected JSON type; otherwise the current value is kept.
                case "params":
                    //En cas d'utilisation de variable Settings
                    MyLogger.trace(C.TRACKER, "Params received" + data.toString());
                    if (data.has("cellularActivated")) {
                        generalSettings.setCellularActivated(data.optBoolean("cellularActivated", generalSettings.isCellularActivated()));}
                    if (data.has("maxUploadPercent")) {
                        // The server sends a percentage and a fraction is stored, so 75 becomes
                        // 0.75. If the value is not numeric, the fallback of current×100 divided
                        // by 100 keeps the current fraction.
                        generalSettings.setMaxUploadPercent(data.optDouble("maxUploadPercent", generalSettings.getMaxUploadPercent()*100)/100);}
                    if (data.has("prevents") && data.optJSONArray("prevents") != null) {
                        try {
                            generalSettings.setPrevents(data.optJSONArray("prevents"));
                        } catch (Exception e) {
                        }
                    }
                    //------------------------------------------//
                    try {
                        if (data.has("collection")) {
                            MyLogger.debug(C.TRACKER, "Collection used for P2P configuration: " + data.optString("collection"));
                        }
                        else {
                            MyLogger.debug(C.TRACKER, "No collection used for P2P configuration");
                        }
                        // The instanceof checks reject values of the wrong JSON type, so a string
                        // "true" or "1.5" is ignored instead of being converted.
                        if (data.has("lowLatency") && data.get("lowLatency") instanceof Boolean) {
                            variableSettings.lowLatency = data.getBoolean("lowLatency");
                        }
                        if (data.has("useDirect") && data.get("useDirect") instanceof Boolean) {
                            variableSettings.useDirect = data.getBoolean("useDirect");
                        }
                        if (data.has("useS2N") && data.get("useS2N") instanceof Boolean) {
                            variableSettings.useS2N = data.getBoolean("useS2N");
                        }
                        if (data.has("factorP2P") && data.get("factorP2P") instanceof Number) {
                            variableSettings.factorP2P = data.getDouble("factorP2P");
                        }
                        if (data.has("factorP2PMin") && data.get("factorP2PMin") instanceof Number) {
                            variableSettings.factorP2PMin = data.getDouble("factorP2PMin");
                        }
                        if (data.has("factorP2PMax") && data.get("factorP2PMax") instanceof Number) {
                            variableSettings.factorP2PMax = data.getDouble("factorP2PMax");
                        }
                        if (data.has("factorHighSeeder") && data.get("factorHighSeeder") instanceof Number) {
                            variableSettings.factorHighSeeder = data.getDouble("factorHighSeeder");
                        }
                        if (data.has("factorLowSeeder") && data.get("factorLowSeeder") instanceof Number) {
                            variableSettings.factorLowSeeder = data.getDouble("factorLowSeeder");
                        }
                        if (data.has("guardFactor") && data.get("guardFactor") instanceof Number) {
                            variableSettings.guardFactor = data.getDouble("guardFactor");
                        }
                        if (data.has("guardDLFactor") && data.get("guardDLFactor") instanceof Number) {
                            variableSettings.guardDLFactor = data.getDouble("guardDLFactor");
                        }
                        if (data.has("longDLFactor") && data.get("longDLFactor") instanceof Number) {
                            variableSettings.longDLFactor = data.getDouble("longDLFactor");
                        }
                        if (data.has("longFactor") && data.get("longFactor") instanceof Number) {
                            variableSettings.longFactor = data.getDouble("longFactor");
                        }
                        if (data.has("longDLFactorLast") && data.get("longDLFactorLast") instanceof Number) {
                            variableSettings.longDLFactorLast = data.getDouble("longDLFactorLast");
                        }
                        if (data.has("longFactorLast") && data.get("longFactorLast") instanceof Number) {
                            variableSettings.longFactorLast = data.getDouble("longFactorLast");
                        }
                        if (data.has("longForcedFactor") && data.get("longForcedFactor") instanceof Number) {
                            variableSettings.longForcedFactor = data.getDouble("longForcedFactor");
                        }
                        if (data.has("longFactorLL") && data.get("longFactorLL") instanceof Number) {
                            variableSettings.longFactorLL = data.getDouble("longFactorLL");
                        }
                        if (data.has("removeMessageOfOneByte") && data.get("removeMessageOfOneByte") instanceof Boolean) {
                            // ignored
                        }
                        if (data.has("adRegex1") && data.get("adRegex1") instanceof String) {
                            variableSettings.adRegex1 = data.getString("adRegex1");
                        }
                        if (data.has("adRegex2") && data.get("adRegex2") instanceof String) {
                            variableSettings.adRegex2 = data.getString("adRegex2");
                        }
                        if (data.has("adExtension1") && data.get("adExtension1") instanceof String) {
                            variableSettings.adExtension1 = data.getString("adExtension1");
                        }
                        if (data.has("adExtension2") && data.get("adExtension2") instanceof String) {
                            variableSettings.adExtension2 = data.getString("adExtension2");
                        }
                        // getInt truncates a fractional number, so 3.7 is stored as 3.
                        if (data.has("adNumber") && data.get("adNumber") instanceof Number) {
                            variableSettings.adNumber = data.getInt("adNumber");
                        }
                    } catch (JSONException e) {
                        MyLogger.error(C.TRACKER, "Error during message reception from tracker : " + e);
                        e.printStackTrace();
                    }
                    break;
                // Replaces the whole peer set. Every peer now in the list is disconnected and
                // removed before connecting to the "add" entries of the new group, skipping this
                // client's own uuid. When P2P is not activated, the method returns outright.
                case "groupResponse":
                    if (!generalSettings.isActivated()) return;
                    MyLogger.debug(C.TRACKER, "Group response received : " + data.getString("group"));
                    factory.factoryDraribex().getCustomDecision().setData("lastGroupRequest", new Date());
                    Iterator<Map.Entry<String, OtherPeerInfosStorage>> it = this.factory.getPeerListStorage().getPeerList().entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, OtherPeerInfosStorage> pair = it.next();
                        OtherPeerInfosStorage peer = pair.getValue();
                        if(peer==null) continue;
                        this.factory.getPeersConnectionManager().disconnect(peer.getUuid());
                        this.factory.getPeerListStorage().removePeerFromList(peer.getUuid());
                    }
                    peersConnectionManager.setFirstInGroup(false);

                    JSONArray list = data.getJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject pr = list.getJSONObject(i);
                        if(pr.getString("uuid").equals(factory.peerInfosStorage().getUuid())){ continue;}
                        if (!pr.getString("modification").equals("add")) continue;

                        // try to connect to peer
                        Date joinedAt = new Date(pr.getLong("joinDate"));
                        // A missing or false proximity flag becomes 0 and true becomes 1; these
                        // counts go both into the peer list entry and into the connection attempt.
                        int sameIP = (pr.has("sameIP") && pr.getBoolean("sameIP")) ? 1 : 0;
                        int sameCountry = (pr.has("sameCountry") && pr.getBoolean("sameCountry")) ? 1 : 0;
                        int sameRegion = (pr.has("sameRegion") && pr.getBoolean("sameRegion")) ? 1 : 0;
                        int sameCity = (pr.has("sameCity") && pr.getBoolean("sameCity")) ? 1 : 0;
                        this.factory.getPeerListStorage().addOrUpdateInList(pr.getString("uuid"), joinedAt, sameIP, sameCountry, sameRegion, sameCity);
                        // A new connection object is created per added peer and started with its
                        // join date and proximity flags.
                        DraribexPeerConnection peerConnection = new DraribexPeerConnection(this.factory, this.factory.factoryDraribex().getContext(), pr.getString("uuid"));
                        peerConnection.connect(joinedAt, sameIP, sameCountry, sameRegion, sameCity);
                    }
                    PeerInfosStorage peerInfosStorage = this.factory.peerInfosStorage();
                    peerInfosStorage.setGroup(data.getString("group"));
                    peerInfosStorage.setHasBeenInGroup(true);

                    // The join date is optional in the response, and any error reading it is
                    // ignored so the group update above still stands.
                    try {
                        peerInfosStorage.setJoinedDate(new Date(data.getLong("joinDate")));
                    } catch (Throwable e) {
                    }
                    break;
                // Only raises the reaffectation flag in local peer infos; no request is sent from
                // here.
                case "groupReaffection":
                    if (!generalSettings.isActivated()) break;
                    this.factory.peerInfosStorage().setMustReaffectGroup(true);
                    break;
                // Only "delete" entries are acted on, by disconnecting that peer, and this
                // client's own uuid is skipped; this case has no activation check.
                case "peerConnectedModif":
                    JSONArray connectedPeerChanges = data.getJSONArray("list");
                    for (int i = 0; i < connectedPeerChanges.length(); i++) {
                        JSONObject pr = connectedPeerChanges.getJSONObject(i);

                        if (!pr.getString("modification").equals("delete")) continue;
                        if(pr.getString("uuid").equals(factory.peerInfosStorage().getUuid())){ continue;}
                        peersConnectionManager.disconnect(pr.getString("uuid"));
                        MyLogger.trace(C.TRACKER, "Disconnect Peer : " + pr.getString("uuid"));
                    }
                    break;
                // Peer messages relayed by the tracker go to the peers connection manager, the
                // receiving side of transfer().
                case "transfer":
                    if (!generalSettings.isActivated()) break;
                    this.factory.getPeersConnectionManager().transferRecieved(data);
                    break;
                // Accepted and ignored so they do not reach the unknown-type warning.
                case "peerList":
                    break;
                case "peerDisconnected":
                    this.factory.getPeersConnectionManager().disconnect(data.getString("uuid"));
                    break;
                case "storageWindow":
                    break;
                case "peerListModif":

                    if (!generalSettings.isActivated()) break;
                    JSONArray peerListChanges = data.getJSONArray("list");
                    for (int i = 0; i < peerListChanges.length(); i++) {
                        JSONObject pr = peerListChanges.getJSONObject(i);
                        if(pr.getString("uuid").equals(factory.peerInfosStorage().getUuid())){ continue;}
                        if (!pr.getString("modification").equals("add")) {
                            if (!pr.getString("modification").equals("delete")) {
                                continue;
                            }
                            continue;
                        }

                        // entries are read but not used
                        Date joinedAt = new Date(pr.getLong("joinDate"));
                        int sameIP = pr.has("sameIP") ? (pr.getBoolean("sameIP") ? 1 : 0) : 0;
                        int sameCountry = pr.has("sameCountry") ? (pr.getBoolean("sameCountry") ? 1 : 0) : 0;
                        int sameRegion = pr.has("sameRegion") ? (pr.getBoolean("sameRegion") ? 1 : 0) : 0;
                        int sameCity = pr.has("sameCity") ? (pr.getBoolean("sameCity") ? 1 : 0) : 0;
                    }
                    break;
                // The nested "data" object is passed unchanged to update the ICE servers used for
                // peer connections.
                case "iceList":
                    MyLogger.trace(C.TRACKER, "Receive ice list from tracker: " + data);
                    this.factory.getPeersConnectionManager().updateIceServers(data.getJSONObject("data"));
                    break;
                // Blocks reconnection for playbackTimeoutMs, starting from this moment, and closes
                // the socket through close().
                case "playbackManagement":
                    MyLogger.error(C.TRACKER, "Playback management received from tracker");
                    this.playbackManagementReceived = true;
                    this.playbackManagementDate = new Date();
                    close();
                    break;
                // Replaces the URL list. Entries that are not strings are skipped. An empty result
                // falls back to the default URL. The open connection is kept, and the new list is
                // used from the next connect() after an index change.
                case "trackerList":
                    MyLogger.trace(C.TRACKER, "Receive tracker list from tracker: " + data);
                    JSONArray trackers = data.getJSONArray("data");
                    trackerUrls.clear();
                    for(int i = 0; i<trackers.length(); i++) {
                        try{
                            trackerUrls.add(trackers.getString(i));
                        }catch(JSONException e){
                            MyLogger.trace(C.TRACKER, "Error parsing tracker list");
                        }
                    }
                    if(trackerUrls.isEmpty()){
                        MyLogger.error(C.TRACKER, "Tracker list is empty, going back to default");
                        trackerUrls.add(trackerUrl);
                    }
                    //Le prochain incrément de l'index sélectionne le premier tracker de la liste
                    trackerIndex = -1;
                    break;
                // Unknown types are only logged, so new server message types do not break the
                // session.
                default:
                    MyLogger.warning(C.TRACKER, "Unknown message type "+data.get("type"));
                    break;
            }
        } catch (JSONException e) {
            // Only JSON errors are caught here; any other exception from a handler leaves this
            // method uncaught.
            MyLogger.error(C.TRACKER, "Error during message reception from tracker : " + e);
            e.printStackTrace();
        }
    }

    //Lorsqu'on reçoi un message en binaire
    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        // Binary frames are only printed as hex to standard output; they are not otherwise
        // handled.
        System.out.println("MESSAGE: " + bytes.hex());
    }

    /**
     * Reports the closed flag; it says whether this client considers itself closed, not whether
     * the socket is actually open.
     */
    public boolean isClosed() {
        return this.closed;
    }
}
