package com.draribex.plugin.p2pcom.message;

import java.nio.ByteBuffer;
import java.util.Date;

import org.json.JSONObject;

/**
 * Orders by priority, highest first. Equal priorities fall back to creation time, oldest first.
 */
class DraribexRTCMessage implements Comparable<DraribexRTCMessage> {
    public ByteBuffer buffer;
    public boolean isBinary;
    public Date timestamp;
    public int priority;
    public int size;
    public String requestID;

    public DraribexRTCMessage(JSONObject json, String requestID, int priority) {
        // For JSON, size holds the number of top-level keys, not the byte length. Only binary
        // messages use size in analytics.
        this.size = json.length();
        this.buffer = ByteBuffer.wrap(json.toString().getBytes());
        this.isBinary = false;
        // Date has millisecond resolution. Messages created in the same millisecond compare equal,
        // and the stable Collections.sort keeps their insertion order.
        this.timestamp = new Date();
        this.priority = priority;
        this.requestID = requestID;
    }

    public DraribexRTCMessage(byte[] binary, String requestID, int priority) {
        this.size = binary.length;
        this.buffer = ByteBuffer.wrap(binary);
        this.isBinary = true;
        this.timestamp = new Date();
        this.priority = priority;
        this.requestID = requestID;
    }

    @Override
    public int compareTo(DraribexRTCMessage other) {
        if (this.priority > other.priority) {
            return -1; // This object is higher priority, so it should come first
        } else if (this.priority < other.priority) {
            return 1; // This object is lower priority, so it should come later
        } else {
            // If priorities are the same, compare by timestamp
            if (this.timestamp.before(other.timestamp)) {
                return -1; // This object is older, so it should come first
            } else if (this.timestamp.after(other.timestamp)) {
                return 1; // This object is newer, so it should come later
            } else {
                return 0; // Both priority and timestamp are equal
            }
        }
    }

}
