/*
 * Holds the outcome of selecting data for a request in plain public fields: the bytes, any error
 * or HTTP exception, quality, server type, and abort, readiness and completion flags.
 */
package com.draribex.plugin.core.Download;

import com.draribex.plugin.core.models.DraribexRequestResult;
import com.draribex.plugin.core.net.InvalidHTTPResponseException;

public class DataSelectionResult {

    public DraribexRequestResult result;
    public byte[] data;
    public Exception error;
    public boolean allOver;
    public int quality;
    public boolean isAbort;
    public String serverType;
    public boolean dataReady;
    public InvalidHTTPResponseException httpException;

    /**
     * A new result counts as over, not aborted, not ready, with no data and quality -1.
     */
    public DataSelectionResult() {
        this.allOver = true;
        this.isAbort = false;
        this.dataReady = false;
        this.data = null;
        this.quality = -1;
        this.serverType = "server";
    }
}
