/*
 * Plain mutable holder for an index, a peer string, a reason, a quality and two integers, before
 * and after, with a getter and setter for each. Nothing is validated, and the public fields can
 * also be written directly. The index is a long while the other numbers are ints.
 */
package com.draribex.plugin.core.models;

public class P2PFailedDescription {
    public long index;
    public String peer;
    public String reason;
    public int quality;
    public int before;
    public int after;

    public int getAfter() {
        return after;
    }

    public int getBefore() {
        return before;
    }

    public long getIndex() {
        return index;
    }

    public String getPeer() {
        return peer;
    }

    public int getQuality() {
        return quality;
    }

    public String getReason() {
        return reason;
    }

    public void setAfter(int after) {
        this.after = after;
    }

    public void setBefore(int before) {
        this.before = before;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public void setPeer(String peer) {
        this.peer = peer;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
