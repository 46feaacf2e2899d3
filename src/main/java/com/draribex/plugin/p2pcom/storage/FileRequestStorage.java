/*
 * Tracks WebRTCDraribexRequest objects in a three-level map keyed by role, then peer id, then
 * request id. initRequest builds a request from a JSON message and creates the peer bucket on
 * demand. The lookups either search one peer or scan every peer of a role for a matching video,
 * segment number and media type. removeRequest deletes a single request, and reset rebuilds the
 * two role buckets.
 */
package com.draribex.plugin.p2pcom.storage;

import com.draribex.plugin.p2pcom.models.WebRTCDraribexRequest;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.util.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FileRequestStorage {

    public MyLogger logger;
    /**
     * The outer map is seeded with the keys "server" and "client". Every method fetches its role
     * argument through requireNonNull, so a role missing from this map throws
     * NullPointerException.
     */
    HashMap<String, HashMap<String, HashMap<String, WebRTCDraribexRequest>>> fileRequests;
    public FileRequestStorage(P2PFactory factory) {
        logger = factory.myLogger();
        fileRequests = new HashMap<String, HashMap<String, HashMap<String, WebRTCDraribexRequest>>>();
        fileRequests.put("server",new HashMap<String, HashMap<String, WebRTCDraribexRequest>>());
        fileRequests.put("client",new HashMap<String, HashMap<String, WebRTCDraribexRequest>>());
    }

    public HashMap<String, HashMap<String, HashMap<String, WebRTCDraribexRequest>>> getAll() {
        // Returns the live nested map rather than a copy, so a caller's changes alter this
        // storage.
        return fileRequests;
    }

    /**
     * Returns the first of the peer's requests whose media type equals mediaType, or null if there
     * is none. With several matches, which one comes first depends on HashMap iteration order.
     */
    public WebRTCDraribexRequest getCurrentRequestForPeer(String role, String peerId, String mediaType) {
        if (Objects.requireNonNull(fileRequests.get(role)).containsKey(peerId)) {
            for (Map.Entry<String, WebRTCDraribexRequest> item : Objects.requireNonNull(Objects.requireNonNull(fileRequests.get(role)).get(peerId)).entrySet()) {
                if (item.getValue().getMediaType().equals(mediaType)) {
                    return item.getValue();
                }
            }
        }
        return null;
    }

    public ArrayList<WebRTCDraribexRequest> getCurrentRequestsForPeer(String role, String peerId) {

        ArrayList<WebRTCDraribexRequest> res = new ArrayList<WebRTCDraribexRequest>();
        // An unknown peer yields an empty list rather than null.
        if (Objects.requireNonNull(fileRequests.get(role)).containsKey(peerId)) {
            for (Map.Entry<String, WebRTCDraribexRequest> item : Objects.requireNonNull(Objects.requireNonNull(fileRequests.get(role)).get(peerId)).entrySet()) {
                res.add(item.getValue());
            }
        }
        return res;
    }

    public WebRTCDraribexRequest getRequest(String role, String peerId, String requestId) {
        if (Objects.requireNonNull(fileRequests.get(role)).containsKey(peerId)) {
            if (Objects.requireNonNull(Objects.requireNonNull(fileRequests.get(role)).get(peerId)).containsKey(requestId)) {
               return Objects.requireNonNull(Objects.requireNonNull(fileRequests.get(role)).get(peerId)).get(requestId);
            }
        }
        return null;
    }

    /**
     * Scans all peers under the role and keeps each request matching all three fields.
     * segmentNumber is compared with ==, so only an exact numeric match counts.
     */
    public ArrayList<WebRTCDraribexRequest> getRequestsForSegment(String role,String videoId, double segmentNumber, String segmentType) {
        ArrayList<WebRTCDraribexRequest> res = new ArrayList<WebRTCDraribexRequest>();
        for (Map.Entry<String, HashMap<String, WebRTCDraribexRequest>> peerEntry : Objects.requireNonNull(fileRequests.get(role)).entrySet()) {
            for (Map.Entry<String, WebRTCDraribexRequest> requestEntry : Objects.requireNonNull(Objects.requireNonNull(fileRequests.get(role)).get(peerEntry.getKey())).entrySet()) {
                WebRTCDraribexRequest potentialRequest = requestEntry.getValue();
                if (potentialRequest.getVideoID().equals(videoId) && potentialRequest.getSegmentNumber() == segmentNumber && potentialRequest.getMediaType().equals(segmentType))
                {
                    res.add(potentialRequest);
                }
            }
        }
        return res;
    }

    public WebRTCDraribexRequest initRequest(String role,String peerId, String requestId, JSONObject message) {
        if(!Objects.requireNonNull(fileRequests.get(role)).containsKey(peerId)) {
            Objects.requireNonNull(fileRequests.get(role)).put(peerId, new HashMap<String, WebRTCDraribexRequest>());
        }
        try {
            // A request already stored under the same requestId is replaced. If the constructor
            // throws JSONException, the error is logged and nothing is stored, so the lookup below
            // returns null or the earlier request.
            Objects.requireNonNull(Objects.requireNonNull(fileRequests.get(role)).get(peerId)).put(requestId, new WebRTCDraribexRequest(requestId, peerId, message));
        }catch (JSONException e) {
            MyLogger.error(C.STORAGE, "Error parsing message to create WebRTCDraribexRequest");
            e.printStackTrace();
        }
        return Objects.requireNonNull(Objects.requireNonNull(fileRequests.get(role)).get(peerId)).get(requestId);
    }

    public void removeRequest(String role,String peerId, String requestId) {
        // The peer bucket stays in place even when it becomes empty, so containsKey for that peer
        // remains true afterwards.
        if(Objects.requireNonNull(fileRequests.get(role)).containsKey(peerId)) {
            Objects.requireNonNull(Objects.requireNonNull(fileRequests.get(role)).get(peerId)).remove(requestId);
        }
    }

    public void reset() {
        // Both role buckets are re-added after clearing, so later lookups pass requireNonNull.
        fileRequests.clear();
        fileRequests.put("server",new HashMap<String, HashMap<String, WebRTCDraribexRequest>>());
        fileRequests.put("client",new HashMap<String, HashMap<String, WebRTCDraribexRequest>>());
    }
}
