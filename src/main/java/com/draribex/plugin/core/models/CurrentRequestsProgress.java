/*
 * Holds the progress of one input request: the request itself, and its outgoing requests keyed by
 * integer ID. It also carries flags for pending new requests, abort and retry, plus a start time
 * taken when the object is created.
 */
package com.draribex.plugin.core.models;

import java.util.Date;
import java.util.HashMap;

public class CurrentRequestsProgress {

    public InputRequest inputRequest;
    public boolean newRequestsPending = false;
    public boolean abort = false;
    public Date startDate = new Date();

    /**
     * Final and created once; getRequests returns this same map, so entries callers add or remove
     * are seen by every holder of the object.
     */
    private final HashMap<Integer, DraribexRequestProgression> requests = new HashMap<>();

    public boolean inRetry = false;

    /**
     * Inverse of newRequestsPending, which starts false, so a fresh object reports no new requests
     * pending.
     */
    public boolean noNewRequestsPending(){
        return !newRequestsPending;
    }

    public CurrentRequestsProgress(InputRequest inputRequest) {
        this.inputRequest = inputRequest;
    }

    public InputRequest getInputRequest() {
        return inputRequest;
    }

    public HashMap<Integer, DraribexRequestProgression> getRequests() {
        return requests;
    }

    public Date getStartDate() { return startDate; }

    public boolean isAbort() {
        return abort;
    }

    public boolean isInRetry() {
        return inRetry;
    }

    public void setInRetry(boolean inRetry) {
        this.inRetry = inRetry;
    }

    public void setInputRequest(InputRequest inputRequest) {
        this.inputRequest = inputRequest;
    }

    public void setNewRequestsPending(boolean newRequestsPending) {
        this.newRequestsPending = newRequestsPending;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
