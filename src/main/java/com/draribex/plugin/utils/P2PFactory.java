/*
 * Acts as a shared holder for the peer-to-peer services and storages, the tracker, a logger and a
 * back link to the CoreFactory. Every field is public and starts null, so code can read or assign
 * it directly or through the accessors, and both routes touch the same field. The accessors come
 * in two styles: getX/setX pairs, and same-named overloads where the one-argument form stores a
 * value and the no-argument form returns it. No accessor checks for null, so passing null clears a
 * dependency.
 */
package com.draribex.plugin.utils;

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

public class P2PFactory {
    /**
     * These are plain public fields with no synchronization, so a value assigned on one thread is
     * not guaranteed to be visible on another unless the caller synchronizes.
     */
    public AbonnementService abonnementService;
    public BlackListStorage blackListStorage;
    public Events events;
    public FileRequestStorage fileRequestStorage;
    public Message messageService;
    public PeerListService peerListService;
    public PeerListStorage peerListStorage;
    public PeerSelectionService peerSelectionService;
    public PeersConnectionManager peersConnectionManager;
    public ScoreService scoreService;
    public SendVideoData sendVideoData;
    public MediaStorage mediaStorage;
    public Tracker tracker;
    /**
     * Holds only a reference to a MyLogger instance; because MyLogger's logging methods and its
     * level are static, the instance stored here does not change what gets logged.
     */
    public MyLogger logger;
    public PeerInfosStorage peerInfosStorage;
    /**
     * Written by factoryDraribex(CoreFactory) and read back by factoryDraribex().
     */
    public CoreFactory coreFactory;

    /*
     * Getter
     */
    public AbonnementService getAbonnementService() {
        return abonnementService;
    }

    public BlackListStorage getBlackListStorage() {
        return blackListStorage;
    }

    public Events getEvents() {
        return events;
    }

    public FileRequestStorage getFileRequestStorage() {
        return fileRequestStorage;
    }

    public Message getMessageService() {
        return messageService;
    }

    public PeerListService getPeerListService() {
        return peerListService;
    }

    public PeerListStorage getPeerListStorage() {
        return peerListStorage;
    }

    public PeerSelectionService getPeerSelectionService() {
        return peerSelectionService;
    }

    public PeersConnectionManager getPeersConnectionManager() {
        return peersConnectionManager;
    }

    public ScoreService getScoreService() {
        return scoreService;
    }

    public SendVideoData getSendVideoData() {
        return sendVideoData;
    }

    /**
     * The mediaStorage field is exposed through getVideoStorage and setVideoStorage, so a search
     * for a mediaStorage getter will not find these.
     */
    public MediaStorage getVideoStorage() {
        return mediaStorage;
    }

    public void factoryDraribex(CoreFactory coreFactory) {this.coreFactory = coreFactory;}

    public CoreFactory factoryDraribex() {return coreFactory;}

    /**
     * Overload pair for logger: the setter form returns nothing and the getter form takes no
     * argument, so the number of arguments decides between writing and reading.
     */
    public void myLogger(MyLogger myLogger) {this.logger = myLogger;}

    public MyLogger myLogger() {return this.logger;}

    /**
     * Uses the same write/read overload style as myLogger; this field has no getX/setX pair.
     */
    public void peerInfosStorage(PeerInfosStorage peerInfosStorage) {this.peerInfosStorage = peerInfosStorage;}

    public PeerInfosStorage peerInfosStorage() {return this.peerInfosStorage;}

    public void setAbonnementService(AbonnementService abonnementService) {this.abonnementService = abonnementService;}

    public void setBlackListStorage(BlackListStorage blackListStorage) {this.blackListStorage = blackListStorage;}

    public void setEvents(Events events) {this.events = events;}

    public void setFileRequestStorage(FileRequestStorage fileRequestStorage) {this.fileRequestStorage = fileRequestStorage;}

    public void setMessageService(Message messageService) {this.messageService = messageService;}

    public void setPeerListService(PeerListService peerListService) {this.peerListService = peerListService;}

    public void setPeerListStorage(PeerListStorage peerListStorage) {this.peerListStorage = peerListStorage;}

    public void setPeerSelectionService(PeerSelectionService peerSelectionService) {this.peerSelectionService = peerSelectionService;}

    public void setPeersConnectionManager(PeersConnectionManager peersConnectionManager) {this.peersConnectionManager = peersConnectionManager;}

    public void setScoreService(ScoreService scoreService) {this.scoreService = scoreService;}

    public void setSendVideoData(SendVideoData sendVideoData) {this.sendVideoData = sendVideoData;}

    public void setVideoStorage(MediaStorage mediaStorage) {this.mediaStorage = mediaStorage;}

    /**
     * The tracker field can be reached only through this overload pair or by direct field access.
     */
    public void tracker(Tracker tracker) {this.tracker = tracker;}

    public Tracker tracker() {return this.tracker;}
}
