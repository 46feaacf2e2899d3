/*
 * Scores each peer that has score data by adding position, starvation, buffer and resource parts;
 * PeerSelectionService calls computeScore after each broadcast reply that updates peer data.
 */
package com.draribex.plugin.p2pcom.services;

import com.draribex.plugin.p2pcom.storage.OtherPeerInfosStorage;
import com.draribex.plugin.p2pcom.storage.PeerListStorage;
import com.draribex.plugin.utils.P2PFactory;

import java.util.Map;

public class ScoreService {

    public final P2PFactory factory;

    public ScoreService(P2PFactory factory){
        this.factory = factory;
    }

    /**
     * Example: position 3 gives 50, starvation 2 gives -10, buffer gives 0, and resource 3 on a
     * different IP gives 15, so the stored score is 55.
     */
    public void computeScore(){
        PeerListStorage peerListStorage = this.factory.getPeerListStorage();
        for (OtherPeerInfosStorage peerInfosStorage: peerListStorage.getListPeerInfos()){
            if (peerInfosStorage.hasPeerScore()){
                int score = posScore(peerInfosStorage.getPeerPosScore())
                        + stScore(peerInfosStorage.getPeerStScore())
                        + buffScore(peerInfosStorage.getPeerbuffScore())
                        + ressourceScore(peerInfosStorage.getPeerRessourceScore(), peerInfosStorage.getIP());
                peerInfosStorage.updatePeerScore(score);
            }
        }
    }

    /**
     * Clears the score on every peer in the peer list map.
     */
    public void resetScores(){
        PeerListStorage peerListStorage = this.factory.getPeerListStorage();
        for (Map.Entry<String, OtherPeerInfosStorage> informationEntry: peerListStorage.getPeerList().entrySet()){
            informationEntry.getValue().removeScore();
        }
    }

    /**
     * Any position other than 0, 1 and 2, including negative ones, scores 50.
     */
    public final int posScore(int position) {
        if (position == 0) {
            return -25;
        } else if (position == 1) {
            return 0;
        } else if (position == 2) {
            return 25;
        } else {
            return 50;
        }
    }

    /**
     * Takes 5 points off per starvation unit, so 4 gives -20; negative values score 0.
     */
    public final int stScore(int starvation) {
        return starvation >= 0 ? starvation * -5 : 0;
    }

    public final int buffScore(int buffersize) {
        return 0;
    }

    /**
     * Same IP with resource at least 1 gives 51 + 5 × resource, so 20 gives 151. Otherwise
     * resource 1 or less gives -50, 2 gives -10, and higher values give 5 × resource.
     */
    public final int ressourceScore(int ressource, int sameIP) {
        return ((sameIP == 1 && ressource >= 1) ? 51 + ressource * 5 :
                ressource <= 1 ? -50 :
                        ressource <= 2 ? -10 : ressource * 5);
    }
}
