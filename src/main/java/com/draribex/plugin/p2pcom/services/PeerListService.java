/*
 * Filters the peer list stored behind the factory. One view keeps connected peers that have a
 * usable score and sorts them by their natural order. Another keeps every connected peer, and the
 * count of connected peers comes from that second view.
 */
package com.draribex.plugin.p2pcom.services;

import com.draribex.plugin.p2pcom.storage.OtherPeerInfosStorage;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.util.ArrayList;
import java.util.Collections;

public class PeerListService {

  public P2PFactory p2pFactory;
  public MyLogger logger;

  public PeerListService(P2PFactory p2PFactory) {
    this.p2pFactory = p2PFactory;
    this.logger = p2PFactory.myLogger();
  }

  public ArrayList<OtherPeerInfosStorage> getListByScore() {
    ArrayList<OtherPeerInfosStorage> list =
      this.p2pFactory.getPeerListStorage().getListPeerInfos();
    ArrayList<OtherPeerInfosStorage> result = new ArrayList<>();
    try {
      for (OtherPeerInfosStorage peer: list) {
        // Skips null entries, disconnected peers and peers whose score is exactly -999.0 before
        // sorting.
        if (peer != null && peer.isConnected() && peer.getPeerScore() != -999.0) {
          result.add(peer);
        }
      }
      // If filtering or sorting throws, the error is logged and whatever result holds at that
      // point is returned.
      Collections.sort(result);
    } catch (Exception ex) {
      MyLogger.error(C.PEER_LIST,"Error getting peer by score"+ex.getMessage());
    }
    return result;
  }

  public ArrayList<OtherPeerInfosStorage> getListByConnectedPeers() {
    ArrayList<OtherPeerInfosStorage> list = this.p2pFactory.getPeerListStorage().getListPeerInfos();
    ArrayList<OtherPeerInfosStorage> result = new ArrayList<>();

    for (OtherPeerInfosStorage peer : list) {
      if(peer.isConnected()) result.add(peer);
    }
    return result;
  }

  public int getNbrConnectedPeers() {
    int result = 0;
    try {
      // Any throwable, including one raised by a null list entry, leaves the count at 0.
      result = this.getListByConnectedPeers().size();
    } catch (Throwable ex) {
    }
    return result;
  }
}
