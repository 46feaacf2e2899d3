package com.draribex.plugin.core.models;

// type of result with or without error
public class ResultP2P {
    // indicate if operation is a success or failure
    public boolean success;

    // the type of operation
    public String type;

    // the peerID
    public String peer;

    // reason of the failure
    public String reason;

    /**
     * The parameter order is peer then type, which differs from the field order.
     */
    public ResultP2P(boolean success, String peer, String type, String reason) {
        this.success = success;
        this.type = type;
        this.peer = peer;
        this.reason = reason;
    }

    public String getPeer() {
        return peer;
    }

    public String getReason() {
        return reason;
    }

    public String getType() {
        return type;
    }

    public boolean isSuccess() {
        return success;
    }
}
