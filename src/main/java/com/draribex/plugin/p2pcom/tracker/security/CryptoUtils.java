package com.draribex.plugin.p2pcom.tracker.security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.draribex.plugin.utils.P2PFactory;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cryptographic helpers for tracker messages: RSA key generation and decoding of received messages.
 */
public class CryptoUtils {
    public final P2PFactory factory;
    public final int keySize = 2048;
    public final int aesKeySize = 256;

    public CryptoUtils(P2PFactory factory){
        this.factory = factory;
    }

    /**
     * Decodes a message received by the Tracker from another peer.
     * Only messages sent without AES encryption (empty "iv" and "aeskey") are decoded.
     * @param payload The json message received by the Tracker from another peer
     * @param privateKey The private RSA key of this session, not used
     * @return The decoded message, or an empty string if the message is AES encrypted or malformed
     */
    public String decryptMessage(JSONObject payload, PrivateKey privateKey){
        // getString throws JSONException when "iv" or "aeskey" is absent, so such a payload ends
        // in the catch and returns "". "dataEnc" is decoded only when both keys are present and
        // empty.
        try {
            //If AES is not used.
            if (payload.getString("iv").equals("") && payload.getString("aeskey").equals("")) {
                // The decoded bytes become text in the platform default charset. Invalid Base64
                // raises IllegalArgumentException, which ends in the catch below as well.
                return new String( Base64.decode(payload.getString("dataEnc"), Base64.DEFAULT));
            }
        }catch (JSONException | IllegalArgumentException e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Creates a new RSA key pair for this Tracker session.
     * @return The key pair, or null if it could not be generated
     */
    public KeyPair generateRSAKey(){
        KeyPair keyPair = null;
        try{
            KeyPairGenerator keyPairGenerator =
                    KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA);
            // The key is limited to a SHA-256 digest and OAEP padding, so any Cipher used with it
            // must be set up with those same parameters.
            AlgorithmParameterSpec spec = new KeyGenParameterSpec.Builder("key1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .build();
            keyPairGenerator.initialize(spec);
            keyPair = keyPairGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return keyPair;
    }
}
