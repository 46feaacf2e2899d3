/*
 * Public, mutable tallies of requests and their outcomes kept under one label; each count starts
 * at zero.
 */
package com.draribex.plugin.core.services;

/**
 * Counters kept under a label.
 */

class OutputData {
    public String label;
    public OutputData(String label) {
        this.label = label;
    }
    public int requestCount=0;
    public int successCount=0;
    public int failureCount=0;
    public int retryCount=0;
    public int skipCount=0;
    public int timeoutCount=0;

}
