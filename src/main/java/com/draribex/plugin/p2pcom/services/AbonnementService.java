package com.draribex.plugin.p2pcom.services;

import com.draribex.plugin.p2pcom.message.Callback;
import com.draribex.plugin.p2pcom.message.Message;
import com.draribex.plugin.p2pcom.storage.OtherPeerInfosStorage;
import com.draribex.plugin.p2pcom.storage.PeerInfosStorage;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks subscriptions. clientAbonnements lists peers this client asked to subscribe to.
 * currentPeers maps peers to the resources reserved for them, and reservedResources holds the
 * running total.
 */
public class AbonnementService {
    public P2PFactory p2pFactory;
    HashMap<String, Integer> currentPeers;
    public ArrayList<String> clientAbonnements;
    public double reservedResources = 0;
    public boolean noPeerToSelect;
    public MyLogger logger;

    public AbonnementService(P2PFactory p2PFactory) {
        this.p2pFactory = p2PFactory;
        this.currentPeers = new HashMap<>();
        this.clientAbonnements = new ArrayList<>();
        this.noPeerToSelect = false;
        this.logger = p2PFactory.myLogger();
    }



    /**
     * Envoi de l'abonnement à un autre client
     * @param targetId Id du client à abonner
     * @param nbrSegToSend nombre de ressources demandées
     */
    public void createAbonnement(String targetId, double nbrSegToSend) {
        // Envoi une requête d'abonnement au nouveau client
        Message messageService = p2pFactory.getMessageService();
        HashMap<String, Object> messDict = new HashMap<>();
        messDict.put("type", "aboRequest");
        messDict.put("resource", nbrSegToSend);
        // The subscription is recorded before any reply. A reply with success false removes it
        // again, and an unreadable reply leaves it in place.
        this.addClientAbonnement(targetId);
        Callback callbackMsg = (messageId, targetURI, message) -> {
            try {
                if (!message.getBoolean("success")) {
                    this.removeClientAbonnement(targetURI);
                }
            } catch (JSONException e) {
                MyLogger.error(C.SUBSCRIPTION, "Error while removing client Abo");
                e.printStackTrace();
            }
        };
        messageService.sendMessage(targetId, new JSONObject(messDict), callbackMsg);
    }



    /**
     * Cette methode reserve les ressources mises a disposition pour une requete d'abonnement
     * @param targetId id  de la cible de l'abonnement
     * @param nbrSegToSend  nombre de ressources a mettre a disposition
     */
    public void reserveRessources(String targetId, int nbrSegToSend) {
        // The amount counts against getAvailableResources until freeRessources runs for the same
        // id. A new reservation for the id replaces its earlier one.
        freeRessources(targetId);
        this.currentPeers.put(targetId, nbrSegToSend);
        this.reservedResources += nbrSegToSend;
    }

    /**
     * Rend les ressources a disposition
     * @param targetId id du client a liberer les ressources
     */
    public void freeRessources(String targetId) {
        // Unknown ids are ignored, so a second free subtracts nothing.
        if (this.currentPeers.containsKey(targetId)) {
            int numberToSend = Objects.requireNonNull(this.currentPeers.get(targetId));
            this.currentPeers.remove(targetId);
            this.reservedResources -= numberToSend;
        }
    }
    /**
     * Rend les ressources et defait les abonnements chez les clients
     * @param clientId id du client ou du server avec qui l'abonnements est defait
     */
    public void removeAllAbonnements(String clientId) {
        this.removeClientAbonnement(clientId);
        freeRessources(clientId);
    }

    /**
     * Cette methode retourne le nombre de ressources disponibles pour un nouvel abonnements :
     * le nombre de segments envoyables moins les ressources deja reservees
     * @return le nombre de ressources actuellement disponibles.
     */
    public double getAvailableResources() {
        // For example, 10 sendable segments with 4 reserved leave 6. The result drops below zero
        // when reservations exceed sendable segments.
        return this.p2pFactory.peerInfosStorage().getSendableSegments() - this.reservedResources;
    }


    /**
     * Detruit l'abonnement avec un client s'il a des ressources reservees ou un abonnement
     * @param targetId id du client
     */
    public void revokeAbonnement(String targetId) {
        if (this.currentPeers.containsKey(targetId) || this.clientAbonnements.contains(targetId)) {
            // Envoi une requête de revokation d'abonnement au client
            Message messageService = this.p2pFactory.getMessageService();
            HashMap<String, String> messInfo = new HashMap<>();
            messInfo.put("type", "cancelAbo");
            JSONObject sendMsg = new JSONObject(messInfo);
            Callback onSendCallBack = (messageId, targetURI, message) -> {
                this.removeAllAbonnements(targetURI);
            };
            messageService.sendMessage(targetId, sendMsg, onSendCallBack);
            // Local state is dropped right after sending, without waiting for the reply. The
            // callback's later removal then finds nothing left to undo.
            this.removeAllAbonnements(targetId);
        }
    }

    public void addClientAbonnement(String clientId) {

        // Each id is kept at most once, so one removal drops it fully.
        if (!this.clientAbonnements.contains(clientId)) {
            this.clientAbonnements.add(clientId);
        }
    }

    public void removeClientAbonnement(String targetId) {
        int index = this.clientAbonnements.indexOf(targetId);
        // Ids not in the list are ignored.
        if (index > -1) {
            this.clientAbonnements.remove(index);
        }
    }

    public ArrayList<OtherPeerInfosStorage> getClientAbonnements() {
        ArrayList<OtherPeerInfosStorage> result = this.p2pFactory.getPeerListStorage().getPeersFromList(this.clientAbonnements);
        // Classement par score
        Collections.sort(result);
        return result;
    }

    /**
     * Returns at most one peer to subscribe to. When no neighbour blocks, it sends notifyFirst to
     * all neighbours and returns an empty list. noPeerToSelect stops that notification from
     * repeating until a neighbour blocks again.
     */
    public ArrayList<OtherPeerInfosStorage> selectAbo() {
        PeerListService listService = this.p2pFactory.getPeerListService();
        Message messageService = this.p2pFactory.getMessageService();
        ArrayList<OtherPeerInfosStorage> clients = listService.getListByScore();
        PeerInfosStorage mine = this.p2pFactory.peerInfosStorage();
        ArrayList<OtherPeerInfosStorage> result = new ArrayList<OtherPeerInfosStorage>();

        // on peut accepter un nouvel abonnement si tous les voisins ont un score de position de zero
        boolean letsAbo = clients.size() != 0;
        for (OtherPeerInfosStorage client : clients ) {
            int posScore = client.getPeerPosScore();
            if (posScore == -999 || posScore != 0
                    || posScore == 1 && client.getPeerRessourceScore() > mine.getSendableSegments() - this.reservedResources
                    || posScore == 1 && client.getPeerRessourceScore() == mine.getSendableSegments() - this.reservedResources
                    && client.getUuid().compareTo(mine.getUuid()) > 1) {
                letsAbo = false;
                break;
            }
        }

        if (letsAbo && !this.noPeerToSelect) {
            // notifie tous les voisins
            this.noPeerToSelect = true;
            HashMap<String, String> messInfo = new HashMap<String, String>();
            messInfo.put("type", "notifyFirst");
            JSONObject sendMsg = new JSONObject(messInfo);
            // No callback, so replies to the notification are not handled.
            messageService.sendAll(sendMsg, null);
            return result;
        }
        if (!letsAbo) {
            this.noPeerToSelect = false;
            // Takes the first peer, in score order, whose score and position score are both
            // positive.
            for (OtherPeerInfosStorage client : clients) {
                if (client.getPeerScore() > 0 && client.getPeerPosScore() > 0 ) {
                    result.add(client);
                    break;
                }
            }
        }
        return result;
    }

    public boolean isNoPeerToSelect() {
        return noPeerToSelect;
    }
}
