/*
 * Runs one sub-request of a downloader on a worker thread and reports the outcome through the
 * shared progress map, not the return value. It finds the CurrentRequestsProgress for the
 * downloader's requestKey, loads the request through the Loader, and marks the matching
 * progression over. The progression then carries a success flag with a result, an HTTP exception,
 * or an error. If a failure finds no progression, the task flags the downloader to reissue
 * requests and may force it to HTTP only. If a failure finds no progress entry at all, it marks
 * the downloader done.
 */
package com.draribex.plugin.core.Download;

import com.draribex.plugin.core.models.CurrentRequestsProgress;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.models.DraribexRequestProgression;
import com.draribex.plugin.core.models.DraribexRequestResult;
import com.draribex.plugin.core.net.InvalidHTTPResponseException;
import com.draribex.plugin.core.net.Loader;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.MyLogger;

import java.util.Objects;

import java.util.concurrent.Callable;

public class DownloadTask implements Callable<Boolean> {

    public DraribexRequest request;
    public DraribexDownloader downloader;
    public DownloadController controller;
    public Loader loader;

    public DownloadTask(DraribexDownloader downloader, DownloadController controller, Loader loader, DraribexRequest request) {
        this.downloader = downloader;
        this.controller = controller;
        this.loader = loader;
        this.request = request;
        Thread.currentThread().setName("Downloader Thread");
    }

    @Override
    public Boolean call() throws Exception {
        try {
            CurrentRequestsProgress progress = controller.getCurrentRequestsProgressHashMap().get(downloader.requestKey);
            // Without a progress entry for the key, the task does nothing and still returns true.
            if (progress != null) {
                //No need to verify for null here because it is done on top of function
                DraribexRequestResult result = loader.load(request, Objects.requireNonNull(controller.getCurrentRequestsProgressHashMap().get(downloader.requestKey)).getInputRequest());
                if (progress.getRequests() != null) {
                    DraribexRequestProgression progression = progress.getRequests().get(request.getID());
                    if (progression != null) {
                        progression.setOver(true);
                        // A null loader result counts as a failure with a generic error, so the
                        // progression is marked over either way.
                        if (result != null) {
                            progression.setSuccess(true);
                            progression.setResult(result);
                        } else {
                            progression.setSuccess(false);
                            progression.setError(new Exception("Error : loader result is null"));
                        }
                    }
                }
            }


        } catch (InvalidHTTPResponseException e) {
            // HTTP failures keep the exception itself through setHTTPException, apart from the
            // generic error field; missing progress or progression entries are skipped.
            MyLogger.error(C.DOWNLOADER,"Error while downloading in HTTP for " + request.getMediaType() + " segment " + request.getIndex());
            MyLogger.debug(C.DOWNLOADER,"Error details :  " + e.getMessage());
            CurrentRequestsProgress progress = controller.getCurrentRequestsProgressHashMap().get(downloader.requestKey);
            if (progress != null && progress.getRequests() != null) {
                DraribexRequestProgression progression = progress.getRequests().get(request.getID());
                if (progression != null) {
                    progression.setOver(true);
                    progression.setSuccess(false);
                    progression.setHTTPException(e);
                }
            }
        } catch (Throwable t) {
            // Any other failure, including one thrown by the loader, is handled according to how
            // much progress state still exists for this downloader.
            MyLogger.error(C.DOWNLOADER,"Error in downloading thread for " + request.getMediaType() + " segment " + request.getIndex());
            CurrentRequestsProgress progress = controller.getCurrentRequestsProgressHashMap().get(downloader.requestKey);
            if (progress != null) {
                if (progress.getRequests() != null) {
                    DraribexRequestProgression progression = progress.getRequests().get(request.getID());
                    if (progression != null) {
                        progression.setOver(true);
                        progression.setSuccess(false);
                        // Only the message is carried over, not the throwable's type or stack.
                        progression.setError(new Exception(t.getMessage()));
                    } else {
                        // The failure is counted, and once the count reaches maxConnections the
                        // downloader is switched to HTTP only, e.g. on the third failure with
                        // maxConnections 3. In both branches requestsMissing signals it to reissue
                        // requests.
                        downloader.pendingCount.incrementAndGet();
                        MyLogger.error(C.DOWNLOADER,"Error while downloading but no request with currentID array sending signal to reinit download");
                        if (downloader.pendingCount.get() >= downloader.maxConnections) {
                            MyLogger.warning(C.DOWNLOADER,"Forcing HTTP to download segment after to many failed");
                            downloader.httpOnly = true;
                            downloader.requestsMissing = true;
                        } else {
                            downloader.requestsMissing = true;
                        }
                    }
                } else {
                    // This branch does not add to pendingCount, so the HTTP-only switch depends
                    // only on failures counted in the branch above.
                    MyLogger.error(C.DOWNLOADER,"Error while downloading but no requests array sending signal to reinit download");
                    if (downloader.pendingCount.get() >= downloader.maxConnections) {
                        MyLogger.warning(C.DOWNLOADER,"Forcing HTTP to download segment after too many failed");
                        downloader.httpOnly = true;
                        downloader.requestsMissing = true;
                    } else {
                        downloader.requestsMissing = true;
                    }

                }
            } else {
                // Setting downloadDone ends the wait loop in DownloadController.load.
                MyLogger.trace(C.DOWNLOADER,"Error while downloading no request found");
                downloader.downloadDone = true;
            }
        }

        return true;
    }
}
