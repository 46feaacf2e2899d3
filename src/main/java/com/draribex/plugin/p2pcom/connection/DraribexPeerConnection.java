/*
 * Wraps one WebRTC connection to a single remote peer and runs either side of the SDP handshake
 * through the tracker. connect leads into createConnection with createOffer true, which opens an
 * ordered data channel and sends an offer; the receiving side calls createConnection with the
 * received offer and sends back an answer. As the PeerConnection observer, the instance forwards
 * local ICE candidates to the tracker, accepts the remote channel in onDataChannel, and releases
 * the channel observer when ICE disconnects or closes. The channel, its observer and a
 * MessageQueue are held per instance, and release disposes the instance's own factory.
 */
package com.draribex.plugin.p2pcom.connection;

import android.content.Context;

import com.draribex.plugin.p2pcom.message.MessageQueue;
import com.draribex.plugin.p2pcom.storage.OtherPeerInfosStorage;
import com.draribex.plugin.p2pcom.storage.PeerListStorage;
import com.draribex.plugin.p2pcom.tracker.Tracker;
import com.draribex.plugin.utils.Assertions;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * The on* methods below receive events for the connection built in createConnection, because that
 * method passes this instance as the observer to createPeerConnection.
 */
public class DraribexPeerConnection implements PeerConnection.Observer {
    /**
     * Set by createConnection on both paths; addRemoteIceCandidate and the SDP callbacks
     * dereference it, so they rely on createConnection having run first.
     */
    private PeerConnection localConnection;
    /**
     * On the offering side this is the channel this side creates; on the answering side it is
     * assigned in onDataChannel when the remote channel arrives. manageDataChannel builds the
     * MessageQueue around whichever value is current.
     */
    private DataChannel dataChannel;
    /**
     * Used for logging, peer list lookups and tracker payloads. createConnection also takes a
     * separate peerID argument, which is the data channel label and the key for blacklist checks
     * and list updates.
     */
    private final String remotePeerID;
    P2PFactory factory;
    /**
     * Null until manageDataChannel runs; each later call replaces it.
     */
    private MessageQueue messageQueue;
    MyLogger log;
    /**
     * Owned by this instance; release() disposes it and sets it back to null.
     */
    private PeerConnectionFactory peerConnectionFactory = null;
    PeerListStorage peerListStorage;
    /**
     * Holds the latest observer from createDataChannelObserver so that onIceConnectionChange and
     * release() can release it.
     */
    DraribexDataChannelObserver draribexDataChannelObserver;
    /**
     * These values are stored only by connect; the answering path receives them as
     * createConnection arguments and does not copy them here.
     */
    Date joinDate;
    int sameIP;
    int sameCountry;
    int sameRegion;
    int sameCity;

    /**
     * Only stores references and prepares WebRTC; no connection exists until connect or
     * createConnection is called.
     */
    public DraribexPeerConnection(P2PFactory factory, Context mContext, String peerConnectionID) {
        this.factory = factory;
        this.peerListStorage = factory.getPeerListStorage();
        this.log = factory.myLogger();

        this.remotePeerID = peerConnectionID;  // Store the peer connection ID
        // peerConnectionFactory is always null on a new instance, so every instance initializes
        // WebRTC and builds its own factory, which release() later disposes. If this fails,
        // peerConnectionFactory stays null and createConnection logs the error and returns when it
        // tries to use it.
        if (peerConnectionFactory == null) {
            try {
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(mContext).createInitializationOptions());
                peerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
                // WebRTC's native logging is enabled at info level, with thread and timestamp
                // details, only when the Draribex logger exists and its level is 3 or higher;
                // otherwise native logs are silenced.
                if (factory.factoryDraribex().getMyLogger() != null && factory.factoryDraribex().getMyLogger().getLevel() >= 3) {
                    Logging.enableLogToDebugOutput(Logging.Severity.LS_INFO);
                    Logging.enableLogThreads();
                    Logging.enableLogTimeStamps();
                } else Logging.enableLogToDebugOutput(Logging.Severity.LS_NONE);

            } catch (Exception e) {
                // The exception is logged and swallowed, so the constructor returns normally even
                // when no factory was built.
                MyLogger.error(C.WEBRTC, "Error initializing PeerConnectionFactory for peer " + peerConnectionID + ": " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
    /**
     * Keeps the new observer in the field as well as returning it, so later teardown can reach it.
     * On failure it logs and returns null.
     */
    private DraribexDataChannelObserver createDataChannelObserver(){
        try {
            draribexDataChannelObserver = new DraribexDataChannelObserver(this.remotePeerID, this.factory, this);
            return draribexDataChannelObserver;
        }catch (Exception e){
            MyLogger.error(C.WEBRTC, "Error creating DataChannelObserver for peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Expects the keys sdpMid, sdpMLineIndex and candidate, which is the shape onIceCandidate
     * sends. A missing key, or a localConnection that is still null, throws into the catch, where
     * the error is only logged and the candidate is dropped.
     */
    public void addRemoteIceCandidate(JSONObject jsonCandidate) {
        try {
            String sdpMid = jsonCandidate.getString("sdpMid");
            int sdpMLineIndex = jsonCandidate.getInt("sdpMLineIndex");
            String sdp = jsonCandidate.getString("candidate");
            IceCandidate remoteCandidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);

            this.localConnection.addIceCandidate(remoteCandidate);

            MyLogger.debug(C.WEBRTC,"Success in adding remote ice candidate");
        } catch (Exception e) {
            MyLogger.error(C.WEBRTC,"WEBRTC Error adding remote ice candidate : " + e.getMessage());
        }
    }

    /**
     * Starts the offering side. Nothing happens when the peer list already marks this peer as
     * connected; a missing entry, or one that is not connected, leads to createConnection with
     * createOffer true and no received offer.
     */
    public void connect(Date joinDate, int sameIP, int sameCountry, int sameRegion, int sameCity) {
        try{
            MyLogger.infos(C.WEBRTC,"Initiating connection with peer : " + remotePeerID);
            OtherPeerInfosStorage peerInfosStorage = peerListStorage.getPeerFromList(remotePeerID);
            if(peerInfosStorage == null || !peerInfosStorage.isConnected()) {
                // Keeps the values on this instance; createConnection also receives them directly
                // and places them in the offer payload.
                this.joinDate = joinDate;
                this.sameIP = sameIP;
                this.sameCountry = sameCountry;
                this.sameRegion = sameRegion;
                this.sameCity = sameCity;
                createConnection(true, this.remotePeerID, joinDate, sameIP, sameCountry, sameRegion, sameCity, null);
            }
        }catch (Exception e){
            MyLogger.error(C.WEBRTC, "Error connecting to peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs one side of the SDP exchange: true builds the data channel and sends an offer, false
     * applies receivedOffer and sends an answer. Both paths record the peer in the peer list
     * before the SDP step. A failure while building the connection returns early, so no SDP is
     * sent.
     */
    public void createConnection(boolean createOffer, String peerID, Date joinDate, int sameIP, int sameCountry, int sameRegion, int sameCity, String receivedOffer) {
        // Captured once, so the SDP callbacks that run later use this same tracker.
        Tracker tracker = this.factory.tracker();

        // A blacklisted peer gets no PeerConnection and no peer list entry.
        if (this.factory.getBlackListStorage().hasInBlacklist(peerID)) {
            MyLogger.debug(C.WEBRTC, "Connection requested to an unreliable peer. Request ignored: " + peerID);
            return;
        }

        // Initialize the local peer connection
        if (createOffer) {
            try {
                // If the constructor failed to build peerConnectionFactory, this call throws, and
                // the catch logs the error and returns.
                this.localConnection = peerConnectionFactory.createPeerConnection(this.factory.getPeersConnectionManager().getIceServers(), this);

                DataChannel.Init dataChannelInit = new DataChannel.Init();
                dataChannelInit.ordered = true;  // Ensure ordered delivery

                Assertions.checkNotNull(this.localConnection);
                // The peer ID doubles as the channel label.
                this.dataChannel = localConnection.createDataChannel(peerID, dataChannelInit);

                DraribexDataChannelObserver draribexDataChannelObserver = this.createDataChannelObserver();
                this.dataChannel.registerObserver(draribexDataChannelObserver);
                // The peer is added or refreshed before the offer goes out, and
                // updatePeerConnectionInfos then associates this instance with the entry for
                // remotePeerID.
                this.peerListStorage.addOrUpdateInList(peerID, joinDate, sameIP, sameCountry, sameRegion,sameCity);

                this.peerListStorage.updatePeerConnectionInfos(this.remotePeerID, this);
                // The queue is built at once on this side because the channel already exists; the
                // answering side waits for onDataChannel.
                this.manageDataChannel();
            } catch (Exception e) {
                MyLogger.error(C.WEBRTC, "Error creating PeerConnection/DataChannel for offer with peer " + peerID + ": " + e.getMessage());
                e.printStackTrace();
                return;
            }
        } else {
            try {
                this.localConnection = peerConnectionFactory.createPeerConnection(this.factory.getPeersConnectionManager().getIceServers(), this);
                // Looked up before addOrUpdateInList, so the first-in-group check below sees the
                // list as it was before this offer.
                OtherPeerInfosStorage peerInfoStorage = this.peerListStorage.getPeerFromList(peerID);
                // Marks this side first in the group when, before the offering peer is added, the
                // list is empty, or holds one entry while this peer has none. For example, if the
                // list holds only peer A and the lookup for peer B returns null, the flag is set.
                if(this.peerListStorage.getPeerList().size() == 0 || (this.peerListStorage.getPeerList().size() == 1 && peerInfoStorage == null)) {
                    this.factory.getPeersConnectionManager().setFirstInGroup(true);
                }
                this.peerListStorage.addOrUpdateInList(peerID, joinDate, sameIP, sameCountry, sameRegion,sameCity);

                this.peerListStorage.updatePeerConnectionInfos(this.remotePeerID, this);
            } catch (Exception e) {
                MyLogger.error(C.WEBRTC, "Error creating PeerConnection for answer with peer " + peerID + ": " + e.getMessage());
                e.printStackTrace();
                return;
            }
        }

        // Create the offer or answer SDP
        if (createOffer) {
            try {
                // Create the offer SDP
                MediaConstraints constraints = new MediaConstraints();
                // Optional constraint only. No media tracks are added in this file, so the data
                // channel is the offer's content.
                constraints.optional.add(new MediaConstraints.KeyValuePair("VoiceActivityDetection", "true"));

                // The steps are chained through one observer: when creation succeeds, that
                // observer is passed to setLocalDescription, and its onSetSuccess then sends the
                // offer. Reusing the observer is what links the two steps.
                this.localConnection.createOffer(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        try {
                            // Set the local description
                            MyLogger.trace(C.WEBRTC,"Local offer created : " + sessionDescription.description);
                            localConnection.setLocalDescription(this, sessionDescription);
                        } catch (Exception e) {
                            MyLogger.error(C.WEBRTC, "Error during setLocalDescription from offer created : " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSetSuccess() {
                        try {
                            // Send the offer SDP to the remote peer
                            MyLogger.trace(C.WEBRTC,"Local offer set successfully");
                            // Reads the description back from the connection, so the SDP that is
                            // sent is the one that was applied.
                            SessionDescription localDescription = localConnection.getLocalDescription();
                            JSONObject offerSDPObject = new JSONObject();
                            offerSDPObject.put("type", "offer");
                            offerSDPObject.put("sdp", localDescription.description);

                            // Tracker payload: the target peer, the SDP under description with
                            // type offer, the four same* values, and joinDate in epoch
                            // milliseconds. A null joinDate makes getTime throw, and the offer is
                            // then only logged as an error, not sent.
                            JSONObject _payload = new JSONObject();
                            _payload.put("remotePeerID", peerID);
                            _payload.put("description", offerSDPObject);
                            _payload.put("sameIP", sameIP);
                            _payload.put("sameCountry", sameCountry);
                            _payload.put("sameRegion", sameRegion);
                            _payload.put("sameCity", sameCity);
                            _payload.put("joinDate", joinDate.getTime());

                            tracker.transfer(_payload);
                        } catch (Exception e) {
                            MyLogger.error(C.WEBRTC, "Error in onSetSuccess for offer: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    // Failures are only logged; no retry is made here.
                    @Override
                    public void onCreateFailure(String s) {
                        MyLogger.error(C.WEBRTC,"Failed to create local offer error:" + s);
                    }

                    @Override
                    public void onSetFailure(String s) {
                        MyLogger.error(C.WEBRTC,"Failed to set local description error:" + s);
                    }
                }, constraints);
            } catch (Exception e) {
                MyLogger.error(C.WEBRTC, "Error creating offer for peer " + peerID + ": " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            try {
                // Creates the answer and applies it as the local description, chaining the same
                // way as the offer observer.
                SdpObserver sdpObserverAnswer = new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        try {
                            MyLogger.trace(C.WEBRTC,"Local answer created after offer");
                            // Set the local description and send the answer SDP
                            localConnection.setLocalDescription(this, sessionDescription);
                        } catch (Exception e) {
                            MyLogger.error(C.WEBRTC, "Error during setLocalDescription from answer created : " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSetSuccess() {
                        try {
                            MyLogger.trace(C.WEBRTC,"Set local description after receiving offer was successful");
                            SessionDescription localDescription = localConnection.getLocalDescription();
                            JSONObject answerSDPObject = new JSONObject();
                            answerSDPObject.put("type", "answer");
                            answerSDPObject.put("sdp", localDescription.description);

                            // The answer carries only the target peer and the SDP; the extra
                            // fields sent with an offer are not included.
                            JSONObject _payload = new JSONObject();
                            _payload.put("remotePeerID", peerID);
                            _payload.put("description", answerSDPObject);

                            tracker.transfer(_payload);
                        } catch (Exception e) {
                            MyLogger.error(C.WEBRTC, "Error in onSetSuccess for answer: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCreateFailure(String s) {
                        MyLogger.error(C.WEBRTC,"Failed to create local answer error:" + s);
                    }

                    @Override
                    public void onSetFailure(String s) {
                        MyLogger.error(C.WEBRTC,"Failed to set description error:" + s);
                    }
                };

                // Only reports whether applying the remote offer worked. Its create callbacks are
                // empty because setRemoteDescription reports only set outcomes.
                SdpObserver sdpObserverRemote = new SdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        MyLogger.trace(C.WEBRTC,"Setting remote description was successful");
                    }

                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                    }

                    @Override
                    public void onCreateFailure(String s) {

                    }

                    @Override
                    public void onSetFailure(String s) {
                        MyLogger.error(C.WEBRTC,"Failed to setting remote description error:" + s);
                    }
                };

                // Wrap the received offer SDP
                SessionDescription sdpOffer = new SessionDescription(SessionDescription.Type.OFFER, receivedOffer);
                MediaConstraints constraints = new MediaConstraints();
                // The remote offer has to be in place before createAnswer. Both calls are issued
                // back to back here, and a failure to apply the offer is reported only through
                // sdpObserverRemote.
                this.localConnection.setRemoteDescription(sdpObserverRemote, sdpOffer);
                this.localConnection.createAnswer(sdpObserverAnswer, constraints);
            } catch (Exception e) {
                MyLogger.error(C.WEBRTC, "Error creating answer for peer " + peerID + ": " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * May return null before createConnection or onDataChannel has set a channel.
     */
    public DataChannel getDataChannel() {
        try {
            return this.dataChannel;
        } catch (Exception e) {
            MyLogger.error(C.WEBRTC, "Error accessing DataChannel for peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null after release(), or when the constructor could not build the factory.
     */
    public PeerConnectionFactory getFactory() {
        return this.peerConnectionFactory;
    }

    public PeerConnection getLocalConnection() {
        try {
            return this.localConnection;
        } catch (Exception e) {
            MyLogger.error(C.WEBRTC, "Error accessing PeerConnection for peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null until manageDataChannel has run.
     */
    public MessageQueue getMessageQueue() {
        try {
            return this.messageQueue;
        } catch (Exception e) {
            MyLogger.error(C.WEBRTC, "Error accessing MessageQueue for peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a new MessageQueue over the current dataChannel, so callers assign the channel first,
     * as createConnection and onDataChannel do. This method does not close an earlier queue.
     */
    public void manageDataChannel() {
        try {
            this.messageQueue = new MessageQueue(this.factory, remotePeerID, this.dataChannel);
        } catch (Exception e) {
            MyLogger.error(C.WEBRTC, "Error managing DataChannel for peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        try {
            OtherPeerInfosStorage peerInfosStorage = this.peerListStorage.getPeerFromList(remotePeerID);
            if(peerInfosStorage != null && peerInfosStorage.getConnection() != null) {
                this.dataChannel = dataChannel;

                DraribexDataChannelObserver draribexDataChannelObserver = this.createDataChannelObserver();
                this.dataChannel.registerObserver(draribexDataChannelObserver);
                // Tells listeners about the new peer as one add change, keyed by uuid, through the
                // peerConnectedRefreshed event before the queue is built.
                ArrayList<HashMap<String, String>> changes = new ArrayList<>();
                HashMap<String, String> data = new HashMap<>();
                data.put("modification", "add");
                data.put("uuid", this.remotePeerID);
                changes.add(data);
                this.factory.getEvents().getEventsP2PLoader().emit("peerConnectedRefreshed", changes);
                this.manageDataChannel();
            }else{
                this.factory.getPeersConnectionManager().disconnect(remotePeerID);
            }

            // This check uses the lookup taken before the accept or disconnect above, so it sees
            // that earlier state. For example, with one entry in the list and a null lookup, the
            // flag is set.
            if(this.peerListStorage.getPeerList().size() == 0 || (this.peerListStorage.getPeerList().size() == 1 && peerInfosStorage == null)) {
                this.factory.getPeersConnectionManager().setFirstInGroup(true);
            }
        } catch (Exception e) {
            MyLogger.error(C.WEBRTC, "Error in onDataChannel for peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        try {
            JSONObject iceCandidateObject = new JSONObject();
            iceCandidateObject.put("candidate", iceCandidate.sdp);
            iceCandidateObject.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            iceCandidateObject.put("sdpMid", iceCandidate.sdpMid);

            JSONObject _payload = new JSONObject();
            _payload.put("remotePeerID", remotePeerID);
            _payload.put("candidate", iceCandidateObject);

            this.factory.tracker().transfer(_payload);

            MyLogger.trace("IceCandidate", "onIceCandidate: " + iceCandidate.sdp + " for peer " + remotePeerID);
        } catch (Exception e) {
            MyLogger.error(C.WEBRTC, "Failed to handle onIceCandidate event: " + e.getMessage());
            e.printStackTrace();
        }
    }
    @Override
    public void onAddStream(MediaStream mediaStream) {

    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        try {
            MyLogger.trace(C.WEBRTC,"WEBRTC onIceCandidatesRemoved");
        } catch (Exception e) {
            MyLogger.error(C.WEBRTC, "Error in onIceCandidatesRemoved for peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        try {
            MyLogger.trace(C.WEBRTC,"onIceConnectionChange : " + iceConnectionState);
            if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED || iceConnectionState == PeerConnection.IceConnectionState.CLOSED) {
                if(this.draribexDataChannelObserver != null) {
                    this.draribexDataChannelObserver.release();
                }
            }
        }catch (Exception e){
            MyLogger.error(C.WEBRTC, "Error in onIceConnectionChange for peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receivingState) {
        try {
            MyLogger.trace(C.WEBRTC,"onIceConnectionReceivingChange : " + receivingState);
        }catch (Exception e){
            MyLogger.error(C.WEBRTC, "Error in onIceConnectionReceivingChange for peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        try {
            MyLogger.trace(C.WEBRTC,"onIceGatheringChange : " + iceGatheringState);
        }catch (Exception e){
            MyLogger.error(C.WEBRTC, "Error in onIceGatheringChange for peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {

    }

    @Override
    public void onRenegotiationNeeded() {
        try {
            MyLogger.trace(C.WEBRTC,"WEBRTC onRenegotiationNeeded");
        }catch (Exception e){
            MyLogger.error(C.WEBRTC, "Error in onRenegotiationNeeded for peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        try {
            // Runs the interface's default handling before logging.
            PeerConnection.Observer.super.onSelectedCandidatePairChanged(event);
            MyLogger.trace(C.WEBRTC,"WEBRTC onSelectedCandidatePairChanged : " + event);
        }catch (Exception e){
            MyLogger.error(C.WEBRTC, "Error in onSelectedCandidatePairChanged for peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        try {
            MyLogger.trace(C.WEBRTC,"onSignalingChange : " + signalingState);
        }catch (Exception e){
            MyLogger.error(C.WEBRTC, "Error in onSignalingChange for peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        try {
            // Runs the interface's default handling before logging.
            PeerConnection.Observer.super.onStandardizedIceConnectionChange(iceConnectionState);
            MyLogger.trace(C.WEBRTC,"WEBRTC onStandardizedIceConnectionChange : " + iceConnectionState);
        }catch (Exception e){
            MyLogger.error(C.WEBRTC, "Error in onStandardizedIceConnectionChange for peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Releases the channel observer, then disposes this instance's factory and sets it to null, so
     * a second call skips the dispose. Each step has its own try, so a failure in the first step
     * does not block the second. localConnection and dataChannel are not closed here.
     */
    public void release() {
        // Release the data channel observer
        try {
            if (this.draribexDataChannelObserver != null) {
                this.draribexDataChannelObserver.release();
            }
        }catch (Exception e){
            MyLogger.error(C.WEBRTC, "Error releasing DataChannelObserver for peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
        }

        // Dispose of the PeerConnectionFactory
        try {
            if (peerConnectionFactory != null) {
                peerConnectionFactory.dispose();
                peerConnectionFactory = null;
            }
        }catch (Exception e){
            MyLogger.error(C.WEBRTC, "Error disposing PeerConnectionFactory for peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Replaces the reference only. No observer is registered and no queue is rebuilt, so
     * manageDataChannel must run afterwards if a queue over the new channel is needed.
     */
    public void setDataChannel(DataChannel dataChannel) {
        try {
            this.dataChannel = dataChannel;
        }catch (Exception e){
            MyLogger.error(C.WEBRTC, "Error setting DataChannel for peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Replaces the reference without closing the old connection. Callbacks reach this instance
     * only if the new connection was created with this instance as its observer.
     */
    public void setLocalConnection(PeerConnection localConnection) {
        try {
            this.localConnection = localConnection;
        }catch (Exception e){
            MyLogger.error(C.WEBRTC, "Error setting PeerConnection for peer " + remotePeerID + ": " + e.getMessage());
            e.printStackTrace();
        }
    }
}
