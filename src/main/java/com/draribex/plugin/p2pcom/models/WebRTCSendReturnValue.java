package com.draribex.plugin.p2pcom.models;

/**
 * The outcome of one send to a peer: whether the message was handed on, why not, and the
 * requestID it goes under (the new one, or that of the request that already exists).
 */
public class WebRTCSendReturnValue {
    public final String peerID;
    public final boolean success;
    public final String message;
    public final WebRTCDraribexRequest existingRequest;
    public final String requestID;

    public WebRTCSendReturnValue(String peerID, boolean success, String message, String requestID) {
        this(peerID, success, message, null, requestID);
    }

    public WebRTCSendReturnValue(String peerID, boolean success, String message, WebRTCDraribexRequest existingRequest, String requestID) {
        this.peerID = peerID;
        this.success = success;
        this.message = message;
        this.existingRequest = existingRequest;
        this.requestID = requestID;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getRequestID() {
        return requestID;
    }

    public String getPeerID() {
        return peerID;
    }
}
