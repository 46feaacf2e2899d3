/*
 * Tracks one request while it runs: the request, the Loader fetching it, a progress snapshot, and
 * the outcome as a result, an error or an HTTP exception. The constructor starts the over, success
 * and abort flags at false; everything else is filled in through setters as the load moves on.
 * getDepth reads through progress, so setProgress must come first. The HTTP exception has its own
 * field because InvalidHTTPResponseException extends Throwable rather than Exception and cannot be
 * stored in error.
 */
package com.draribex.plugin.core.models;

import com.draribex.plugin.core.net.InvalidHTTPResponseException;
import com.draribex.plugin.core.net.Loader;
import com.draribex.plugin.core.net.P2P.LoaderRequestProgression;

public class DraribexRequestProgression {

    public Loader loader;

    // the current information about progression download
    public LoaderRequestProgression progress;

    public DraribexRequest request;

    public DraribexRequestResult result;

    public Exception error;

    public InvalidHTTPResponseException httpException;

    public boolean over;

    public boolean success;

    public boolean abort;

    /**
     * progress, result, error and httpException all start null.
     */
    public DraribexRequestProgression(DraribexRequest request, Loader loader) {
        this.over = false;
        this.success = false;
        this.abort = false;

        this.request = request;
        this.loader = loader;
    }

    /**
     * Throws NullPointerException until setProgress has been called with a non-null value.
     */
    public int getDepth() {
        return progress.getDepth();
    }

    public Exception getError() {
        return error;
    }

    public InvalidHTTPResponseException getHTTPException() {
        return httpException;
    }

    public Loader getLoader() {
        return loader;
    }

    public LoaderRequestProgression getProgress() {
        return progress;
    }

    public DraribexRequest getRequest() {
        return request;
    }

    public DraribexRequestResult getResult() {
        return result;
    }

    /**
     * abort has no setter here and can only be changed through the public field.
     */
    public boolean isAbort() {
        return abort;
    }

    public boolean isOver() {
        return over;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setError(Exception error) {
        this.error = error;
    }

    public void setHTTPException(InvalidHTTPResponseException httpException) {
        this.httpException = httpException;
    }

    public void setLoader(Loader loader) {
        this.loader = loader;
    }

    public void setOver(boolean over) {
        this.over = over;
    }

    public void setProgress(LoaderRequestProgression progress) {
        this.progress = progress;
    }

    public void setRequest(DraribexRequest request) {
        this.request = request;
    }

    public void setResult(DraribexRequestResult result) {
        this.result = result;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
