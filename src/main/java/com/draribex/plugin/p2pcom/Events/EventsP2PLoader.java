/*
 * Keeps a registry of P2P loaders keyed by random tokens and passes download events on to every
 * registered loader. A caller registers to get a token and must keep it to unregister later. Each
 * emit overload walks all registered loaders and calls them only when the event name matches the
 * one that overload handles. Any other name is ignored without error.
 */
package com.draribex.plugin.p2pcom.Events;

import com.draribex.plugin.core.net.P2P.P2PLoader;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EventsP2PLoader {

    public P2PFactory factory;
    public MyLogger logger;
    /**
     * Keyed by the token from registerP2PLoader; the concurrent map lets emits iterate while
     * loaders are added or removed without a ConcurrentModificationException.
     */
    public ConcurrentHashMap<String, P2PLoader> loaders = new ConcurrentHashMap<>();

    public EventsP2PLoader(P2PFactory factory) {
        this.factory = factory;
        this.logger = factory.myLogger();
    }

    /**
     * Each call makes a fresh random token, so registering the same loader twice creates two
     * entries and that loader receives every event twice.
     */
    public String registerP2PLoader(P2PLoader p2PLoader) {
        String regToken = UUID.randomUUID().toString();
        loaders.put(regToken, p2PLoader);
        MyLogger.trace(C.EVENTS_P2P, "[EventsP2PLoader] P2P Loader registered for events. Number registered :  " + loaders.size());
        return regToken;
    }

    /**
     * Removing an unknown or already removed token leaves the map unchanged.
     */
    public void unregisteredP2PLoader(String regToken) {
        loaders.remove(regToken);
        MyLogger.trace(C.EVENTS_P2P, "[EventsP2PLoader] P2P Loader unregistered for events. Number registered :  " + loaders.size());
    }

    /**
     * The name check sits inside the loop, so a wrong name still walks the whole map but calls
     * nothing; note that segData comes before downloadedBytes in the listener call.
     */
    public void emit(String event, String url, long downloadedBytes, byte[] segData) {
        for (Map.Entry<String, P2PLoader> entry : loaders.entrySet()) {
            if (event.equals("fileReceivedPartial")) {
                entry.getValue().onFileReceivedPartial(url, segData, downloadedBytes);
            }
        }
    }

    public void emit(String event, String url, Date requestDate, byte[] segData, int offset) {
        for (Map.Entry<String, P2PLoader> entry : loaders.entrySet()) {
            if (event.equals("fileReceived")) {
                entry.getValue().onFileReceived(url, segData, requestDate, offset);
            }
        }
    }

    /**
     * Progress from one peer; the listener gets an empty string in the fifth argument.
     */
    public void emit(String event, String url, String peerId, long downloadedBytes, long totalBytes, int offset) {
        for (Map.Entry<String, P2PLoader> entry : loaders.entrySet()) {
            if (event.equals("fileRequestStatus")) {
                entry.getValue().onDownloadProgress(peerId, downloadedBytes, totalBytes, url, "", offset);
            }
        }
    }

    /**
     * Reports with an offset of -1, as the next overload does.
     */
    public void emit(String event, String url, String requestFile, String timestampDebut, int quality, 
                    int segGlobalId, String status, String groupId, 
                    Date requestDate, long totalBytes, 
                    long alreadyTransferredBytes, int timestamp) {
        for (Map.Entry<String, P2PLoader> entry : loaders.entrySet()) {
            if (event.equals("fileRequestStatus")) {
                entry.getValue().onDownloadProgress(groupId, totalBytes, alreadyTransferredBytes, url, timestampDebut, -1);
            }
        }
    }

    public void emit(String event, String peerId, String url, String requestFile, String groupId,
                    String status, Date requestDate, Date responseDate, long totalBytes) {
        for (Map.Entry<String, P2PLoader> entry : loaders.entrySet()) {
            if (event.equals("fileRequestStatus")) {
                entry.getValue().onDownloadProgress(status, 0L, 0L, url, "", -1);
            }
        }
    }

    public void emit(String event, ArrayList<HashMap<String, String>> stats) {
        for (Map.Entry<String, P2PLoader> entry : loaders.entrySet()) {
            event.equals("peerConnectedRefreshed");
        }
    }
}
