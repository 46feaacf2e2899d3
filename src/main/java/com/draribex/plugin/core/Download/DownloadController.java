/*
 * Runs one blocking download per call. load builds an InputRequest from the URL, manifest and
 * settings, corrects the segment index, and updates shared settings and the tracker. It then hands
 * the request to a new DraribexDownloader and waits until the downloader reports done. While that
 * runs, the downloader is registered by ID so reinitDownload can restart it and release can
 * release it. The finally block removes its map entries and releases it, so none outlive the call.
 */
package com.draribex.plugin.core.Download;

import android.net.Uri;

import com.draribex.plugin.core.models.CurrentRequestsProgress;
import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.models.RequestResult;
import com.draribex.plugin.core.net.InvalidHTTPResponseException;
import com.draribex.plugin.core.services.UtilsService;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.settings.VariableSettings;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.Util;

import java.util.concurrent.ConcurrentHashMap;

import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownloadController {
    public final ConcurrentHashMap<String , DraribexDownloader> downloaders;
    public final ExecutorService executor;
    public final CoreFactory factory;
    /**
     * Progress per downloader keyed by its requestKey; DownloadTask records each sub-request's
     * outcome here, and load removes the entry when it ends.
     */
    public final ConcurrentHashMap<Integer, CurrentRequestsProgress> currentRequestsProgressHashMap = new ConcurrentHashMap<>();
    /**
     * Guards compound work on the two maps, such as lookup-then-restart in reinitDownload and the
     * paired removals at the end of load.
     */
    public final Object lock = new Object();

    public DownloadController(CoreFactory factory) {
        this.downloaders = new ConcurrentHashMap<>();
        this.factory = factory;
        this.executor = Executors.newFixedThreadPool(4);
        init();
    }

    public ConcurrentHashMap<Integer, CurrentRequestsProgress> getCurrentRequestsProgressHashMap() {
        return currentRequestsProgressHashMap;
    }

    public final void init() {
    }

    public RequestResult load(Uri url, OutputStream progressOutputStream, long rangeStart, long rangeLength) throws InvalidHTTPResponseException {
        MyLogger.infos(C.DOWNLOADER,"Starting download for URL: " + url.toString());

        GeneralSettings settings = factory.getGeneralSettings();

        InputRequest input = new InputRequest(url, factory.getManifestService().getManifest(), rangeStart, rangeLength, settings.isNoManifestMode(), factory);
        // The storage URL is the origin URL passed through the settings transform;
        // correctSegmentIndex reads its trailing number.
        input.setStorageUrl(settings.transformUrl(input.getOriginUrl().toString()));
        input.setProgressOutputStream(progressOutputStream);

        // Must come after setStorageUrl, since the correction reads the storage URL.
        correctSegmentIndex(input);

        MyLogger.trace(C.DOWNLOADER,"File saved in storage with:" + settings.getIgnoreTokenInUrls());
        MyLogger.trace(C.DOWNLOADER,"File saved in storage as:" + input.getStorageUrl());

        // For MPD manifests a segment stores floor(duration × 1.2) under its media type, e.g. a
        // 4-second video segment stores 4.0 (4.8 floored) under "video".
        if (factory.getManifestService().getManifest() != null && factory.getManifestService().getManifest().getManifestType().equals("mpd")) {
            if (input.isSegment() && input.getMediaType().equals("video")) {
                settings.getIndexDiff().put("video", Math.floor(input.getDuration() * 1.2));
            } else if (input.isSegment() && input.getMediaType().equals("audio")) {
                settings.getIndexDiff().put("audio", Math.floor(input.getDuration() * 1.2));
            }
        }
        // While no video ID is set, it is taken from the origin URL with the query stripped, so
        // "a/seg12.m4s?t=x" gives "a/seg12.m4s", and shared with the tracker.
        if (settings.getVideoID().equals("")) {
            String videoID = input.getOriginUrl().toString().split("\\?")[0];
            settings.setVideoID(videoID);
            factory.getP2P().factory.tracker().setVideoID(videoID);
        }
        if (factory.getP2P().factory.tracker().isClosed() && input.isSegment() && factory.getGeneralSettings().isActivated()) {
            factory.getP2P().factory.tracker().connect();
        }

        DraribexDownloader downloader = new DraribexDownloader(input, factory, this);
        synchronized (lock) {
            downloaders.put(downloader.downloaderID, downloader);
        }

        // initiateDownload prepares the work for this input and startRequest launches it; the loop
        // below then watches the downloader's flags.
        downloader.startRequest(downloader.initiateDownload(input));

        RequestResult result = null;

        try {
            // Spins while holding the downloader's monitor until downloadDone is set. Once at
            // least one future exists and all are done and not cancelled, manageResult runs. The
            // flag is not cleared, so it runs again on every later pass and the last value is
            // kept.
            synchronized (downloader) {
                boolean allDownloadCompleted = false;
                while (!downloader.downloadDone) {
                    if (downloader.downloadFutures != null && downloader.downloadFutures.size() > 0) {
                        allDownloadCompleted = true;
                        for (Future<Boolean> future : downloader.downloadFutures) {
                            if (!future.isDone() || future.isCancelled())
                                allDownloadCompleted = false;
                        }
                    }
                    if (allDownloadCompleted) {
                        result = downloader.manageResult();
                    }
                }
                // An aborted download with no result returns an empty byte array tagged "aborted";
                // other cases may still return null.
                if (downloader.isAborted && result == null) {
                    result = new RequestResult(new byte[0], "aborted");
                }
            }
            MyLogger.infos(C.DOWNLOADER,"Download finished for URL: " + url.toString() + " with length: " + (result == null || result.getData() == null ? "none" : result.getData().length));
            return result;
        } finally {
            // cleanup resources in every case
            synchronized (lock) {
                currentRequestsProgressHashMap.remove(downloader.requestKey);
                downloaders.remove(downloader.downloaderID);
            }
            downloader.release();
        }
    }

    /**
     * Restarts a registered downloader with its own input and the given forceHTTP value; IDs
     * already removed by a finished load are ignored, and the lock keeps this from overlapping
     * that removal.
     */
    public void reinitDownload(String downloaderID,boolean isForceHttp){
        synchronized (lock) {
            DraribexDownloader downloader = downloaders.get(downloaderID);
            if(downloader != null) {
                InputRequest input = downloader.inputRequest;
                input.forceHTTP = isForceHttp;
                downloader.startRequest(downloader.initiateDownload(input));
            }
        }

    }

    /**
     * Releases every registered downloader without removing it; each load call still removes its
     * own entry.
     */
    public void release() {
        synchronized (lock) {
            for (String key : downloaders.keySet()) {
                downloaders.get(key).release();
            }
        }
    }

    /**
     * Acts only on segment requests with URL checking and index modification on, and only when the
     * storage URL ends in a valid number. A matching number, or the first one seen, sets
     * idInUrlMatchedOnce. After that, a mismatch such as index 10 against URL number 12 sets the
     * index to 12 and deletes stored segments of that media type from 12 upward. Exceptions are
     * logged only when they have a message and never reach load.
     */
    public final void correctSegmentIndex(InputRequest request) {
        try {

            GeneralSettings settings = factory.getGeneralSettings();
            VariableSettings variableSettings = factory.getVariableSettings();
            UtilsService utils = factory.getUtilsService();

            if (settings.getCheckUrls() && request.isSegment() && variableSettings.useIndexModification) {
                Double numberInUrl = utils.getLastNumberIfValid(request.getStorageUrl());

                if (numberInUrl != null && !numberInUrl.isNaN()) {
                    if (numberInUrl.doubleValue() != request.getIndex() && variableSettings.idInUrlMatchedOnce) {
                        request.setIndex(numberInUrl);
                        factory.getP2P().factory.getVideoStorage().deleteSegmentAndAbove(Util.parseMediaType(request.getMediaType()), settings.getVideoID(), request.getIndex());
                    } else {
                        variableSettings.idInUrlMatchedOnce = true;
                    }
                }
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                MyLogger.error(C.DOWNLOADER,"Error while managing incorrect segment numbers: " + e.getMessage());
                e.printStackTrace();
            }
        }

    }
}
