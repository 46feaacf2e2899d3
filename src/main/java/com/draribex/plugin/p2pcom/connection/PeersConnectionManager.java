/*
 * Manages this node's WebRTC connections to other peers and the ICE servers they use. Signalling
 * arrives from the tracker through transferRecieved: an offer from an unknown peer creates a new
 * DraribexPeerConnection, while answers, ICE candidates and disconnect status are applied to an
 * existing one. disconnect tears a connection down, cancels its file requests, notifies the
 * tracker and the application, and may ask the tracker for a new group; release runs it for every
 * listed peer. The firstInGroup flag, cleared by the data channel observer when a channel opens,
 * decides whether that group request happens. updateIceServers swaps in an ICE server list built
 * from tracker data.
 */
package com.draribex.plugin.p2pcom.connection;

import com.draribex.plugin.p2pcom.Events.Events;
import com.draribex.plugin.p2pcom.models.WebRTCDraribexRequest;
import com.draribex.plugin.p2pcom.storage.BlackListStorage;
import com.draribex.plugin.p2pcom.storage.FileRequestStorage;
import com.draribex.plugin.p2pcom.storage.OtherPeerInfosStorage;
import com.draribex.plugin.p2pcom.storage.PeerInfosStorage;
import com.draribex.plugin.p2pcom.tracker.Tracker;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class PeersConnectionManager {
    private final P2PFactory factory;
    /**
     * Starts with two default STUN entries and is replaced as a whole by updateIceServers.
     * getIceServers returns this list object itself, so a caller keeps whichever list it fetched.
     */
    private ArrayList < PeerConnection.IceServer > iceServers = new ArrayList < > ();
    /**
     * Starts false; when true, disconnect skips requesting a new group even after the last peer is
     * gone.
     */
    private boolean firstInGroup;

    /* constructeur du gestionnaire */
    public PeersConnectionManager(P2PFactory factoryParam) {
        this.factory = factoryParam;
        this.firstInGroup = false;
        
        // A builder failure here is only logged, leaving the list with whatever entries were added
        // before it.
        try {
            this.iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
            this.iceServers.add(PeerConnection.IceServer.builder("stun:stun.p2p-service.example").createIceServer()); // par défaut
        } catch (Exception e) {
            MyLogger.error(C.WEBRTC, "Error creating default STUN server: " + e.getMessage());
            e.printStackTrace();
        }
    }
    /* méthode de déconnexion d'un peer*/
    public synchronized void disconnect(String peerID) {
        // Synchronized on the manager, so two disconnects never interleave; both the status
        // handling in transferRecieved and release call it.
        MyLogger.infos(C.WEBRTC, "Disconnect from peer: " + peerID);
        Tracker trackerService = factory.tracker();
        OtherPeerInfosStorage otherPeer = factory.getPeerListStorage().getPeerFromList(peerID);
        FileRequestStorage fileRequestStorage = factory.getFileRequestStorage();
        Events events = factory.getEvents();
        PeerInfosStorage infosStorage = factory.peerInfosStorage();
        // Returns before any event, cleanup or tracker message when the peer is unknown or has no
        // connection.
        if (otherPeer == null || otherPeer.getConnection() == null) return;
        // Requests are fetched per role, server and client. For each one, the application gets a
        // fileRequestStatus stopped/cancelled event with the start date, an end date of now and
        // the bytes sent (server) or received (client), and the request is then removed from
        // storage.
        ArrayList < WebRTCDraribexRequest > serverRequests = fileRequestStorage.getCurrentRequestsForPeer("server", peerID);
        ArrayList < WebRTCDraribexRequest > clientRequests = fileRequestStorage.getCurrentRequestsForPeer("client", peerID);
        if (serverRequests != null && serverRequests.size() > 0) {
            // notifie l'application du stoppage des requetes serveur
            for (WebRTCDraribexRequest request: serverRequests) {
                events.getEventsP2PLoader().emit("fileRequestStatus", "stopped", "cancelled", "server", peerID, request.getRequestID(), request.getStartDate(), new Date(), request.getBytesSent());
                fileRequestStorage.removeRequest("server", peerID, request.getRequestID());
            }
        }
        if (clientRequests != null && clientRequests.size() > 0) {
            // notifie l'application du stoppage des requetes clients
            for (WebRTCDraribexRequest request: clientRequests) {
                events.getEventsP2PLoader().emit("fileRequestStatus", "stopped", "cancelled", "client", peerID, request.getRequestID(), request.getStartDate(), new Date(), request.getBytesReceived());
                fileRequestStorage.removeRequest("client", peerID, request.getRequestID());
            }
        }
        try {
            // The data channel is closed before the peer connection is disposed, and each
            // reference is set to null afterwards so later checks in this class see it as gone.
            // Any exception here is logged and the remaining cleanup below still runs.
            if (otherPeer.getConnection() != null && otherPeer.getConnection().getDataChannel() != null) {
                otherPeer.getConnection().getDataChannel().close();
                otherPeer.getConnection().setDataChannel(null);
            }
            if (otherPeer.getConnection() != null && otherPeer.getConnection().getLocalConnection() != null) {
                otherPeer.getConnection().getLocalConnection().dispose();
                otherPeer.getConnection().setLocalConnection(null);
            }
            otherPeer.closeConnection();
        } catch (Exception e) {
            MyLogger.error(C.WEBRTC, "Error while closing DataChannel/PeerConnection for peer " + peerID + ": " + e.getMessage());
            e.printStackTrace();
        }
        // Drops the peer from pending peer selection and removes all its abonnements before the
        // tracker and the application are told.
        factory.getPeerSelectionService().removePeerFromRequest(peerID);

        factory.getAbonnementService().removeAllAbonnements(peerID);
        // The tracker receives remotePeerID with status disconnected through transfer; an incoming
        // status of disconnected is what transferRecieved treats as a disconnect request.
        JSONObject dataSend = new JSONObject();
        try {
            dataSend.put("remotePeerID", peerID);
            dataSend.put("status", "disconnected");
            trackerService.transfer(dataSend);
            //lance une notification au tracker de la déconnexion
        } catch (JSONException e) {
            MyLogger.error(C.WEBRTC, "Error while sending disconnect message : " + e.getMessage());
            e.printStackTrace();
        }

        // Tells the application the peer is gone using a one-entry change list with modification
        // delete, matching the add entry the data channel observer emits on open.
        ArrayList < HashMap < String, String >> changes = new ArrayList < > ();
        HashMap < String, String > data = new HashMap < String, String > ();
        data.put("modification", "delete");
        data.put("uuid", peerID);
        changes.add(data);
        factory.getEvents().getEventsP2PLoader().emit("peerConnectedRefreshed", changes);
        // plus aucun peer connecté : demande un nouveau groupe au tracker
        if (factory.getPeerListStorage().getPeerList().size() == 0) {
            if (!isFirstInGroup()) {
                try {
                    BlackListStorage blackListService = factory.getBlackListStorage();
                    // Video quality and bitrate come from the custom decision data and are cast to
                    // int. Any failure in this block, including the cast, is logged and ends the
                    // attempt.
                    int videoQuality = (int) factory.factoryDraribex().getCustomDecision().getData("videoQuality");
                    int videoBitrate = (int) factory.factoryDraribex().getCustomDecision().getData("videoBitrate");
                    // Old blacklist entries are erased and the current group is added before the
                    // blacklist is passed to groupRequest along with the upload, download and
                    // segment figures.
                    blackListService.eraseOld();
                    blackListService.putBlackList(infosStorage.getGroup());
                    factory.tracker().groupRequest(videoBitrate, videoQuality, infosStorage.getUpload(), infosStorage.getDownload(), infosStorage.getSegmentNumber(), blackListService.getBlackList());
                } catch (Exception e) {
                    MyLogger.error(C.WEBRTC, "Error while disconnecting to other peer " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }
    /* Accesseur de la liste d'ICE servers */
    public ArrayList < PeerConnection.IceServer > getIceServers() {
        try {
            // Returns the live field, not a copy.
            return this.iceServers;
        } catch (Exception e) {
            MyLogger.error(C.WEBRTC, "Error accessing ice servers: " + e.getMessage());
            e.printStackTrace();
            return new ArrayList < PeerConnection.IceServer > ();
        }
    }
    /* accesseur de premier dans le groupe */
    public boolean isFirstInGroup() {
        return this.firstInGroup;
    }
    /* routine de libération des connexions */
    public void release() {
        // Calls disconnect for each key in the peer list. An exception ends the loop and is
        // logged, so later peers are not disconnected.
        try {
            for (String peerID: this.factory.getPeerListStorage().getPeerList().keySet()) {
                this.disconnect(peerID);
            }
        } catch (Exception e) {
            MyLogger.error(C.WEBRTC, "Error during PeersConnectionManager release: " + e.getMessage());
            e.printStackTrace();
        }
    }
    /* accesseur de premier dans le groupe */
    public void setFirstInGroup(boolean firstInGroup) {
        this.firstInGroup = firstInGroup;
    }
    /* traitement des messages de type transfert recus depuis le tracker*/
    /**
     * Treat message received from tracker TRANSFER
     * If a connection for the specified peer exists, apply the transferred
     * description, candidate or status to it; otherwise create a connection
     * from the received offer
     */
    public void transferRecieved(JSONObject data) {
        String peerID = "";
        String typeDescription = "";
        try {
            peerID = data.getString("askingPeerID");
            MyLogger.debug(C.WEBRTC, "Transfer message received from  " + peerID);
        } catch (JSONException e) {
            MyLogger.error(C.WEBRTC, "Error while parsing asking peerID in transfer : " + e.getMessage());
            e.printStackTrace();
        }
        OtherPeerInfosStorage otherPeer = this.factory.getPeerListStorage().getPeerFromList(peerID);
        // With no connection for this peer, only a description is considered; candidates and
        // status for an unknown peer are dropped. An answer is ignored since there is no
        // connection to apply it to, and any other type is treated as an incoming offer.
        if (otherPeer == null || otherPeer.getConnection() == null) {
            if (data.has("description")) {
                try {
                    JSONObject desc = data.getJSONObject("description");
                    typeDescription = desc.getString("type");
                    if (typeDescription.equals("answer")) {
                        return;
                    }
                } catch (JSONException e) {
                    MyLogger.error(C.WEBRTC, "Error while checking for answer : " + e.getMessage());
                    e.printStackTrace();
                }

                DraribexPeerConnection peerConnection;
                try {
                    // Created with false as the first argument and the description's sdp. Missing
                    // fields fall back to defaults: joinDate 0 gives the epoch, sameCountry
                    // defaults to 1, and sameIP, sameRegion and sameCity default to 0.
                    peerConnection = new DraribexPeerConnection(this.factory, this.factory.factoryDraribex().getContext(), peerID);
                    Date date = new Date(data.optLong("joinDate", 0));
                    MyLogger.trace(C.WEBRTC, "Join date parse in transfer received : " + date);
                    peerConnection.createConnection(false, peerID, date, data.optInt("sameIP", 0), data.optInt("sameCountry", 1), data.optInt("sameRegion", 0), data.optInt("sameCity", 0), data.getJSONObject("description").getString("sdp"));
                } catch (JSONException e) {
                    MyLogger.error(C.WEBRTC, "Error parsing JSON in transfer received : " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } else {
            // For a known peer, description, candidate and status are each checked on their own,
            // so one message may carry several of them; they are applied in that order.
            if (otherPeer.getConnection() != null) {
                if (data.has("description")) {
                    String descriptionType = "";
                    MyLogger.trace(C.WEBRTC, "Treating description received from other peer");
                    JSONObject description = new JSONObject();
                    try {
                        description = data.getJSONObject("description");
                        descriptionType = description.getString("type");
                    } catch (JSONException e) {
                        MyLogger.error(C.WEBRTC, "Error while parsing received description : " + e.getMessage());
                        e.printStackTrace();
                    }
                    // Only an answer is applied, and only while the local connection still exists;
                    // an offer or any other type for an existing peer is ignored.
                    if (otherPeer.getConnection().getLocalConnection() != null) {

                        if (descriptionType.equals("answer")) {
                            try {
                                String answer = description.getString("sdp");
                                SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, answer);
                                // The observer only logs the outcome of setting the answer, which
                                // arrives through these callbacks and has no other effect. The
                                // create callbacks stay empty because this path only sets a
                                // description.
                                SdpObserver sdpObserver = new SdpObserver() {
                                    @Override
                                    public void onCreateSuccess(SessionDescription sessionDescription) {

                                    }

                                    @Override
                                    public void onSetSuccess() {
                                        MyLogger.trace(C.WEBRTC, "Set Answer description was successful");
                                    }

                                    @Override
                                    public void onCreateFailure(String s) {

                                    }

                                    @Override
                                    public void onSetFailure(String s) {

                                        MyLogger.error(C.WEBRTC, "Failed to set Answer description error:" + s);
                                    }
                                };
                                try {
                                    otherPeer.getConnection().getLocalConnection().setRemoteDescription(sdpObserver, sdp);
                                } catch (Exception e) {
                                    MyLogger.error(C.WEBRTC, "Error during setRemoteDescription from answer received : " + e.getMessage());
                                    e.printStackTrace();
                                }
                            } catch (JSONException e) {
                                MyLogger.error(C.WEBRTC, "Error during Sdp creation from answer received : " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                }

                if (data.has("candidate")) {
                    MyLogger.trace(C.WEBRTC, "Treating candidate data received from transfer");
                    try {
                        // The candidate object is passed on as JSON; a missing or non-object
                        // candidate field is logged and skipped.
                        JSONObject candidate = data.getJSONObject("candidate");
                        otherPeer.getConnection().addRemoteIceCandidate(candidate);
                    } catch (JSONException e) {
                        MyLogger.error(C.WEBRTC, "Error while adding ICE candidate");
                        e.printStackTrace();
                    }
                }

                if (data.has("status")) {
                    MyLogger.trace(C.WEBRTC, "Treating status data from transfer");
                    try {
                        // Only the status disconnected has an effect; disconnect is called with
                        // askingPeerID read again from the message.
                        if (data.getString("status").equals("disconnected")) {
                            disconnect(data.getString("askingPeerID"));
                        }
                    } catch (JSONException e) {
                        MyLogger.error(C.WEBRTC, "Error while treating status data");
                        e.printStackTrace();
                    }

                }
            }
        }
    }
    /*traitement des messages de mise à jour des ICE servers*/
    public void updateIceServers(JSONObject data) {
        // Builds a fresh local list and assigns it to the field only after every entry has parsed,
        // so a JSON error (missing data or urls, a non-string URL) leaves the previous servers in
        // place. A builder failure for one URL skips only that URL.
        ArrayList <PeerConnection.IceServer> iceServers = new ArrayList<>();

        try {
            JSONArray iceServersArray = data.getJSONArray("data");

            for(int i = 0; i < iceServersArray.length(); i++){
                JSONObject server = iceServersArray.getJSONObject(i);
                JSONArray urls = server.getJSONArray("urls");

                // Credentials are attached only when both username and password exist. Example:
                // one entry with two urls and both credentials yields two IceServer objects
                // sharing them; with only a username, both are built without credentials.
                if (server.has("username") && server.has("password") ) {
                    String usernameTurn = server.getString("username");
                    String credentialTurn = server.getString("password");

                    for(int k = 0; k < urls.length(); k++) {
                        String url = urls.getString(k);
                        try {
                            PeerConnection.IceServer iceServer = PeerConnection.IceServer.builder(url)
                                    .setUsername(usernameTurn).setPassword(credentialTurn).createIceServer();
                            iceServers.add(iceServer);
                        } catch (Exception e) {
                            MyLogger.error(C.WEBRTC, "Error creating ICE server with credentials for URL " + url + ": " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                } else {
                    for (int k = 0; k < urls.length(); k++) {
                        String url = urls.getString(k);
                        try {
                            PeerConnection.IceServer iceServer = PeerConnection.IceServer.builder(url).createIceServer();
                            iceServers.add(iceServer);
                        } catch (Exception e) {
                            MyLogger.error(C.WEBRTC, "Error creating ICE server for URL " + url + ": " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }
            // An empty data array still replaces the list, leaving no ICE servers.
            this.iceServers = iceServers;
        } catch (Exception ex) {
            MyLogger.error(C.WEBRTC, "Error parsing iceServers from tracker : " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
