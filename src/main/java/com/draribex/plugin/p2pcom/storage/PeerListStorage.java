/*
 * Keeps the known remote peers in a ConcurrentHashMap keyed by client id, each value an
 * OtherPeerInfosStorage. addOrUpdateInList creates or refreshes entries, updatePeerFromList writes
 * score values, and updatePeerConnectionInfos attaches connection handles. Two listing methods
 * refresh every entry's connected flag through the factory's message service. One does it inline
 * and returns only the connected peers; the other runs each check on a cached thread pool with a
 * 200 ms limit and returns all peers. release shuts that pool down.
 */
package com.draribex.plugin.p2pcom.storage;

import com.draribex.plugin.p2pcom.connection.DraribexPeerConnection;
import com.draribex.plugin.utils.Assertions;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PeerListStorage {
    public P2PFactory factory;
    public MyLogger logger;

    public ConcurrentHashMap<String, OtherPeerInfosStorage> peers;

    /**
     * Used only by getListPeerInfosThread; once release has shut it down, further submits are
     * refused by the executor.
     */
    public ExecutorService executor = Executors.newCachedThreadPool();

    public PeerListStorage(P2PFactory factory) {
        this.factory = factory;
        this.logger = factory.myLogger();
        peers = new ConcurrentHashMap<>();
    }

    /**
     * Returns the stored entry, new or updated. An existing entry keeps its connection, connected
     * flag and score; only the info date, ip and location are overwritten.
     */
    public OtherPeerInfosStorage addOrUpdateInList(String clientID, Date infoDate, int ip, int country, int region, int city) {
        OtherPeerInfosStorage peerInfosStorage;
        if (!peers.containsKey(clientID)) {
            peerInfosStorage = new OtherPeerInfosStorage(clientID, infoDate, ip, country, region, city);
            peers.put(clientID, peerInfosStorage);
            MyLogger.debug(C.PEER_LIST, "[PeerListStorage] Add peer " + clientID);
            return peerInfosStorage;
        } else if (peers.containsKey(clientID)) {
            peerInfosStorage = peers.get(clientID);
            Assertions.checkNotNull(peerInfosStorage);
            peerInfosStorage.updatePeerInfos(infoDate, ip, country, region, city);
            MyLogger.debug(C.PEER_SELECTION, "[PeerListStorage] Update peer " + clientID);
            return peerInfosStorage;
        } else {
            return null;
        }
    }

    /**
     * Returns a copy of the keys, so changes to the map after the call do not show up in the
     * result.
     */
    public ArrayList<String> getListKeys() {
        return new ArrayList<>(peers.keySet());
    }

    /**
     * The connected flag is updated on every entry, including those left out of the returned list.
     */
    public ArrayList<OtherPeerInfosStorage> getListPeerInfos() {
        ArrayList<OtherPeerInfosStorage> list = new ArrayList<>();
        for (Map.Entry<String, OtherPeerInfosStorage> entry : peers.entrySet()) {
            OtherPeerInfosStorage peerInfosStorage = entry.getValue();
            Assertions.checkNotNull(peerInfosStorage);
            if (factory.getMessageService().isWebRTCConnectionOpened(peerInfosStorage)) {
                peerInfosStorage.setConnected(true);
                list.add(peerInfosStorage);
            } else {
                peerInfosStorage.setConnected(false);
            }
        }
        return list;
    }

    /**
     * The checks run one after another, each waiting up to 200 ms. For example, three peers that
     * all time out hold the caller for about 600 ms.
     */
    public ArrayList<OtherPeerInfosStorage> getListPeerInfosThread() {
        ArrayList<OtherPeerInfosStorage> list = new ArrayList<>();
        for (Map.Entry<String, OtherPeerInfosStorage> entry : peers.entrySet()) {
            OtherPeerInfosStorage peerInfosStorage = entry.getValue();
            // A one-element array lets the lambda hand back its result; it stays false if the
            // check times out or fails.
            boolean[] connected = {false};
            Callable<Boolean> callable = () -> {
                // Pool threads are reused, so they keep this name for later tasks.
                Thread.currentThread().setName("QPeerList");
                connected[0] = factory.getMessageService().isWebRTCConnectionOpened(peerInfosStorage);
                return true;
            };
            Future<Boolean> future = executor.submit(callable);
            try {
                future.get(200, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                MyLogger.error(C.PEER_LIST, "Connection verif took too long");
            } catch (InterruptedException | ExecutionException e) {
            } finally {
                // cancel(true) interrupts a check that is still running after the timeout, so it
                // does not keep a pool thread busy.
                future.cancel(true);
            }
            peerInfosStorage.setConnected(connected[0]);
            // Unlike getListPeerInfos, every peer is returned whatever its flag.
            list.add(peerInfosStorage);
        }
        return list;
    }

    public OtherPeerInfosStorage getPeerFromList(String clientID) {
        return peers.get(clientID);
    }

    /**
     * Returns the live map itself, so callers' changes affect this storage directly.
     */
    public ConcurrentHashMap<String, OtherPeerInfosStorage> getPeerList() {
        return peers;
    }

    /**
     * Ids that are not in the map are skipped, and an id repeated in the input appears repeatedly
     * in the result.
     */
    public ArrayList<OtherPeerInfosStorage> getPeersFromList(ArrayList<String> clientIDList) {
        ArrayList<OtherPeerInfosStorage> list = new ArrayList<>();
        for (String key : clientIDList) {
            if (peers.containsKey(key)) {
                list.add(peers.get(key));
            }
        }
        return list;
    }

    public void release() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }

    public void removePeerFromList(String clientID) {
        peers.remove(clientID);
    }

    /**
     * Only empties the map; the executor keeps running until release.
     */
    public void reset() {
        peers.clear();
    }

    /**
     * An unknown uuid is ignored, with no entry created.
     */
    public void updatePeerConnectionInfos(String uuid, DraribexPeerConnection connection) {
        if (peers.containsKey(uuid)) {
            Objects.requireNonNull(peers.get(uuid)).updateConnectionInfos(connection);
        }
    }

    /**
     * Returns null for an unknown client id; otherwise the first call creates the peer's score,
     * whose overall value stays at -999 until it is set separately.
     */
    public OtherPeerInfosStorage updatePeerFromList(String clientID, int posScore, int stScore, int networkScore, int buffScore, int ressourceScore) {
        OtherPeerInfosStorage peerInfosStorage = getPeerFromList(clientID);
        if (peerInfosStorage != null) {
            peerInfosStorage.updatePeerScoreValue(posScore, stScore, networkScore, buffScore, ressourceScore);
            return peerInfosStorage;
        }
        return null;
    }

}
