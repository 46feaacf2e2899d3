/*
 * Holds the key material for sending encrypted messages to one peer, identified by its uuid: the
 * peer's RSA public key, an AES secret key and that AES key in encrypted byte form. Each key stays
 * null until its setter runs, and the matching is-method only reports whether it has been set, so
 * callers can check before use.
 */
package com.draribex.plugin.p2pcom.tracker.security;

import java.security.interfaces.RSAPublicKey;

import javax.crypto.SecretKey;

/**
 * This class holds a peer's encryption keys used to send encrypted messages to him.
 */
public class PeerKeys {
    public String peerUuid;
    public byte[] encryptedAesKey;
    public RSAPublicKey peerPublicKey;
    public SecretKey aesKey;
    public PeerKeys(String peerUuid){
        this.peerUuid = peerUuid;
    }

    public boolean isAESKey(){
        return aesKey != null;
    }

    public boolean isEncryptedAESKey(){
        return encryptedAesKey != null;
    }

    public boolean isPeerPublicKey() {
        return peerPublicKey != null;
    }

    public void setAESKey(SecretKey aesKey){
        this.aesKey = aesKey;
    }

    public void setEncryptedAESKey(byte[] aesKey) {
        this.encryptedAesKey = aesKey;
    }

    public void setPeerPublicKey(RSAPublicKey peerPublicKey) {
        this.peerPublicKey = peerPublicKey;
    }

    public void setPeerUuid(String peerUuid) {
        this.peerUuid = peerUuid;
    }
}
