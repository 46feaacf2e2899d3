/*
 * Mutable holder of a peerID, requestID and type; type has a getter but no setter, so after
 * construction it changes only through the public field.
 */
package com.draribex.plugin.p2pcom.message;

public class CallbackMessage {
    public String peerID;
    public String requestID;
    public String type;

    public CallbackMessage(String peerID,String requestID,String type) {
        this.peerID = peerID;
        this.requestID = requestID;
        this.type = type;
    }

    public String getPeerID() {
        return peerID;
    }

    public void setPeerID(String peerID) {
        this.peerID = peerID;
    }

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public String getType() {
        return this.type;
    }
}
