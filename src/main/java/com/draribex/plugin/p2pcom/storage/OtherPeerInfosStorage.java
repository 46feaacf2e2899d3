/*
 * Holds what is known about one remote peer: its uuid, its ip and location codes, the date of that
 * information, a connection handle, a connected flag and an optional score. The score object is
 * created only by updatePeerScoreValue and cleared by removeScore. The sub-score getters and
 * updatePeerScore need it to be present, while getPeerScore falls back to -999 without it.
 * compareTo orders peers by overall score, highest first.
 */
package com.draribex.plugin.p2pcom.storage;

import com.draribex.plugin.p2pcom.connection.DraribexPeerConnection;

import java.util.Date;

public class OtherPeerInfosStorage implements Comparable<OtherPeerInfosStorage> {
    public String uuid;
    public int ip;
    public int country;
    public int region;
    public int city;
    public Date infoDate;
    /**
     * False at construction; PeerListStorage's listing methods overwrite it from the message
     * service's connection check.
     */
    public boolean connected;

    public DraribexPeerConnection connection;
    /**
     * Null until the first updatePeerScoreValue call, and null again after removeScore;
     * hasPeerScore reports which case holds.
     */
    public PeerScore score;

    public OtherPeerInfosStorage(String uuid, Date infoDate, int ip, int country, int region, int city) {
        this.uuid = uuid;
        this.ip = ip;
        this.country = country;
        this.region = region;
        this.city = city;
        this.infoDate = infoDate;
        this.connected = false;

        score = null;
    }

    /**
     * Needs a connection to be set. It releases the connection and then drops the reference, but
     * leaves the connected flag as it was.
     */
    public void closeConnection() {
        connection.release();
        connection = null;
    }


    public int getCity() {
        return city;
    }

    public DraribexPeerConnection getConnection() {
        return connection;
    }

    public int getCountry() {
        return country;
    }


    public int getIP() {
        return ip;
    }

    /**
     * Like the other sub-score getters, this reads through score and so needs hasPeerScore() to be
     * true first.
     */
    public int getPeerPosScore() {
        return score.posScore;
    }

    public int getPeerRessourceScore() {
        return score.ressourceScore;
    }

    public double getPeerScore() {
        if (score != null) return score.score;
        else {
            // This is the same value a freshly created PeerScore holds, so a peer with no score
            // and one whose overall score was never set both report -999.
            return -999;
        }
    }

    public int getPeerStScore() {
        return score.stScore;
    }

    public int getPeerbuffScore() {
        return score.buffScore;
    }

    public int getRegion() {
        return region;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean hasPeerScore() {
        return score != null;
    }

    public boolean isConnected() {
        return connected;
    }

    public void removeScore() {
        score = null;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setConnection(DraribexPeerConnection connection) {
        this.connection = connection;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Has the same effect as setConnection; PeerListStorage.updatePeerConnectionInfos calls this
     * one.
     */
    public void updateConnectionInfos(DraribexPeerConnection connection) {
        this.connection = connection;
    }

    /**
     * Overwrites only the descriptive fields; the connection, the connected flag and the score are
     * kept.
     */
    public void updatePeerInfos(Date infoDate, int ip, int country, int region, int city) {
        this.infoDate = infoDate;
        this.ip = ip;
        this.country = country;
        this.region = region;
        this.city = city;
    }

    /**
     * Needs an existing score object, so updatePeerScoreValue must have run first; the int is
     * stored into the double field.
     */
    public void updatePeerScore(int score) {
        this.score.score = score;
    }

    /**
     * On the first call it creates the score, whose overall value stays at -999 until
     * updatePeerScore sets it, because this method writes only the five sub-scores.
     */
    public void updatePeerScoreValue(int posScore, int stScore, int networkScore, int buffScore, int ressourceScore) {
        if (this.score == null) {
            this.score = new PeerScore();
        }
        this.score.posScore = posScore;
        this.score.stScore = stScore;
        this.score.networkScore = networkScore;
        this.score.buffScore = buffScore;
        this.score.ressourceScore = ressourceScore;
    }

    /**
     * Scores that are exactly equal compare as 0, so those peers keep no defined order relative to
     * each other.
     */
    @Override
    public int compareTo(OtherPeerInfosStorage other) {
        // Needs a score on both sides. Returns 1 when the other score is higher and -1 when it is
        // lower, so sorting puts the highest score first.
        if (other.score.score == this.score.score) return 0;
        else {
            // Check if the other peer's score is higher than the score of this peer
            if ((other.score.score - this.score.score) > 0) {
                return 1;
            } else {
                return -1;
            }
        }
    }

}
