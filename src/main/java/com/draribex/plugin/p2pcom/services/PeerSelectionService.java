/*
 * Finds which peer to request a media segment from. getPeersToAsk first takes an existing
 * subscription (abonnement); otherwise it runs broadCastRequest, which sends a fileAvailability
 * query to every peer and resolves with a peer reporting the segment. Both methods run their work
 * on the shared cached thread pool and return futures that are completed from there or from peer
 * reply callbacks. Pending broadcasts are tracked in currentRequest, which the reply callback
 * updates and removePeerFromRequest prunes when a peer leaves. Replies with position data also
 * refresh the peer list and rescore peers through ScoreService, and video broadcasts may start a
 * subscription through testAbonnement.
 */
package com.draribex.plugin.p2pcom.services;

import com.draribex.plugin.core.models.ResultP2P;
import com.draribex.plugin.core.services.AnalyticsService;
import com.draribex.plugin.core.storage.StorageCustomDecision;
import com.draribex.plugin.p2pcom.message.Callback;
import com.draribex.plugin.p2pcom.message.Message;
import com.draribex.plugin.p2pcom.models.WebRTCSendReturnValue;
import com.draribex.plugin.p2pcom.storage.OtherPeerInfosStorage;
import com.draribex.plugin.p2pcom.storage.PeerListStorage;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.settings.VariableSettings;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.util.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import java9.util.concurrent.CompletableFuture;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerSelectionService {
    public P2PFactory factory;
    /**
     * Shared by broadcast and selection tasks; after release shuts it down, further submit calls
     * are rejected by the executor.
     */
    public ExecutorService executor = Executors.newCachedThreadPool();
    public MyLogger logger;
    /**
     * Reset to 0 at the start of each broadcast in getPeersToAsk.
     */
    public int broadcastCount;
    /**
     * Pending broadcasts. The outer key is the UUID made per broadCastRequest call, and the inner
     * key is the local request ID returned for each successful send. Each BroadcastResponse
     * records whether that peer has answered. The reply callback, the broadcast task and
     * removePeerFromRequest read and change it from different threads.
     */
    ConcurrentHashMap<String, ConcurrentHashMap<String, BroadcastResponse>> currentRequest;


    public PeerSelectionService(P2PFactory factory){
        this.factory = factory;
        this.logger = factory.myLogger();
        broadcastCount = 0;
        currentRequest = new ConcurrentHashMap<>();
    }

    /**
     * Broadcast to all peer in order to get the first to answer or all peer to answer
     * @param videoID Video ID
     * @param mediaType type of media
     * @param segmentNumber segment number
     * @param quality quality of the segment
     * @param timeout not used by this method
     * @param waitAll complete with the first peer that has the segment instead of waiting for all answers
     * @return the ID of a peer that has the segment, else an empty string; the selected peer is stored as peerLastBroadcast
     */
    public CompletableFuture<String> broadCastRequest(String videoID, String mediaType, double segmentNumber, int quality, long timeout, boolean waitAll){
        // Several paths may try to complete this future; only the first completion takes effect,
        // and later complete calls are ignored by CompletableFuture.
        CompletableFuture<String> future = new CompletableFuture<>();
        this.executor.submit(() -> {
            Thread.currentThread().setName("Broadcasting");
            ScoreService scoreService = factory.getScoreService();
            PeerListStorage peerListStorage = factory.getPeerListStorage();
            Message message = factory.getMessageService();
            String requestID = UUID.randomUUID().toString();
            // Registered before sendAll so that the callback's containsKey check on requestID
            // passes when replies arrive.
            this.currentRequest.put(requestID, new ConcurrentHashMap<>());
            HashMap<String, Object> map = new HashMap<>();
            map.put("type","fileAvailability");
            map.put("videoID",videoID);
            map.put("mediaType",mediaType);
            map.put("segmentNumber",segmentNumber);
            map.put("quality",quality);

            // Invoked once per peer reply with the local request ID of that send. A reply counts
            // only while the broadcast is still registered and its local ID has already been added
            // by the loop after sendAll.
            Callback callback = (localRequestID , peerID, response) -> {

                if (localRequestID.equals("") || !this.currentRequest.containsKey(requestID) || !(Objects.requireNonNull(this.currentRequest.get(requestID)).containsKey(localRequestID))){
                    return;
                }
                MyLogger.trace(C.PEER_SELECTION, "Answer receive to broadcast "+ response.toString());
                // This reply is marked before the scan, so allSuccess becomes true when it was the
                // last outstanding peer.
                Objects.requireNonNull(Objects.requireNonNull(this.currentRequest.get(requestID)).get(localRequestID)).success = true;
                OtherPeerInfosStorage peerInformation = peerListStorage.getPeerFromList(peerID);
                boolean allSuccess = true;

                for (Map.Entry<String, BroadcastResponse> entry : Objects.requireNonNull(this.currentRequest.get(requestID)).entrySet()) {
                    if (!entry.getValue().success){
                        allSuccess = false;
                        break;
                    }
                }
                // For a peer whose getIP() is 1, r is overwritten to 20, so it passes the r >= 1
                // check below and is stored with that value.
                if (peerInformation.getIP() == 1){
                    try {
                        response.put("r",20);
                    } catch (JSONException e) {
                        MyLogger.error(C.DECISION,"[DECISION] Error in broadcast : " + e.getMessage());
                        e.printStackTrace();
                        future.completeExceptionally(new RuntimeException("Error while reading JSON no ressource present "+ e.getMessage()));
                    }
                }
                // Only video replies with a pos field update the stored peer data and rescore all
                // peers. A missing st, ste, buf or r fails the future exceptionally, which has no
                // effect if it was already completed.
                if (response.has("pos") && mediaType.equals("video")){
                    try {
                        peerListStorage.updatePeerFromList(peerID,
                                response.getInt("pos"), //pos
                                response.getInt("st"), //st
                                response.getInt("ste"), //ste
                                response.getInt("buf"), //buf
                                response.getInt("r")); //r
                        scoreService.computeScore();
                    } catch (JSONException error) {
                        MyLogger.error(C.DECISION,"Error in broadcast : " + error.getMessage());
                        error.printStackTrace();
                        future.completeExceptionally(new RuntimeException("Error while reading JSON some infos are missing : "+ error.getMessage()));
                    }
                }
                try {
                    // A reply counts as having the segment when sr is 1 or 2 and r is at least 1.
                    // Example with three peers and waitAll true: the first positive reply records
                    // peerLastBroadcast and completes with its ID while two peers are still
                    // pending. With waitAll false, only a positive reply that is also the last
                    // outstanding one completes with a peer ID.
                    if (response.getInt("sr") == 1 || response.getInt("sr") == 2){
                        if (response.getDouble("r") >= 1){
                            if (waitAll || allSuccess){
                                factory.factoryDraribex().getCustomDecision().setData("peerLastBroadcast", peerID);
                            }
                            if (allSuccess){
                                // Removing the request makes later replies to this broadcast
                                // return early in the guard above.
                                this.currentRequest.remove(requestID);
                                if (mediaType.equals("video")){
                                    testAbonnement();
                                }
                            }
                            if (waitAll || allSuccess){
                                future.complete(peerID);
                            }
                            return;
                        }
                    }
                    // A negative answer finishes the broadcast only when it is the last one, and
                    // the result is then an empty string.
                    if (allSuccess){
                        if (mediaType.equals("video")){
                            testAbonnement();
                        }
                        this.currentRequest.remove(requestID);
                        future.complete("");
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached only when sr or r is missing or not numeric.
                future.complete("");
            };
            // Entries are added only for sends reported successful, so failed sends are never
            // waited on.
            ArrayList<WebRTCSendReturnValue> sendResults = message.sendAll(new JSONObject(map), callback);
            for (int i = 0; i < sendResults.size(); i++){
                if (sendResults.get(i).isSuccess()){
                    Objects.requireNonNull(this.currentRequest.get(requestID)).put(sendResults.get(i).getRequestID(), new BroadcastResponse(false, sendResults.get(i)));
                }
            }
            // With no successful send nothing can answer, so the future completes at once with an
            // empty string.
            if (Objects.requireNonNull(this.currentRequest.get(requestID)).size() == 0){
                future.complete("");
            }
        });
        return future;
    }

    /**
     * Force abonnement with peer
     * @param videoID ID the abonnement is created for
     */
    public void forceAbonnement(String videoID) {
        // Does nothing unless subscriptions are enabled and the client has none; the subscription
        // is then created with videoID and 1.0 as the second argument.
        VariableSettings variableSettings = factory.factoryDraribex().getVariableSettings();
        if (variableSettings.useAbonnement){
            AbonnementService abonnementService = factory.getAbonnementService();
            if (abonnementService.getClientAbonnements().isEmpty()){
                abonnementService.createAbonnement(videoID, 1.0);
            }
        }
    }

    /**
     * Get the peer to ask
     * @param videoID Video ID
     * @param mediaType type of media
     * @param segmentNumber segment number
     * @param quality quality of the segment
     * @param timeout timeout of the broadcast
     * @return the result of the peer selection
     */
    public CompletableFuture<ResultP2P> getPeersToAsk(String videoID, String mediaType, double segmentNumber, int quality, long timeout){

        CompletableFuture<ResultP2P> future = new CompletableFuture<>();
        executor.submit(() -> {
            Thread.currentThread().setName("GetPeerToAsk");
            AnalyticsService analyticsService = factory.factoryDraribex().getAnalyticsService();
            AbonnementService abonnementService = factory.getAbonnementService();
            GeneralSettings generalSettings = factory.factoryDraribex().getGeneralSettings();
            VariableSettings variableSettings = factory.factoryDraribex().getVariableSettings();
            StorageCustomDecision storageCustomDecision = factory.factoryDraribex().getCustomDecision();
            ArrayList<OtherPeerInfosStorage> abonnements = abonnementService.getClientAbonnements();
            boolean lowLatency = generalSettings.isLowLatency();
            String lowLatencyMode = generalSettings.getLowLatencyMode();
            // In these low latency modes the future is left uncompleted
            if (lowLatency && lowLatencyMode.equals("push_infos")){
                return;
            }
            if (lowLatency && lowLatencyMode.equals("strict_seeding")){
                return;
            }
            // An existing subscription wins over broadcasting unless no-manifest mode is on; the
            // first subscription's peer is returned with source "abo".
            if (abonnements.size() > 0 && !generalSettings.isNoManifestMode()){
                MyLogger.trace(C.DECISION, "Selected by abo : "+abonnements.get(0).getUuid());
                analyticsService.addHelpMetrics("abo");
                analyticsService.addHelpMetrics("S3O");
                future.complete(new ResultP2P(true, abonnements.get(0).getUuid(), "abo", ""));
                return;
            }
            // May create a subscription from selectAbo before broadcasting. If that throws, the
            // future is completed with a failed "abo" result, yet the broadcast still runs and its
            // later completion is ignored.
            if (mediaType.equals("video") && !variableSettings.selectAbonnementFromBroadcast){
                try{
                    testAbonnement();
                } catch (Exception error){
                    MyLogger.error(C.DECISION, "Error while testing abonnement : "+error.getMessage());
                    error.printStackTrace();
                    future.complete(new ResultP2P(false, "", "abo", ""));
                }
            }
            broadcastCount = 0;
            analyticsService.addHelpMetrics("S3N");
            MyLogger.trace(C.DECISION, "Beginning Broadcast for "+mediaType+" segment "+segmentNumber+"with timeout :  "+timeout+"ms");
            try {
                analyticsService.addHelpMetricsNbr("NBCo", factory.getPeerListService().getListByConnectedPeers().size());
            } catch (Exception ignore){}

            // waitAll is true, so the first peer reporting the segment wins. The timeout is
            // enforced here through orTimeout, which fails the future with TimeoutException if no
            // answer arrives in time; broadCastRequest itself ignores its timeout argument.
            this.broadCastRequest(videoID, mediaType, segmentNumber, quality, timeout, true).orTimeout(timeout, TimeUnit.MILLISECONDS)
                    .whenComplete((peerID, error) -> {
                        // In low latency mode the outer future is already completed below, so the
                        // broadcast result is dropped; its replies still update peer data.
                        if (lowLatency){
                            return;
                        }
                        MyLogger.trace(C.DECISION, "[DECISION] Ending Brodcast for "+mediaType+" segment "+segmentNumber);
                        try {
                            if (error == null){
                                analyticsService.addHelpMetrics("broad");
                                analyticsService.addHelpMetrics("S4O+");
                                // Success with an empty ID means every peer answered without the
                                // segment, or no send succeeded.
                                if (peerID == null || peerID.isEmpty()){
                                    future.complete(new ResultP2P(true, "", "broadcast", "no_peer"));
                                }
                                else {
                                    future.complete(new ResultP2P(true, peerID, "broadcast", "peer_found"));
                                }
                            }
                            else {
                                if (error instanceof TimeoutException){
                                    analyticsService.addHelpMetrics("S4N");
                                    try {
                                        // maxS4N in the custom decision storage counts broadcast
                                        // timeouts across calls. Example: a stored 2 becomes 3 and
                                        // is reported as S4N_max.
                                        int timeoutCount = 0;
                                        if (storageCustomDecision.getData("maxS4N") != null) {
                                            timeoutCount = (int) storageCustomDecision.getData("maxS4N");
                                        }
                                        timeoutCount++;
                                        storageCustomDecision.setData("maxS4N", timeoutCount);
                                        analyticsService.addHelpMetricsNbr("S4N_max", (Integer) storageCustomDecision.getData("maxS4N"));
                                    } catch (Exception ignore){}
                                    MyLogger.trace(C.DECISION, "Broadcast has timeout");
                                }
                                else {
                                    analyticsService.addHelpMetrics("S4O-");
                                    MyLogger.trace(C.DECISION, "Broadcast error : "+error);
                                }
                                analyticsService.addHelpMetrics("nobroad");
                                // Timeouts and other errors both end with reason "timeout"; only
                                // the timeout path increments the counter.
                                future.complete(new ResultP2P(false, "", "", "timeout"));
                            }
                        } catch (Exception e1) {
                            // Reached if recording metrics or completing the future throws. It is
                            // counted in maxS4N like a timeout and reported as broadcast_error.
                            MyLogger.error(C.DECISION, "Broadcast error : "+e1.getMessage());
                            e1.printStackTrace();
                            analyticsService.addHelpMetrics("S4N");
                            try {
                                int timeoutCount = 0;
                                if (storageCustomDecision.getData("maxS4N") != null) {
                                    timeoutCount = (int) storageCustomDecision.getData("maxS4N");
                                }
                                timeoutCount++;
                                storageCustomDecision.setData("maxS4N", timeoutCount);
                                analyticsService.addHelpMetricsNbr("S4N_max", (Integer) storageCustomDecision.getData("maxS4N"));
                            } catch (Exception ignore){}
                            future.complete(new ResultP2P(false, "", "", "broadcast_error"));
                        }
                    });
            // In low latency mode the broadcast result is not awaited
            if (lowLatency){
                future.complete(new ResultP2P(false, "", "", ""));
            }
        });
        return future;
    }

    public void release() {
        // Tasks already submitted keep running; later broadCastRequest or getPeersToAsk calls
        // would have their submit rejected.
        if (this.executor != null && !this.executor.isShutdown()) {
            this.executor.shutdown();
        }
    }

    /**
     * Called when a peer is gone, so pending broadcasts stop waiting for it. Its entries are
     * dropped from each broadcast, and a broadcast whose remaining entries have all answered, or
     * that has none left, is removed. Example: entries A answered and B pending; removing B
     * deletes the broadcast. Removal does not complete that broadcast's future; its later replies
     * are ignored and the caller's orTimeout decides.
     */
    public void removePeerFromRequest(String peerID){
        ArrayList<String> requestToDelete = new ArrayList<>();
        for (Map.Entry<String, ConcurrentHashMap<String, BroadcastResponse>> broadcastResponseEntry: currentRequest.entrySet()){
            String masterID = broadcastResponseEntry.getKey();
            ArrayList<String> requestIDsToRemove = new ArrayList<>();
            boolean isFinished = true;
            for (Map.Entry<String, BroadcastResponse> entry : broadcastResponseEntry.getValue().entrySet()){
                // Entries for this peer do not count toward isFinished.
                if (entry.getValue().sendResult.getPeerID().equals(peerID)){
                    requestIDsToRemove.add(entry.getKey());
                }
                else {
                    if (!entry.getValue().success){
                        isFinished = false;
                    }
                }
            }
            for (String requestID : requestIDsToRemove){
                broadcastResponseEntry.getValue().remove(requestID);
            }
            if (isFinished){
                requestToDelete.add(masterID);
            }
        }
        for (String requestID : requestToDelete){
            currentRequest.remove(requestID);
        }
    }

    /**
     * Acts only when the client has no subscription: it asks selectAbo for candidates and
     * subscribes to the first one's UUID. Returns the candidate list, which is empty when a
     * subscription already existed or nothing was selected.
     */
    public ArrayList<OtherPeerInfosStorage> testAbonnement(){
        AbonnementService abonnementService = this.factory.getAbonnementService();
        ArrayList<OtherPeerInfosStorage> abonnements = new ArrayList<>();
        if (abonnementService.getClientAbonnements().size() == 0){
            abonnements = abonnementService.selectAbo();
            if (abonnements.size() > 0) {
                abonnementService.createAbonnement(abonnements.get(0).getUuid(), 1.0);
            }
        }
        return abonnements;
    }

}
