/*
 * Routes WebRTC data-channel payloads for a peer-to-peer segment exchange and builds the outgoing
 * control and data messages. receiveMessage treats a buffer that parses as a JSON object as a
 * control message and dispatches on its "type"; any other buffer is a binary chunk whose 16-byte
 * request-ID header and 8-byte byte offset select the client request it fills. The sendMessage
 * overloads look up the peer in PeerListStorage and enqueue onto that peer's connection message
 * queue, JSON on "control" with priority 1 and raw bytes on "data" with priority 2.
 * Request/response pairs are matched through the callbacks map, keyed by a UUID requestID that
 * sendMessage generates and receiveMessage consumes. FileRequestStorage holds per-peer request
 * state under two roles: "client" for segments this peer asked for and "server" for segments it is
 * serving.
 */
package com.draribex.plugin.p2pcom.message;

import android.text.TextUtils;

import com.draribex.plugin.core.storage.StorageCustomDecision;
import com.draribex.plugin.p2pcom.models.WebRTCDraribexChunk;
import com.draribex.plugin.p2pcom.models.WebRTCDraribexRequest;
import com.draribex.plugin.p2pcom.models.WebRTCSendReturnValue;
import com.draribex.plugin.p2pcom.models.storage.MediaData;
import com.draribex.plugin.p2pcom.models.storage.QualityData;
import com.draribex.plugin.p2pcom.services.AbonnementService;
import com.draribex.plugin.p2pcom.storage.FileRequestStorage;
import com.draribex.plugin.p2pcom.storage.MediaStorage;
import com.draribex.plugin.p2pcom.storage.OtherPeerInfosStorage;
import com.draribex.plugin.p2pcom.storage.PeerInfosStorage;
import com.draribex.plugin.p2pcom.storage.PeerListStorage;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.utils.Assertions;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;
import com.draribex.plugin.utils.Util;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;

public class Message {
    public P2PFactory factory;
    /**
     * Cached once from the factory at construction; the other storages and services are fetched
     * from the factory on each call.
     */
    public PeerListStorage peerListStorage;

    /* Multiplier applied to the index difference when classifying a requested segment. */
    public int segmentIndexMultiplier = 1;
    /**
     * Pending response handlers keyed by the requestID put into outgoing aboRequest, cancelAbo,
     * p2pOrg and fileAvailability messages. The map is read and written from receiveMessage, from
     * sendMessage and from the executor thread sendMessage starts.
     */
    HashMap<String, Callback> callbacks = new HashMap<String, Callback>();
    /**
     * The position of each entry is the numeric "reason" code sent in a refusing
     * fileRequestResponse. indexOfReason turns a string into its code, and the receiving side
     * turns the code back into a string, so "quality" travels as 4 and "after" as 1. A code
     * outside 0..6 is read as "invalid".
     */
    public String[] reasons = new String[]{"before", "after", "just before", "other", "quality", "loop", "invalid"};

    /**
     * The factory must already hold its PeerListStorage, because it is read here only once.
     */
    public Message(P2PFactory factory) {
        this.factory = factory;
        this.peerListStorage = this.factory.getPeerListStorage();
    }

    /**
     * Check if a String can be parse into a json
     *
     * @param json string to check
     * @return true if json is parse true or not
     * */
    public final boolean isValidJson(String json) {
        // Only a JSON object counts, so a JSON array or a bare scalar returns false.
        // receiveMessage relies on this to tell control messages from binary chunks.
        try {
            new JSONObject(json);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Reads the request UUID from bytes 0..15 of a chunk. The buffer must be longer than 16 bytes,
     * so a header-only buffer is rejected, and the exception reaches receiveMessage's outer
     * handler.
     */
    public final String extractHeader(byte[] buf) throws Exception {
        if (buf.length <= 16) {
            throw new Exception("Invalid buffer length for header: " + buf.length);
        }
        return bytesToUuid(Arrays.copyOfRange(buf, 0, 16));
    }

    /**
     * Builds 32 lowercase hex digits and splits them 8-4-4-4-12. For example, bytes 0x00 through
     * 0x0f give "00010203-0405-0607-0809-0a0b0c0d0e0f". This is the same layout as
     * UUID.toString(), so the header can be compared directly with requestIDs generated in
     * sendMessage.
     */
    public final String bytesToUuid(byte[] uuidBuf) throws Exception {
        if (uuidBuf.length != 16) {
            throw new Exception("Invalid buffer length for uuid: " + uuidBuf.length);
        }
        StringBuilder hexString = new StringBuilder();
        for (byte b : uuidBuf) {
            // Masking with 0xFF turns a negative byte such as -1 into "ff" instead of a
            // sign-extended "ffffffff".
            String hex = Integer.toHexString(b & 0xFF); // Convert byte to unsigned hex string
            if (hex.length() == 1) {
                hexString.append("0").append(hex); // Pad single-digit hex values
            } else {
                hexString.append(hex);
            }
        }

        // Format the hexadecimal string as UUID
        return hexString.substring(0, 8) + '-' + hexString.substring(8, 12) + '-' + hexString.substring(12, 16) + '-' + hexString.substring(16, 20) + '-' + hexString.substring(20);
    }

    /**
     * Function to check if WebRTC Connection is opened or not.
     *
     * @param peer Peer with whom we want to check the connection status
     *
     * @return boolean - True if connection is opened else , False.
     */
    public boolean isWebRTCConnectionOpened(OtherPeerInfosStorage peer) {
        try{
            // The checks run in this order so that each getter is called only after the object it
            // is called on has proved non-null.
            if (peer == null || peer.getConnection() == null ||
                    peer.getConnection().getLocalConnection() == null ||
                    peer.getConnection().getDataChannel() == null ||
                    peer.getConnection().getMessageQueue() == null ) {
                return false;
            }

            // Only OPEN counts as usable; CONNECTING, CLOSING and CLOSED all return false.
            return peer.getConnection().getDataChannel().state() == DataChannel.State.OPEN;
        } catch (Exception e) {
            MyLogger.error(C.MESSAGES_P2P, "Error checking WebRTC connection state: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     *
     * Function to handle all incoming message on WebRTC connection
     *
     * */
    public synchronized void receiveMessage(String peerID, byte[] buf) {
        // Decoded with the platform default charset, and used only to test for JSON and to parse
        // it.
        String dataString = new String(buf);
        FileRequestStorage fileRequestStorage = this.factory.getFileRequestStorage();
        MediaStorage mediaStorage = this.factory.getVideoStorage();
        // May be null when the peer is not in the list; only the aboRequest branch reads it.
        OtherPeerInfosStorage peerInfos = this.factory.getPeerListStorage().getPeerFromList(peerID);
        PeerInfosStorage peerInfosStorage = this.factory.peerInfosStorage();
        AbonnementService abonnementService = this.factory.getAbonnementService();

        try{
            if (isValidJson(dataString)) {
                JSONObject data = new JSONObject(dataString);
                // A JSON object without "type" cannot be dispatched and is dropped.
                if (data.has("type")) {
                    MyLogger.trace(C.MESSAGES_P2P, "Message received, type : " + data.getString("type"));
                } else {
                    MyLogger.error(C.MESSAGES_P2P, "Bad JSON receive, no type value inside");
                    return;
                }

                // "mi" carries a mesh chain: the '-'-free UUID prefixes of the peers a segment
                // passes through, separated by '|', from the origin down to this requester. "ri"
                // is the requestID of this peer's own client request.
                if (data.getString("type").equals("mi")) {
                    try {
                        WebRTCDraribexRequest fileRequest = fileRequestStorage.getRequest("client", peerID, data.getString("ri"));
                        // The client request has already finished or been cancelled, so the chain
                        // is ignored.
                        if (fileRequest == null) {
                            return;
                        }
                        String[] mi = data.getString("mi").split("\\|");
                        // Depth is the number of hops in the chain. For "a1|b2|c3" it is 3.
                        fileRequest.setDepth(mi.length);

                        // If my uuid is in mi (and not last), the request loops back to me
                        int myIndexInMi = indexOfPeerInMesh(peerInfosStorage.getUuid(), mi);
                        // The serving peer appends the requester's prefix last, so in the normal
                        // case this peer's index is the last one. Any earlier position means the
                        // segment would come back through this peer. For example, with prefix "b2"
                        // and chain "a1|b2|c3", the index is 1 and not 2, so a loop is reported.
                        if (myIndexInMi != mi.length - 1 && myIndexInMi > -1) {
                            // The request is cancelled with reason "loop" and a fileRequestStop is
                            // sent to the serving peer. sendMessage's fileRequestStop branch also
                            // emits cancelledByLocalPeer and removes the client request when it
                            // finds it.
                            this.factory.getEvents().getEventsP2PLoader().emit("fileRequestStatus", "cancelled", "client", "loop", 0, 0, peerID, data.getString("ri"), new Date(), 0L, 0L, 0);
                            JSONObject message = new JSONObject();
                            message.put("type", "fileRequestStop");
                            message.put("requestID", data.getString("ri"));
                            sendMessage(peerID, message, null);
                            fileRequestStorage.removeRequest("client", peerID, data.getString("ri"));
                            MyLogger.infos(C.MESSAGES_P2P, "Loop detected (from " + peerID + " to me " + peerInfosStorage.getUuid() + " mesh " + data.getString("mi") + " segment " + fileRequest.getSegmentNumber() + " " + fileRequest.getMediaType());
                        } else {
                            fileRequest.setMeshID(data.getString("mi"));
                            // Passing the chain on to each peer asking us for the same segment.
                            ArrayList<WebRTCDraribexRequest> requests = fileRequestStorage.getRequestsForSegment("server", fileRequest.getVideoID(), fileRequest.getSegmentNumber(), fileRequest.getMediaType());
                            for (int i = 0; i < requests.size(); i++) {
                                JSONObject message = new JSONObject();
                                message.put("type", "mi");
                                message.put("ri", requests.get(i).getRequestID());
                                message.put("mi", fileRequest.getMeshID() + "|" + requests.get(i).getPeerID().split("-")[0]);
                                sendMessage(requests.get(i).getPeerID(), message, null);
                            }

                            MyLogger.debug(C.MESSAGES_P2P, "Mesh ID client received:" + fileRequest.getMeshID() + " " + fileRequest.getMediaType() + " " + fileRequest.getSegmentNumber());
                        }
                    } catch (Exception e) {
                        MyLogger.error(C.MESSAGES_P2P, "Error while processing mesh index message : " + e.getMessage());
                        e.printStackTrace();
                    }
                    return;
                }
                // p2pOrg reports where the requested segment lies relative to this peer's video
                // position. With position 10: a request for 12 gives pos 0, 10 gives pos 1, 7
                // (below 8) gives pos 2, and 9 gives pos 3. st and ste are filled only when the
                // request is behind.
                if (data.getString("type").equals("p2pOrg")) {
                    HashMap<String, Object> message = new HashMap<String, Object>();
                    message.put("type", "p2pOrgRes");
                    message.put("requestID", data.getString("requestID"));
                    message.put("pos", -1);
                    message.put("st", -1);
                    message.put("ste", -1);
                    message.put("buf", -1);
                    // r carries this peer's available resources from AbonnementService.
                    message.put("r", abonnementService.getAvailableResources());

                    if (data.getDouble("segmentNumber") > peerInfosStorage.getSegmentNumber()) {
                        message.put("pos", 0);
                    }
                    if (data.getDouble("segmentNumber") == peerInfosStorage.getSegmentNumber()) {
                        message.put("pos", 1);
                    }
                    if (data.getDouble("segmentNumber") < peerInfosStorage.getSegmentNumber()) {
                        if (data.getDouble("segmentNumber") < peerInfosStorage.getSegmentNumber() - 2) {
                            message.put("pos", 2);
                        } else {
                            message.put("pos", 3);
                        }
                        // ste is the value mediaStorage.getFirstAfter returns for the requested
                        // segment, and st is that value minus the requested segment number. For
                        // example, a request for 7 with getFirstAfter returning 9 gives st 2 and
                        // ste 9.
                        message.put("st", mediaStorage.getFirstAfter(toMediaType(data.getString("mediaType")), data.getString("videoID"), data.getDouble("segmentNumber")) - data.getDouble("segmentNumber"));
                        message.put("ste", mediaStorage.getFirstAfter(toMediaType(data.getString("mediaType")), data.getString("videoID"), data.getDouble("segmentNumber")));
                    }
                    // buf is overwritten with the current buffer level whichever position code was
                    // chosen.
                    message.put("buf", this.factory.factoryDraribex().getBufferService().getCurrentBuffer());
                    sendMessage(peerID, new JSONObject(message), null);
                    return;
                }
                if (data.getString("type").equals("ping")) {
                    // pong carries no requestID, so it is not matched against the callbacks map.
                    HashMap<String, Object> message = new HashMap<String, Object>();
                    message.put("type", "pong");
                    sendMessage(peerID, new JSONObject(message), null);
                    return;
                }
                // The fileAvailabilityResponse fields mean: sr is the segment state (1 for bytes
                // held, 2 for an entry without bytes or a reuse claim, 0 otherwise), qa is a
                // suggested quality, pos is a position code, and buf and r are buffer and
                // resources. The defaults below are what the peer receives if nothing overrides
                // them.
                if (data.getString("type").equals("fileAvailability")) {
                    MyLogger.trace(C.MESSAGES_P2P, "Sending fileAvailability message to peer " + peerID);
                    GeneralSettings generalSettings = this.factory.factoryDraribex().getGeneralSettings();
                    HashMap<String, Object> message = new HashMap<String, Object>();
                    message.put("type", "fileAvailabilityResponse");
                    message.put("requestID", data.getString("requestID"));
                    message.put("sr", 0);
                    message.put("qa", -1);
                    message.put("pos", -1);
                    message.put("st", -1);
                    message.put("ste", -1);
                    message.put("buf", 0);
                    message.put("r", abonnementService.getAvailableResources());

                    // When this peer must not send, it answers pos 0 with buf and r zeroed, and sr
                    // stays 0.
                    if (!generalSettings.shouldSend(this.factory.factoryDraribex())) {
                        message.put("pos", 0);
                        message.put("buf", 0);
                        message.put("r", 0);
                    } else {
                        try {
                            StorageCustomDecision storageCustomDecision = this.factory.factoryDraribex().getCustomDecision();
                            // These casts unbox stored Objects, so a missing or non-Double value
                            // throws. The Throwable handler below then answers with pos, buf and r
                            // zeroed.
                            double segmentNumber1 = (double) storageCustomDecision.getData("segmentNumber1" + data.getString("mediaType"));
                            double segmentNumber2 = (double) storageCustomDecision.getData("segmentNumber2" + data.getString("mediaType"));
                            String lastPeer = (String) storageCustomDecision.getData("lastSelectedPeer" + data.getString("mediaType"));

                            if (data.getString("mediaType").equals("video")) {
                                if (data.getDouble("segmentNumber") > peerInfosStorage.getSegmentNumber()) {
                                    message.put("pos", 0);
                                }
                                if (data.getDouble("segmentNumber") == peerInfosStorage.getSegmentNumber()) {
                                    message.put("pos", 1);
                                }
                                // In this branch, with position 10, a request for 7 (more than two
                                // behind) gives pos 3 and a request for 9 gives pos 2.
                                if (data.getDouble("segmentNumber") < peerInfosStorage.getSegmentNumber()) {
                                    if (data.getDouble("segmentNumber") < peerInfosStorage.getSegmentNumber() - 2) {
                                        message.put("pos", 3);
                                    } else {
                                        message.put("pos", 2);
                                    }
                                    message.put("st", mediaStorage.getFirstAfter(toMediaType(data.getString("mediaType")), data.getString("videoID"), data.getDouble("segmentNumber")) - data.getDouble("segmentNumber"));
                                    message.put("ste", mediaStorage.getFirstAfter(toMediaType(data.getString("mediaType")), data.getString("videoID"), data.getDouble("segmentNumber")));
                                }
                            } else if (data.getString("mediaType").equals("audio")) {
                                // Audio uses the audio position and the same codes, but never
                                // fills st or ste.
                                if (data.getDouble("segmentNumber") > peerInfosStorage.getAudioSegmentNumber()) {
                                    message.put("pos", 0);
                                }
                                if (data.getDouble("segmentNumber") == peerInfosStorage.getAudioSegmentNumber()) {
                                    message.put("pos", 1);
                                }
                                if (data.getDouble("segmentNumber") < peerInfosStorage.getAudioSegmentNumber()) {
                                    if (data.getDouble("segmentNumber") < peerInfosStorage.getAudioSegmentNumber() - 2) {
                                        message.put("pos", 3);
                                    } else {
                                        message.put("pos", 2);
                                    }
                                }
                            }
                            // Reusing lastPeer data
                            if ((int) message.get("pos") == 0 && data.getDouble("segmentNumber") == segmentNumber2 && !lastPeer.equals(peerID)) {
                                message.put("pos", 1);
                                message.put("sr", 2);
                            } else if ((int) message.get("pos") == 0 && !lastPeer.equals(peerID)
                                    && data.getDouble("segmentNumber") == segmentNumber1 && peerID.compareTo(peerInfosStorage.getUuid()) > 0) {
                                message.put("pos", 1);
                                message.put("sr", 2);
                            }
                            message.put("buf", this.factory.factoryDraribex().getBufferService().getCurrentBuffer());

                            // This lookup decides the final sr for video and audio. A stored entry
                            // with bytes gives sr 1, an entry without bytes gives sr 2, and no
                            // entry gives sr 0 through the branches below.
                            QualityData qualityData = mediaStorage.getData(toMediaType(data.getString("mediaType")), data.getString("videoID"), data.getDouble("segmentNumber"), data.getInt("quality"));
                            if (qualityData != null) {
                                // has segment.
                                if (qualityData.getData() != null) {
                                    message.put("sr", 1);
                                } else {
                                    message.put("sr", 2);
                                }

                            } else if (data.getString("mediaType").equals("video")) {
                                // Checking if reason is quality.
                                String reason = "";
                                if (peerInfosStorage.getSegmentNumber() > data.getDouble("segmentNumber")) {
                                    reason = "after";
                                } else if (peerInfosStorage.getSegmentNumber() < data.getDouble("segmentNumber") - segmentIndexMultiplier * Objects.requireNonNull(generalSettings.getIndexDiff().get(data.getString("mediaType")))) {
                                    reason = "before";
                                } else if (peerInfosStorage.getSegmentNumber() <= data.getDouble("segmentNumber") && peerInfosStorage.getSegmentNumber() >= data.getDouble("segmentNumber") - segmentIndexMultiplier * Objects.requireNonNull(generalSettings.getIndexDiff().get(data.getString("mediaType")))) {
                                    reason = "just before";
                                }

                                // Checking if the requested quality is listed for this segment
                                HashMap<Double, HashMap<Integer, Long>> segments = mediaStorage.getSegmentsList(toMediaType(data.getString("mediaType")), data.getString("videoID"), 0L);
                                // "quality" applies when the segment list has the requested
                                // segment at the requested quality even though the exact lookup
                                // above returned nothing.
                                if (segments != null && data.getString("mediaType").equals("video") && segments.containsKey(data.getDouble("segmentNumber")) && Objects.requireNonNull(segments.get(data.getDouble("segmentNumber"))).containsKey(data.getInt("quality"))) {
                                    reason = "quality";
                                }

                                if (reason.equals("quality")) {
                                    try {
                                        HashMap<Integer, Long> qualityList = Objects.requireNonNull(segments.get(data.getDouble("segmentNumber")));
                                        int qualityToSend = -1;
                                        long bestFilesize = 0;
                                        // Taking the quality with the biggest file size
                                        for (Map.Entry<Integer, Long> quality : qualityList.entrySet()) {
                                            if (quality.getValue() > bestFilesize ) {
                                                qualityToSend = quality.getKey();
                                                bestFilesize = quality.getValue();
                                            }
                                        }
                                        // Quality 0 is never advertised. A result of -1 is written
                                        // as well, which equals the default qa.
                                        if(qualityToSend != 0) {
                                            message.put("qa", qualityToSend);
                                        }
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                        MyLogger.error(C.MESSAGES_P2P, "Error treating fileAvailability if reason is quality : " + e.getMessage());
                                    }
                                    // Only qa differs between the two branches; sr ends at 0
                                    // either way.
                                    message.put("sr", 0);
                                } else {
                                    message.put("sr", 0);
                                }
                            } else if (data.getString("mediaType").equals("audio")) {
                                message.put("sr", 0);
                            }
                        }catch (Throwable e) {
                            MyLogger.error(C.MESSAGES_P2P, "Thread "+ Thread.currentThread().getName() + " Error while checking file availability : " + e.getMessage() + " " + e.getStackTrace().toString());
                            message.put("pos", 0);
                            message.put("buf", 0);
                            message.put("r", 0);
                        }
                    }
                    MyLogger.debug(C.MESSAGES_P2P, "File availability received from " + peerID + " for " + data.getString("mediaType") + " segment " + data.getDouble("segmentNumber") + " " + message);

                    // Sending response no matter what status.
                    sendMessage(peerID, new JSONObject(message), null);
                    return;
                }
                // Replies to requests this peer sent. The callback stored under the requestID runs
                // and is then removed, so it fires at most once. A reply whose requestID has no
                // entry is dropped, and if the callback throws, the outer handler catches it
                // before the removal.
                if (Arrays.asList("fileAvailabilityResponse", "p2pOrgRes", "aboResponse", "cancelAboRes").contains(data.getString("type"))) {
                    // If it is response from callback, treat it there
                    if (this.callbacks.containsKey(data.getString("requestID"))) {
                        String callbackId = data.getString("requestID");
                        Callback function = this.callbacks.get(callbackId);
                        Assertions.checkNotNull(function);
                        function.callback(callbackId, peerID, data);
                        this.callbacks.remove(data.getString("requestID"));

                    }
                    return;
                }
                if (data.getString("type").equals("fileRequest")) {
                    MyLogger.debug(C.MESSAGES_P2P, "File request received from " + peerID + " for " + data.getString("mediaType") + " segment " + data.getDouble("segmentNumber"));

                    // Updating request if we already receive a file request
                    WebRTCDraribexRequest fileRequest = fileRequestStorage.getCurrentRequestForPeer("server", peerID, data.getString("mediaType"));
                    SendVideoData sendVideoData = this.factory.getSendVideoData();
                    GeneralSettings generalSettings = this.factory.factoryDraribex().getGeneralSettings();
                    // If we've got another request, removing and process next one.
                    if (fileRequest != null) {
                        fileRequestStorage.removeRequest("server", peerID, fileRequest.getRequestID());
                    }

                    // If not sending data at all, sending fileRequestResponse with invalid cause 0
                    if (!generalSettings.shouldSend(this.factory.factoryDraribex())) {
                        HashMap<String, Object> response = new HashMap<String, Object>();
                        response.put("type", "fileRequestResponse");
                        response.put("requestID", data.getString("requestID"));
                        response.put("valid", false);
                        response.put("reason", 0);
                        response.put("after", 0);
                        response.put("before", 0);
                        sendMessage(peerID, new JSONObject(response), null);

                        // Stopping here.
                        return;
                    }

                    // If this peer is itself fetching the same segment and already has a chain,
                    // the requester's prefix is appended to it; otherwise a new two-entry chain
                    // starts with this peer. For example, chain "1111aaaa|ab12cd34" plus requester
                    // "ef567890-..." gives "1111aaaa|ab12cd34|ef567890".
                    ArrayList<WebRTCDraribexRequest> clientRequests = fileRequestStorage.getRequestsForSegment("client", data.getString("videoID"), data.getDouble("segmentNumber"), data.getString("mediaType"));
                    String meshIndex;
                    if (clientRequests.size() > 0 && !TextUtils.isEmpty(clientRequests.get(0).getMeshID())) {
                        meshIndex = clientRequests.get(0).getMeshID() + "|" + peerID.split("-")[0];
                    } else {
                        meshIndex = peerInfosStorage.getUuid().split("-")[0] + "|" + peerID.split("-")[0];
                    }
                    // Sending the mesh ID to the requesting peer.
                    MyLogger.trace(C.MESSAGES_P2P, "MESH ID server : " + meshIndex);
                    HashMap<String, Object> message = new HashMap<String, Object>();
                    message.put("type", "mi");
                    message.put("ri", data.getString("requestID"));
                    message.put("mi", meshIndex);
                    // The chain goes out before the request is handled, so the requester can check
                    // it for a loop. The server request is registered afterwards, and only from
                    // then on do chain updates arriving from upstream get relayed to it.
                    sendMessage(peerID, new JSONObject(message), null);

                    // Registers the request under the "server" role with zero bytes sent; the
                    // branches below decide whether it is served, deferred or refused.
                    WebRTCDraribexRequest webRTCDraribexRequest = fileRequestStorage.initRequest("server", peerID, data.getString("requestID"), data);
                    webRTCDraribexRequest.setMeshID(meshIndex);
                    webRTCDraribexRequest.setBytesSent(0L);
                    QualityData segmentData = mediaStorage.getData(toMediaType(webRTCDraribexRequest.getMediaType()), webRTCDraribexRequest.getVideoID(), webRTCDraribexRequest.getSegmentNumber(), webRTCDraribexRequest.getQuality());
                    if (segmentData != null) {
                        // If exist on our side and on client side but storage url is not same as segment XHR file , return invalid
                        if (!webRTCDraribexRequest.getStorageUrl().equals("") && !segmentData.getStorageUrl().equals(webRTCDraribexRequest.getStorageUrl())) {
                            HashMap<String, Object> response = new HashMap<String, Object>();
                            response.put("type", "fileRequestResponse");
                            response.put("requestID", data.getString("requestID"));
                            response.put("valid", false);
                            response.put("reason",indexOfReason("quality"));
                            response.put("after", mediaStorage.getFirstAfter(toMediaType(data.getString("mediaType")), webRTCDraribexRequest.getVideoID(), data.getDouble("segmentNumber")));
                            response.put("before", peerInfosStorage.getSegmentNumber());
                            sendMessage(peerID, new JSONObject(response), null);
                        } else {
                            // File appear to be ready, and urls are same (or I do not check urls), sending Draribex Data.
                            if (segmentData.getData() != null) {
                                webRTCDraribexRequest.setDataReady(true);
                                sendVideoData.sendData(peerID, data, segmentData);
                            } else {
                                MyLogger.debug(C.MESSAGES_P2P, "REASON SERVER : Downloading " + data.getString("segmentNumber"));
                                webRTCDraribexRequest.setJustBefore(true);
                                sendVideoData.createSubscription(peerID, data);
                            }

                        }
                    } else {
                        // Nothing is stored for this exact quality, so the reason comes from the
                        // gap between this peer's position for the media type and the requested
                        // segment, scaled by indexDiff and segmentIndexMultiplier. If no condition
                        // matches, the reason stays "" and indexOfReason turns it into -1.
                        String reason = "";
                        if (data.getString("mediaType").equals("video")) {
                            if (peerInfosStorage.getSegmentNumber() > data.getDouble("segmentNumber")) {
                                reason = "after";
                            } else if (peerInfosStorage.getSegmentNumber() < data.getDouble("segmentNumber") - segmentIndexMultiplier * Objects.requireNonNull(generalSettings.getIndexDiff().get(data.getString("mediaType")))) {
                                reason = "before";
                            } else if (peerInfosStorage.getSegmentNumber() <= data.getDouble("segmentNumber") && peerInfosStorage.getSegmentNumber() >= data.getDouble("segmentNumber") - segmentIndexMultiplier * Objects.requireNonNull(generalSettings.getIndexDiff().get(data.getString("mediaType")))) {
                                reason = "just before";
                            }
                        } else if (data.getString("mediaType").equals("audio")) {
                            if (peerInfosStorage.getAudioSegmentNumber() > data.getDouble("segmentNumber")) {
                                reason = "after";
                            } else if (peerInfosStorage.getAudioSegmentNumber() < data.getDouble("segmentNumber") - segmentIndexMultiplier * Objects.requireNonNull(generalSettings.getIndexDiff().get(data.getString("mediaType")))) {
                                reason = "before";
                            } else if (peerInfosStorage.getAudioSegmentNumber() <= data.getDouble("segmentNumber") && peerInfosStorage.getAudioSegmentNumber() >= data.getDouble("segmentNumber") - segmentIndexMultiplier * Objects.requireNonNull(generalSettings.getIndexDiff().get(data.getString("mediaType")))) {
                                reason = "just before";
                            }
                        }
                        // Checking if requested has quality differente than my own stock and if reason is video/audio (because audio do not have quality)
                        HashMap<Double, HashMap<Integer, Long>> segments = mediaStorage.getSegmentsList(toMediaType(data.getString("mediaType")), webRTCDraribexRequest.getVideoID(), 0L);
                        // The segment is listed, but not at the requested quality, so the refusal
                        // reason becomes "quality".
                        if (segments != null && ((webRTCDraribexRequest.getMediaType().equals("video") && segments.containsKey(data.getDouble("segmentNumber")) && !Objects.requireNonNull(segments.get(data.getDouble("segmentNumber"))).containsKey(data.getInt("quality"))) || (webRTCDraribexRequest.getMediaType().equals("audio") && segments.containsKey(data.getDouble("segmentNumber")) && !Objects.requireNonNull(segments.get(data.getDouble("segmentNumber"))).containsKey(data.getInt("quality"))))) {
                            reason = "quality";
                        }
                        webRTCDraribexRequest.setReason(reason);
                        double index = data.getString("mediaType").equals("video") ? peerInfosStorage.getSegmentNumber() : peerInfosStorage.getAudioSegmentNumber();
                        MyLogger.debug(C.MESSAGES_P2P, "REASON SERVER : " + reason + " " + data.getString("mediaType") + " " + data.getDouble("segmentNumber") + " " + index + " " + data.getDouble("segmentNumber") + " " + generalSettings.getIndexDiff().get(data.getString("mediaType")));

                        // Only "just before" keeps the request alive through a subscription. Every
                        // other reason removes the server request and refuses with its code, for
                        // example "after" as 1 and "before" as 0.
                        if (reason.equals("just before")) {
                            // If data is in a segment that will be played soon. set the subscription to true to send data later.
                            sendVideoData.createSubscription(peerID, data);
                        } else {
                            // If reason is different that just before, you do not want to download it, sending invalid
                            fileRequestStorage.removeRequest("server", peerID, data.getString("requestID"));
                            HashMap<String, Object> response = new HashMap<String, Object>();
                            response.put("type", "fileRequestResponse");
                            response.put("requestID", data.getString("requestID"));
                            response.put("valid", false);
                            response.put("reason", indexOfReason(reason));
                            response.put("after", mediaStorage.getFirstAfter(toMediaType(data.getString("mediaType")), webRTCDraribexRequest.getVideoID(), data.getDouble("segmentNumber")));
                            response.put("before", peerInfosStorage.getSegmentNumber());
                            sendMessage(peerID, new JSONObject(response), null);
                        }
                    }
                    return;
                }
                if (data.getString("type").equals("aboRequest")) {
                    // A peer whose getIP() is 1 is accepted even with no free resources and may
                    // reserve the amount it asked for, floored at 0. Any other peer reserves 0.
                    if (abonnementService.getAvailableResources() > 0 || peerInfos.getIP() == 1) {
                        int resource = 0;
                        if (peerInfos.getIP() == 1) {
                            resource = Math.max(0, data.getInt("resource"));
                        }
                        abonnementService.reserveRessources(peerID, resource);

                        HashMap<String, Object> mapMessage = new HashMap<String, Object>();
                        mapMessage.put("type", "aboResponse");
                        mapMessage.put("requestID", data.getString("requestID"));
                        mapMessage.put("success", true);

                        JSONObject jsonMessage = new JSONObject(mapMessage);
                        sendMessage(peerID, jsonMessage, null);
                    } else {
                        HashMap<String, Object> mapMessage = new HashMap<String, Object>();
                        mapMessage.put("type", "aboResponse");
                        mapMessage.put("requestID", data.getString("requestID"));
                        mapMessage.put("success", false);

                        JSONObject jsonMessage = new JSONObject(mapMessage);
                        sendMessage(peerID, jsonMessage, null);
                    }
                    return;
                }
                if (data.getString("type").equals("cancelAbo")) {
                    // Drops every abonnement held for the peer, then acknowledges with the same
                    // requestID so the sender's callback can fire.
                    abonnementService.removeAllAbonnements(peerID);

                    HashMap<String, Object> mapMessage = new HashMap<String, Object>();
                    mapMessage.put("type", "cancelAboRes");
                    mapMessage.put("requestID", data.getString("requestID"));

                    JSONObject jsonMessage = new JSONObject(mapMessage);
                    sendMessage(peerID, jsonMessage, null);
                    return;
                }
                // Client side: the serving peer accepted or refused this peer's request.
                if (data.getString("type").equals("fileRequestResponse")) {
                    MyLogger.debug(C.MESSAGES_P2P, "FileRequestResponse received from peer " + peerID + " : " + data);
                    if (data.getBoolean("valid")) {
                        WebRTCDraribexRequest request = fileRequestStorage.getRequest("client", peerID, data.getString("requestID"));
                        if (request != null) {
                            request.setStatus("ongoing");
                            request.setSegmentSize(data.getLong("segmentSize"));
                            // A null size leaves the expected size at -1 until a zero-length chunk
                            // fixes it from the bytes actually received.
                            if (data.isNull("size")) {
                                request.setExpectedSize(-1L);
                            } else {
                                request.setExpectedSize(data.getInt("size"));
                            }
                            request.setNumberOfChunk(data.getInt("numberOfChunks"));
                            // Without byteStart the transfer starts at offset 0.
                            if (data.has("byteStart")) {
                                request.setByteStart(data.getInt("byteStart"));
                            } else {
                                request.setByteStart(0L);
                            }
                            this.factory.getEvents().getEventsP2PLoader().emit("fileRequestStatus", "", data.getString("requestID"), request.getBytesReceived(), request.getExpectedSize(), request.getDepth());
                        }
                    } else {
                        WebRTCDraribexRequest request = fileRequestStorage.getRequest("client", peerID, data.getString("requestID"));
                        if (request == null) {
                            return;
                        }
                        int reasonIndex = data.getInt("reason");
                        // The code is decoded through the reasons table. For example, 4 reads as
                        // "quality", and -1 or 9 reads as "invalid". after and before default to 0
                        // when absent.
                        String reason = (reasonIndex >= 0 && reasonIndex < this.reasons.length) ? this.reasons[reasonIndex] : "invalid";
                        MyLogger.debug(C.MESSAGES_P2P, "File request status unvalid while treating FileRequestResponse. Reason :  " + reason + " for " + request.getMediaType() + " segment " + request.getSegmentNumber());
                        this.factory.getEvents().getEventsP2PLoader().emit("fileRequestStatus", "cancelled", "client", reason, data.optInt("after", 0), data.optInt("before", 0), peerID, data.optString("requestID", "default"), new Date(), request.getBytesReceived(), request.getExpectedSize(), -1);
                        fileRequestStorage.removeRequest("client", peerID, data.getString("requestID"));
                    }
                    return;
                }
                // Server side: the requester reports it has the whole segment, so the subscription
                // and server request are dropped and the upload is recorded.
                if (data.getString("type").equals("fileRequestEnd")) {
                    // Sending the event of FileRequestEnd
                    WebRTCDraribexRequest draribexRequest = fileRequestStorage.getRequest("server", peerID, data.getString("requestID"));
                    if (draribexRequest != null) {
                        Date endTime = new Date();
                        this.factory.getEvents().getEventsP2PLoader().emit("fileRequestStatus", "stopped", "ended", "server", peerID, data.optString("requestID", "default"), draribexRequest.getStartDate(), new Date(), draribexRequest.getBytesSent());
                        this.factory.getSendVideoData().removeSubscription(peerID, data.getString("requestID"));
                        long bitsSent = draribexRequest.getBytesSent() * 8L;
                        // Speed in bits per second, rounded down. For example, 1,000,000 bytes
                        // over 2000 ms gives 8,000,000 / 2.0 = 4,000,000.
                        double downloadingSpeed = Math.floor(bitsSent / ((endTime.getTime() - draribexRequest.getStartDate().getTime()) / 1000.0));
                        peerInfosStorage.addLastUpload(peerID, (long) downloadingSpeed, draribexRequest.getStartDate(), endTime);
                        fileRequestStorage.removeRequest("server", peerID, data.getString("requestID"));
                    }
                    return;
                }
                // Server side: the requester cancelled. The request is torn down only when it is
                // still registered.
                if (data.getString("type").equals("fileRequestStop")) {
                    OtherPeerInfosStorage otherPeer = this.peerListStorage.getPeerFromList(peerID);
                    WebRTCDraribexRequest request = fileRequestStorage.getRequest("server", peerID, data.getString("requestID"));
                    Date endTime = new Date();
                    if(request != null) {
                        this.factory.getEvents().getEventsP2PLoader().emit("fileRequestStatus", "stopped", "cancelledByRemotePeer", "server", peerID, data.getString("requestID"), request.getStartDate(), endTime, request.getBytesSent());
                        this.factory.getSendVideoData().removeSubscription(peerID, data.getString("requestID"));

                        try {
                            // If there is a message queue, we remove all data type to avoid propagation.
                            if (otherPeer.getConnection() != null && otherPeer.getConnection().getMessageQueue() != null) {
                                // Removes every queued "data" entry for this peer, not just those
                                // of this request. A missing peer throws here and is caught
                                // locally, so the teardown below still runs.
                                otherPeer.getConnection().getMessageQueue().removeDataFromQueue("data");
                            }
                        }catch (Exception e){
                            MyLogger.error(C.MESSAGES_P2P, "Error removing data from queue for peer " + peerID + ": " + e.getMessage());
                            e.printStackTrace();
                        }


                        long bitsSent = request.getBytesSent() * 8L;
                        double downloadingSpeed = Math.floor(bitsSent / ((endTime.getTime() - request.getStartDate().getTime()) / 1000.0));
                        peerInfosStorage.addLastUpload(peerID, (long) downloadingSpeed, request.getStartDate(), endTime);

                        fileRequestStorage.removeRequest("server", peerID, data.getString("requestID"));
                        MyLogger.debug(C.MESSAGES_P2P, "FileRequestStop received from peer " + peerID + " : stop sending " + request.getMediaType() + " segment " + request.getSegmentNumber());
                    }
                    return;
                }
                if (data.getString("type").equals("notifyFirst")) {
                    // Acts only when AbonnementService reports no peer to select; in that case the
                    // sender's abonnement is revoked and all scores are reset.
                    if (abonnementService.isNoPeerToSelect()) {
                        abonnementService.revokeAbonnement(peerID);
                        this.factory.getScoreService().resetScores();
                    }
                    return;
                }
                MyLogger.warning(C.MESSAGES_P2P, "Unknow message received : " + data);
            } else {
                // Binary chunk layout: bytes 0..15 hold the request UUID, 16..23 the big-endian
                // byte offset, and 24 onward the payload. A 1024-byte buffer therefore carries
                // 1000 payload bytes.
                String header = extractHeader(buf);
                MyLogger.trace(C.CHUNK, "Chunk header : " + header);

                // Chunks are matched only against client requests. A chunk for a request already
                // removed falls through to the trace below.
                WebRTCDraribexRequest request = fileRequestStorage.getRequest("client", peerID, header);
                if (request != null) {
                    if (header.equals(request.getRequestID())) {
                        long byteStart = parseByteStart(buf);
                        MyLogger.trace(C.CHUNK, "Byte start : " +  byteStart);

                        // The request keeps one chunk in the waiting state; this chunk is filled
                        // now, and a fresh one is created below if the segment is not complete.
                        WebRTCDraribexChunk waitingChunk = request.getWaitingChunk();
                        MyLogger.trace(C.CHUNK, "Begin saving chunk : " + waitingChunk.getIndex());

                        // 24 because bytes before are reserved for requestID and byte start
                        waitingChunk.setData(Arrays.copyOfRange(buf, 24, buf.length));
                        waitingChunk.setEndDate(new Date());

                        waitingChunk.setStatus("received");
                        waitingChunk.setSize(waitingChunk.getData().length);
                        waitingChunk.setByteStart(byteStart);

                        // Counts payload bytes only, never the 24 header bytes.
                        request.setBytesReceived(request.getBytesReceived() + waitingChunk.getSize());

                        request.setNextChunk(request.getNextChunk() + 1L);
                        // A non-empty payload is passed on as partial data. An empty payload marks
                        // the end of a transfer whose size was unknown: the bytes received so far
                        // become both segment and expected size, that size is posted to
                        // MediaStorage, and the empty chunk is dropped. For example, an expected
                        // size of -1 with 300000 bytes received becomes 300000.
                        if (waitingChunk.getData().length != 0) {
                            this.factory.getEvents().getEventsP2PLoader().emit("fileReceivedPartial", request.getRequestID(), byteStart, waitingChunk.getData());
                        } else {
                            // we set segementSize and expectedSize because not known yet.
                            request.setSegmentSize(request.getBytesReceived());
                            request.setExpectedSize(request.getBytesReceived());
                            mediaStorage.postPartialDataSize(Util.parseMediaType(request.getMediaType()), request.getVideoID(), request.getSegmentNumber(), request.getQuality(), request.getSegmentSize(), request.getStorageUrl());
                            request.getChunks().remove(waitingChunk);
                        }

                        MyLogger.trace(C.CHUNK, "Bytes received : " + request.getBytesReceived() + " on " + request.getExpectedSize() + " allChunkRecieved : " + request.isAllChunkRecieved());
                        // Completion needs both the byte count to match the expected size and
                        // isAllChunkRecieved to be true. The assembled data is then emitted,
                        // fileRequestEnd is sent so the server can close its side, and the client
                        // request is removed.
                        if (request.getBytesReceived() == request.getExpectedSize() && request.isAllChunkRecieved()) {
                            byte[] data = request.getCompleteData();
                            this.factory.getEvents().getEventsP2PLoader().emit("fileReceived", request.getRequestID(), new Date(), data, request.getDepth());

                            HashMap<String, Object> mapMessage = new HashMap<>();
                            mapMessage.put("type", "fileRequestEnd");
                            mapMessage.put("requestID", request.getRequestID());
                            JSONObject jsonMessage = new JSONObject(mapMessage);
                            sendMessage(peerID, jsonMessage, null);
                            fileRequestStorage.removeRequest("client", peerID, request.getRequestID());
                        } else {
                            // The next waiting chunk takes the incremented nextChunk as its index.
                            WebRTCDraribexChunk newWaitingChunk = new WebRTCDraribexChunk((int) request.getNextChunk());
                            request.getChunks().add(newWaitingChunk);
                            newWaitingChunk.setStartDate(new Date());
                            newWaitingChunk.setStatus("waiting");
                            this.factory.getEvents().getEventsP2PLoader().emit("fileRequestStatus", "", request.getRequestID(), request.getBytesReceived(), request.getExpectedSize(), request.getDepth());
                        }
                        MyLogger.trace(C.CHUNK, "Ending saving chunk : " + waitingChunk.getIndex());
                    } else {
                        MyLogger.warning(C.CHUNK, "Wrong data chunk received and ignored");
                    }
                    return;
                }
                MyLogger.trace(C.CHUNK, "Chunk received from a cancelled request");
            }
        } catch (Exception e) {
            MyLogger.error(C.CHUNK, "Error handling message from " + peerID + " : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Function to send all message to all peers connected to client.
     *
     * @param message JSONObject message to send to all peers.
     * @param callback Callback to trigger once response got fetched.
     *
     * @return ArrayList<WebRTCSendReturnValue> WebRTCSendReturnValue - send status.
     */
    public ArrayList<WebRTCSendReturnValue> sendAll(JSONObject message, Callback callback) {
        ArrayList<String> keys = this.peerListStorage.getListKeys();
        ArrayList<WebRTCSendReturnValue> results = new ArrayList<WebRTCSendReturnValue>();
        for (String peerID : keys) {
            results.add(sendMessage(peerID, message, callback));
        }
        return results;
    }

    /**
     * Function to send message through WebRTC.
     *
     * @param peerID peerID to send the message to.
     * @param message message to be sent to the above peerID.
     * @param callback Callback to trigger once response got fetched.
     *
     * @return WebRTCSendReturnValue WebRTCSendReturnValue - send status.
     */
    public WebRTCSendReturnValue sendMessage(String peerID, JSONObject message, Callback callback) {
        OtherPeerInfosStorage otherPeer = this.peerListStorage.getPeerFromList(peerID);
        FileRequestStorage fileRequestStorage = this.factory.getFileRequestStorage();
        GeneralSettings generalSettings = this.factory.factoryDraribex().getGeneralSettings();

        String uuid = UUID.randomUUID().toString();
        WebRTCSendReturnValue sendReturnValue = null;

        if (otherPeer != null) {
            try {
                if (message.getString("type").equals("fileRequest")) {

                    WebRTCDraribexRequest currentRequest = fileRequestStorage.getCurrentRequestForPeer("client", peerID, message.getString("mediaType"));
                    if (currentRequest != null) {
                        MyLogger.trace(C.MESSAGES_P2P, "Did not sent FileRequeststatus, a request already exists " + currentRequest.getRequestID());
                        return new WebRTCSendReturnValue(peerID, false, "Request already exists", currentRequest, currentRequest.getRequestID());
                    }
                    sendReturnValue = new WebRTCSendReturnValue(peerID, true, "", uuid);
                    // The client request is registered under the new UUID before the message is
                    // sent, so a reply or chunk can find it by requestID.
                    WebRTCDraribexRequest fileRequest = fileRequestStorage.initRequest("client", peerID, uuid, message);
                    message.put("requestID", uuid);
                    // With URL checking turned off, the storageUrl field is not sent to the peer.
                    if (!generalSettings.getCheckUrls()) {
                        message.remove("storageUrl");
                    }


                    MyLogger.debug(C.MESSAGES_P2P, "Sending file request for " + fileRequest.getMediaType() + "  segment " + fileRequest.getSegmentNumber());
                    this.factory.getEvents().getEventsP2PLoader().emit("fileRequestStatus", "", message.getString("requestID"), fileRequest.getBytesReceived(), fileRequest.getExpectedSize(), fileRequest.getDepth());
                    MyLogger.trace(C.MESSAGES_P2P, "FileRequeststatus succesfully sent in filerequest");
                } else if (Arrays.asList("aboRequest", "cancelAbo", "p2pOrg").contains(message.getString("type"))) {
                    sendReturnValue = new WebRTCSendReturnValue(peerID, true, "", uuid);
                    message.put("requestID", uuid);
                    // The callback is stored under the UUID that the peer echoes back as requestID
                    // in its response.
                    this.callbacks.put(uuid, callback);
                } else if (message.getString("type").equals("fileAvailability")) {
                    sendReturnValue = new WebRTCSendReturnValue(peerID, true, "", uuid);
                    this.callbacks.put(uuid, callback);
                    // The request carries this peer's own available resources as r.
                    message.put("r", this.factory.getAbonnementService().getAvailableResources());
                    message.put("requestID", uuid);
                } else if (message.getString("type").equals("fileRequestStop")) {
                    // Check if the request to stop still exists.
                    WebRTCDraribexRequest request = fileRequestStorage.getRequest("client", peerID, message.getString("requestID"));
                    if (request != null) {
                        this.factory.getEvents().getEventsP2PLoader().emit("fileRequestStatus", "cancelledByLocalPeer", message.getString("requestID"), request.getBytesReceived(), request.getExpectedSize(), request.getDepth());
                        MyLogger.debug(C.MESSAGES_P2P, "FileRequestStop sent for request " + uuid + " : request stopped");
                        fileRequestStorage.removeRequest("client", peerID, message.getString("requestID"));
                    } else {
                        return new WebRTCSendReturnValue(peerID, false, "Request does not exist", message.getString("requestID"));
                    }
                }

                // A fileRequestResponse is enqueued on the calling thread, with no open-state
                // check and no timeout.
                if (message.getString("type").equals("fileRequestResponse")) {
                    otherPeer.getConnection().getMessageQueue().send(message, "control", 1);
                } else {
                    //Sending message with a timeout to avoid blocking send
                    ExecutorService executor = Executors.newCachedThreadPool();
                    Future<Boolean> future = executor.submit(() -> {
                        Thread.currentThread().setName("Send Message Thread");
                        if (!this.isWebRTCConnectionOpened(otherPeer)) {
                            this.callbacks.remove(uuid);
                        } else {
                            otherPeer.getConnection().getMessageQueue().send(message, "control", 1);
                        }
                        return true;
                    });
                    try {
                        future.get(1000, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException e) {
                        MyLogger.debug(C.MESSAGES_P2P, "WebRTC message taking to long to be send");
                        // On timeout only a fileRequest changes its result, to false with the
                        // exception message; other types keep their success value.
                        if (message.getString("type").equals("fileRequest")) {
                            MyLogger.debug(C.MESSAGES_P2P, "FileRequest not send, forcing HTTP Request");
                            sendReturnValue = new WebRTCSendReturnValue(peerID, false, e.getMessage(), uuid);
                        }

                    } catch (InterruptedException | ExecutionException e) {
                    } finally {
                        // Interrupts the task if it is still running. Each call creates and shuts
                        // down its own executor, so no threads outlive the call.
                        future.cancel(true);
                    }
                    //Close the executor, this should be done before executor leave scope
                    executor.shutdownNow();
                }
            } catch (Exception e) {
                MyLogger.error(C.MESSAGES_P2P, "Error sending message in WebRTC from JSONObject : " + e.getMessage());
                e.printStackTrace();

                // After a failure the callback is removed, so no handler is left waiting for a
                // reply to a message that was not sent.
                sendReturnValue = new WebRTCSendReturnValue(peerID, false, e.getMessage(), uuid);
                this.callbacks.remove(uuid);
            }
        }

        MyLogger.trace(C.MESSAGES_P2P, "Message sent, ready to return value");
        return sendReturnValue;
    }

    /**
     * Reads the byte offset from bytes 16..23 of a chunk.
     */
    public final long parseByteStart(byte[] buffer) {
        return bytesToLong(Arrays.copyOfRange(buffer, 16, 24));
    }

    /**
     * Transform string to MediaType
     *
     * @param mediaType
     * @return MediaType
     */
    public final MediaData.MediaType toMediaType(String mediaType) {
        if (mediaType.trim().equals("audio")) {
            return MediaData.MediaType.AUDIO;
        }
        return MediaData.MediaType.VIDEO;
    }

    /**
     * Compares only the part of the UUID before its first '-'. For example, "ab12cd34-..." is
     * found at index 1 in ["11aa22bb", "ab12cd34"]; -1 means absent.
     */
    public final int indexOfPeerInMesh(String uuid, String[] mesh) {
        String peerID = uuid.split("-")[0];
        for (int i = 0; i < mesh.length; i++) {
            if (mesh[i].equals(peerID)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 for an unknown or empty reason.
     */
    public final int indexOfReason(String reason) {
        for (int i = 0; i < this.reasons.length; i++) {
            if (reason.equals(this.reasons[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Big-endian: each byte shifts the previous value left by 8 bits. For example, 0x01 0x02 gives
     * 258. Eight bytes fill the long, and a set top bit makes the result negative.
     */
    public final long bytesToLong(byte[] bytes) {
        long result = 0;
        for (byte b : bytes) {
            result = (result << 8) + (b & 0xFF);
        }
        return result;
    }

    /**
     * Wraps the text as {"type":"string","message":...} on the control queue. It returns a false
     * value when the connection is not open or sending throws, and null after a successful send or
     * for an unknown peer.
     */
    public WebRTCSendReturnValue sendMessage(String peerID, String message) {
        OtherPeerInfosStorage otherWebRTCPeer = this.peerListStorage.getPeerFromList(peerID);
        FileRequestStorage fileRequestStorage = this.factory.getFileRequestStorage();

        String uuid = UUID.randomUUID().toString();

        if (otherWebRTCPeer != null) {
            JSONObject batch = new JSONObject();
            try {
                batch.put("type", "string");
                batch.put("message", message);
                if (!this.isWebRTCConnectionOpened(otherWebRTCPeer)) {
                    WebRTCSendReturnValue sendReturnValue = new WebRTCSendReturnValue(peerID, false, "Not ready", uuid);
                    this.callbacks.remove(uuid);
                    return sendReturnValue;
                } else {
                    otherWebRTCPeer.getConnection().getMessageQueue().send(batch, "control", 1);
                }
            } catch (Exception e) {
                MyLogger.error(C.MESSAGES_P2P, "Error sending message in WebRTC from JSONObject : " + e.getMessage());
                e.printStackTrace();

                WebRTCSendReturnValue sendReturnValue = new WebRTCSendReturnValue(peerID, false, e.getMessage(), uuid);
                this.callbacks.remove(uuid);
                return sendReturnValue;
            }
        }

        return null;
    }

    /**
     * Raw bytes go on the "data" queue with priority 2, the entries a fileRequestStop purges. A
     * closed connection or failure is only logged or ignored, because the method returns nothing.
     */
    public void sendMessage(String peerID, byte[] bytes) {
        OtherPeerInfosStorage otherWebRTCPeer = this.peerListStorage.getPeerFromList(peerID);
        String uuid = UUID.randomUUID().toString();

        if (otherWebRTCPeer != null) {
            try {
                if (!this.isWebRTCConnectionOpened(otherWebRTCPeer)) {
                    WebRTCSendReturnValue sendReturnValue = new WebRTCSendReturnValue(peerID, false, "Not ready", uuid);
                    this.callbacks.remove(uuid);
                } else {
                    otherWebRTCPeer.getConnection().getMessageQueue().send(bytes, "data", 2);
                }
            } catch (Exception e) {
                MyLogger.error(C.MESSAGES_P2P, "Error sending message in WebRTC from JSONObject : " + e.getMessage());
                e.printStackTrace();
                WebRTCSendReturnValue sendReturnValue = new WebRTCSendReturnValue(peerID, false, e.getMessage(), uuid);
                this.callbacks.remove(uuid);
            }
        }
    }
}
