package com.draribex.plugin.p2pcom;

import com.draribex.plugin.p2pcom.Events.Events;
import com.draribex.plugin.p2pcom.connection.PeersConnectionManager;
import com.draribex.plugin.p2pcom.message.Message;
import com.draribex.plugin.p2pcom.message.SendVideoData;
import com.draribex.plugin.p2pcom.services.AbonnementService;
import com.draribex.plugin.p2pcom.services.PeerListService;
import com.draribex.plugin.p2pcom.services.PeerSelectionService;
import com.draribex.plugin.p2pcom.services.ScoreService;
import com.draribex.plugin.p2pcom.storage.BlackListStorage;
import com.draribex.plugin.p2pcom.storage.FileRequestStorage;
import com.draribex.plugin.p2pcom.storage.MediaStorage;
import com.draribex.plugin.p2pcom.storage.PeerInfosStorage;
import com.draribex.plugin.p2pcom.storage.PeerListStorage;
import com.draribex.plugin.p2pcom.tracker.Tracker;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

/**
 * Builds the whole P2P component graph around one P2PFactory and exposes the local peer's state
 * through it.
 */
public class DraribexP2P {
    public P2PFactory factory;

    public DraribexP2P(CoreFactory coreFactory) {
        this.factory = new P2PFactory();
        // Runs before any component below is created, so each constructor receives a factory
        // already linked to the core factory.
        factory.factoryDraribex(coreFactory);

        // Instantiate and register all necessary components
        factory.tracker(new Tracker(factory, coreFactory.getGeneralSettings()));
        // Each component receives the same factory it is registered in, so components reach one
        // another through it rather than holding direct references.
        factory.peerInfosStorage(new PeerInfosStorage(factory));
        factory.setPeerListStorage(new PeerListStorage(factory));
        factory.setPeersConnectionManager(new PeersConnectionManager(factory));
        factory.setFileRequestStorage(new FileRequestStorage(factory));
        factory.setAbonnementService(new AbonnementService(factory));
        factory.setVideoStorage(new MediaStorage(factory));
        factory.setEvents(new Events(factory));
        factory.setSendVideoData(new SendVideoData(factory));
        factory.setMessageService(new Message(factory));
        factory.setScoreService(new ScoreService(factory));
        factory.setPeerListService(new PeerListService(factory));
        factory.setPeerSelectionService(new PeerSelectionService(factory));
        factory.setBlackListStorage(new BlackListStorage(factory));
    }

    /**
     * Forwards a group request to the tracker.
     */
    public void groupRequest(long bitrate, int targetQuality, double selfUploadSpeed, double selfDownloadSpeed, double segment, String[] blackList) {
        // Arguments are passed to the tracker unchanged; no range or null checks happen here.
        factory.tracker().groupRequest(bitrate, targetQuality, selfUploadSpeed, selfDownloadSpeed, segment, blackList);
    }

    /**
     * Closes all P2P connections and releases resources.
     */
    public void release() {
        // One try covers every step: if an earlier release throws, the later ones are skipped, and
        // the error is only logged, never rethrown.
        try {
            // Stop all P2P connections
            factory.getPeersConnectionManager().release();
            
            // Close the tracker
            factory.tracker().close();
            
            // Runs after connections are stopped and the tracker is closed, and before the local
            // stores are cleared.
            factory.getPeerSelectionService().release();

            // Clean up local data stores
            factory.getPeerListStorage().release();
            factory.getVideoStorage().release();
        } catch (Exception e) {
            MyLogger.error("P2P", "Error releasing DraribexP2P resources: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Gets the download value of the local peer.
     */
    public double getMyDownload() {
        return factory.peerInfosStorage().getDownload();
    }
    
    /**
     * Gets the group name of the local peer.
     * @return The group name.
     */
    public String getMyGroup() {
        return factory.peerInfosStorage().getGroup();
    }
    
    /**
     * Gets the unique ID of the local peer.
     * @return The peer's UUID.
     */
    public String getMyPeerID() {
        return factory.peerInfosStorage().getUuid();
    }
    
    /**
     * Gets the segment number of the local peer.
     */
    public double getMySegmentNumber() {
        return factory.peerInfosStorage().getSegmentNumber();
    }
    
    /**
     * Checks if the P2P feature is supported.
     * @return Always true.
     */
    public boolean isSupported() {
        return true;
    }
}
