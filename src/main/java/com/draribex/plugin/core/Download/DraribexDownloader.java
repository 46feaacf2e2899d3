/*
 * Runs one media fetch (a manifest, init segment, media segment or data request) by asking the
 * decision manager for a set of HTTP or peer requests, running them as tasks on the controller's
 * executor and turning the first successful result into the returned bytes. initiateDownload must
 * come first: it sets requestKey and puts a CurrentRequestsProgress under that key in the
 * controller's shared map, and every other method finds its state through that entry. startRequest
 * adds one progression per request under a numeric id, and reportProgress feeds loader progress
 * into it and may launch more requests. manageResult reads the entry through selectData, then
 * stores or parses the data and updates analytics. It then returns the bytes, gives up, or removes
 * the entry and asks the controller to restart; restarts are counted per origin URL.
 */
package com.draribex.plugin.core.Download;

import android.net.Uri;

import com.draribex.plugin.core.decision.DecisionManager;
import com.draribex.plugin.core.models.CurrentRequestsProgress;
import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.models.DraribexRequestProgression;
import com.draribex.plugin.core.models.RequestResult;
import com.draribex.plugin.core.net.HTTP.HTTPLoader;
import com.draribex.plugin.core.net.HTTP.SimpleHTTPLoader;
import com.draribex.plugin.core.net.InvalidHTTPResponseException;
import com.draribex.plugin.core.net.Loader;
import com.draribex.plugin.core.net.P2P.LoaderRequestProgression;
import com.draribex.plugin.core.net.P2P.P2PLoader;
import com.draribex.plugin.core.services.AnalyticsService;
import com.draribex.plugin.manifest.DASH.DraribexDashManifest;
import com.draribex.plugin.manifest.DASH.parser.DashManifestParser;
import com.draribex.plugin.manifest.HLS.DraribexHLSManifest;
import com.draribex.plugin.manifest.HLS.parser.HlsPlaylistParser;
import com.draribex.plugin.manifest.DraribexManifestParser;
import com.draribex.plugin.p2pcom.DraribexP2P;
import com.draribex.plugin.p2pcom.models.Range;
import com.draribex.plugin.p2pcom.models.storage.MediaData;
import com.draribex.plugin.p2pcom.storage.MediaStorage;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.utils.Assertions;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.UriUtil;
import com.draribex.plugin.utils.Util;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance serves one input request at a time; its per-download state lives partly in these
 * fields and partly in the controller's map entry under requestKey.
 */
public class DraribexDownloader {
    /**
     * Random id handed to downloadController.reinitDownload so the controller can tell which
     * downloader to restart.
     */
    public String downloaderID;
    /**
     * manageResult takes the retry key, index, media type and quality from this field, while other
     * checks read the input request stored in the map entry.
     */
    public InputRequest inputRequest;
    /**
     * Set true when manageResult returns data or gives up, and when executeTasks is interrupted.
     */
    public boolean downloadDone = false;
    /**
     * When true, manageResult skips data selection, clears the flag and asks the controller for a
     * restart with the multi-retry flag set.
     */
    public boolean requestsMissing = false;
    /**
     * Makes startRequest build HTTP loaders even for requests whose server type is "peer".
     */
    public boolean httpOnly;
    /**
     * Chosen in initiateDownload from the kind of request and passed to the decision manager at
     * start, on progress and at the end; stays DATA if none of the kind checks match.
     */
    public DecisionManager.DecisionType decisionType = DecisionManager.DecisionType.DATA;
    /**
     * Shared with the controller; invokeAll on it blocks the calling thread until every submitted
     * task finishes.
     */
    public ExecutorService executor;
    public CoreFactory coreFactory;
    public DownloadController downloadController;
    /**
     * Hash code of the input request, used as the key into the controller's progress map; unset
     * until initiateDownload runs.
     */
    public int requestKey;
    /**
     * Reset to 0 by initiateDownload, so request ids are 0, 1, 2 and so on within one download and
     * double as keys in the entry's progression map.
     */
    public final AtomicInteger requestIdCounter = new AtomicInteger();
    public final AtomicInteger pendingCount = new AtomicInteger();
    /**
     * Futures from the most recent invokeAll; each executeTasks call replaces the list.
     */
    public List<Future<Boolean>> downloadFutures;
    public int maxConnections = 5;
    /**
     * Compared with the stored retry count for the origin URL. With 3, the count goes 0, 1, 2, 3
     * over four restarts, and the fifth failure gives up.
     */
    public int maxRetries = 3;
    /**
     * Set when invokeAll is interrupted; manageResult then returns an empty "aborted" result.
     */
    public boolean isAborted = false;
    /**
     * Retry counts keyed by the origin URL string; an entry is removed when a download succeeds or
     * gives up.
     */
    public ConcurrentHashMap<String, Integer> retryCounts;
    /**
     * The executor comes from the controller. requestKey and the map entry are not set until
     * initiateDownload runs.
     */
    public DraribexDownloader(InputRequest inputRequest, CoreFactory coreFactory, DownloadController downloadController) {

        this.inputRequest = inputRequest;
        this.coreFactory = coreFactory;
        this.downloadController = downloadController;
        this.downloaderID = UUID.randomUUID().toString();
        this.executor = downloadController.executor;
        this.retryCounts = new ConcurrentHashMap<>();
    }

    /**
     * Returns true when no progression's request has server type "server", which includes an empty
     * map. manageResult uses it to allow a retry when all requests went to peers.
     */
    public final boolean hasNoServerRequest(HashMap<Integer, DraribexRequestProgression> requests) {
        for (Map.Entry<Integer, DraribexRequestProgression> entryRequest : requests.entrySet()) {
            if (entryRequest.getValue().getRequest().getServerType().equals("server")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a DataSelectionResult from the map entry for requestKey, and throws
     * NullPointerException if that entry is missing. An aborted entry sets only isAbort. For
     * manifest, init, data and segment requests it returns the first successful, non-aborted
     * progression it meets in map iteration order. Otherwise it carries the error and HTTP
     * exception of the last failed progression seen.
     */
    public final DataSelectionResult selectData() {
        MyLogger.trace(C.DOWNLOADER, "Starting data selection");
        DataSelectionResult dataSelectionResult = new DataSelectionResult();
        if ( Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).isAbort()) {
            MyLogger.trace(C.DOWNLOADER, "Request aborted cancelling data selection");
            dataSelectionResult.isAbort = true;
            return dataSelectionResult;
        }
        // Sets allOver to false if any progression is still running; for the four known kinds this
        // is worked out again below.
        for(Map.Entry<Integer, DraribexRequestProgression> entryProgression : Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).getRequests().entrySet())
        {
            if(!entryProgression.getValue().isOver()) dataSelectionResult.allOver = false;
        }
        // Only these four kinds get data picked; any other kind returns a result with only allOver
        // possibly set.
        if(Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).getInputRequest().isManifest() ||
                Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).getInputRequest().isInit() ||
                Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).getInputRequest().isData() ||
                Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).getInputRequest().isSegment())
        {
            // Starts from true and is cleared by any unfinished progression seen before the loop
            // stops.
            dataSelectionResult.allOver = true;
            for(Map.Entry<Integer, DraribexRequestProgression> entryProgression : Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).getRequests().entrySet())
            {
                DraribexRequestProgression progression = entryProgression.getValue();

                if(!progression.isOver())
                {
                    dataSelectionResult.allOver = false;
                }
                // The break means progressions after the first success are not checked. allOver
                // can therefore be true while later requests are still running: with ids 0
                // (succeeded) and 1 (running), the loop stops at 0 if 0 comes first.
                if(!progression.isAbort() && progression.isSuccess())
                {
                    dataSelectionResult.dataReady = true;
                    dataSelectionResult.result = progression.getResult();
                    dataSelectionResult.data = progression.getResult().getData();
                    dataSelectionResult.quality = progression.getRequest().getQuality();
                    dataSelectionResult.serverType = progression.getRequest().getServerType();
                    break;
                } else if (progression.isOver() && !progression.isSuccess()) {
                    dataSelectionResult.error = progression.getError();
                    dataSelectionResult.httpException = progression.getHTTPException();
                }

            }

            return dataSelectionResult;
        }
        else
        {
            // Falls through to return the result without data and with dataReady left at its
            // default.
            MyLogger.debug(C.DOWNLOADER, "Request is not a manifest, init, data or segment");
        }
        return dataSelectionResult;
    }

    /**
     * Gets a new download ready and returns the decision manager's first list of requests; it does
     * not start them. The URL is reset to the origin URL before the key is taken. The new progress
     * entry replaces any earlier entry under the same key.
     */
    public ArrayList<DraribexRequest> initiateDownload(InputRequest inputRequest)
    {
        MyLogger.infos(C.DOWNLOADER, "Initiating Download " + inputRequest.getOriginUrl());
        DecisionManager decisionManager = coreFactory.getDecisionManager();
        inputRequest.setUrl(inputRequest.getOriginUrl());
        // The map key; every later lookup in this class uses it.
        requestKey = inputRequest.hashCode();
        // Request ids start again at 0 for each new download.
        requestIdCounter.set(0);
        if (inputRequest.isManifest()) {
            MyLogger.trace(C.DOWNLOADER, "Initiate Downloader Manifest");
            this.decisionType = DecisionManager.DecisionType.MANIFEST;
        } else if (inputRequest.isSegment()) {
            MyLogger.trace(C.DOWNLOADER, "Initiate Downloader Segment");
            this.decisionType = DecisionManager.DecisionType.SEGMENT;
        } else if (inputRequest.isInit()) {
            MyLogger.trace(C.DOWNLOADER, "Initiate Downloader Init");
            this.decisionType = DecisionManager.DecisionType.INIT;
        } else if (inputRequest.isData()) {
            MyLogger.trace(C.DOWNLOADER, "Initiate Downloader Data");
            this.decisionType = DecisionManager.DecisionType.DATA;
        }
        // A fresh entry with no progressions; startRequest fills it.
        CurrentRequestsProgress currentRequestsProgress = new CurrentRequestsProgress(inputRequest);
        downloadController.getCurrentRequestsProgressHashMap().put(requestKey, currentRequestsProgress);
        return decisionManager.startDecision(this.decisionType, inputRequest);
    }

    /**
     * Called on success and on giving up, so a later download of the same URL starts counting from
     * zero.
     */
    public final void resetRetryCount(String url) {
        this.retryCounts.remove(url);
    }
    /**
     * Settles the download from the progressions' state. The whole body is synchronized on this
     * instance, so concurrent calls run one at a time. Returns data with its server type on
     * success, an empty "aborted" result on abort, null data with "abort" on giving up, and null
     * when nothing is final yet or a restart was scheduled. Throws the recorded HTTP exception
     * when every request is over without data.
     */
    public RequestResult manageResult() throws InvalidHTTPResponseException {
        synchronized (this) {
            MyLogger.trace(C.DOWNLOADER, "Starting request result managment");
            GeneralSettings generalSettings = coreFactory.getGeneralSettings();
            AnalyticsService analyticsService = coreFactory.getAnalyticsService();
            DraribexP2P p2p = coreFactory.getP2P();
            // A missing entry, for example after success already removed it, skips everything and
            // returns null.
            if (this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey) != null && !this.requestsMissing) {
                DataSelectionResult dataSelectionResult = selectData();
                // Checks both the entry's abort flag and isAborted, which an interrupted invokeAll
                // sets.
                if(dataSelectionResult.isAbort || this.isAborted)
                {
                    return new RequestResult(new byte[0], "aborted");
                }
                // When every request is over without data and an HTTP exception was recorded, it
                // is thrown instead of going through the retry logic. Only failures with no HTTP
                // exception reach the retry code.
                boolean allOver = dataSelectionResult.allOver;
                if (allOver)
                {
                    //throw error
                    if (dataSelectionResult.httpException != null && !dataSelectionResult.dataReady) throw dataSelectionResult.httpException;
                }

                // Nothing else happens until every request is over; until then the method returns
                // null.
                if(allOver)
                {
                    // The end decision sees the entry before any of the steps below change or
                    // remove it.
                    coreFactory.getDecisionManager().startEndDecision(this.decisionType,downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey),dataSelectionResult, coreFactory);
                    // The input request index is recorded as the current segment number for video
                    // or audio in the peer info storage.
                    double index = Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).getInputRequest().getIndex();
                    String mediaType = Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).getInputRequest().getMediaType();

                    // Stays empty for media types other than video and audio, which never reach
                    // postData.
                    String docType = "";
                    if(mediaType.equals("video")) {
                        this.coreFactory.getP2P().factory.peerInfosStorage().setSegmentNumber(index);
                        docType = "video";
                    } else if (mediaType.equals("audio")) {
                        this.coreFactory.getP2P().factory.peerInfosStorage().setAudioSegmentNumber(index);
                        docType = "audio";
                    }
                    // Success path; the failure path starts after this block.
                    if(dataSelectionResult.dataReady)
                    {


                        // Media is stored unless this is a manifest and no-manifest mode is off.
                        // In no-manifest mode even manifest requests take this branch.
                        if(generalSettings.isNoManifestMode() || !Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).getInputRequest().isManifest())
                        {
                            // Init segments are only logged and are not posted to storage.
                            if(Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).getInputRequest().isInit())
                            {
                                MyLogger.trace(C.DOWNLOADER, "Managing init segment");
                            }
                            else if(mediaType.equals("video") || mediaType.equals("audio"))
                            {
                                // The index comes from this.inputRequest, while the storage URL
                                // comes from the input request in the map entry.
                                p2p.factory.getVideoStorage().postData(Util.parseMediaType(docType),generalSettings.getVideoID(), inputRequest.getIndex(), dataSelectionResult.quality, dataSelectionResult.data, Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).getInputRequest().getStorageUrl());
                            }
                        }
                        else {
                            // Manifest path: the type "MPD" selects DASH parsing, and anything
                            // else is parsed as HLS.
                            DraribexManifestParser parser = coreFactory.getDraribexManifestParser();
                            Uri manifestUri = Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).getInputRequest().getUrl();
                            if (
                                    Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).getInputRequest().getManifestType().equals("MPD")) {
                                DashManifestParser manifestParser = new DashManifestParser();
                                try {
                                    DraribexDashManifest manifest = parser.ParseDashManifest(manifestParser.parse(Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).getInputRequest().getUrl(), new ByteArrayInputStream(dataSelectionResult.data)), coreFactory);

                                    // The manifest is saved before analytics work, so an analytics
                                    // failure below does not stop it being saved.
                                    this.coreFactory.getManifestService().saveManifest(manifest);

                                    // Pick the period that started most recently before now
                                    long nowMillis = new Date().getTime();
                                    // Worked example: availabilityStartTimeMs 1,000,000, period
                                    // starts 0 and 600,000, now 1,700,000. The differences are
                                    // 700,000 and 100,000, so period 1 is picked. Periods starting
                                    // at or after now are skipped, and index 0 is kept if all of
                                    // them are.
                                    long minDifference = Long.MAX_VALUE;
                                    int bestPeriodNum = 0;
                                    for (int i = 0; i < manifest.rawManifest.periods.size(); i++) {
                                        long periodStart = manifest.rawManifest.availabilityStartTimeMs + manifest.rawManifest.periods.get(i).startMs;
                                        if (periodStart < nowMillis) {
                                            long difference = nowMillis - periodStart;
                                            if (difference < minDifference) {
                                                minDifference = difference;
                                                bestPeriodNum = i;
                                            }
                                        }
                                    }

                                    //Set the analytics values
                                    analyticsService.protocol = "dash";
                                    // Stream type comes from the manifest's live flag.
                                    if (manifest.isLive())
                                        analyticsService.stream_type = "live";
                                    else analyticsService.stream_type = "vod";

                                        // All segment analytics use the first video playlist of
                                        // the chosen period. Any exception here, such as an empty
                                        // list, is only logged.
                                        try {
                                            analyticsService.q_nbr = manifest.getVideoPlaylists().size();
                                            // Takes the duration in microseconds of the first
                                            // segment available now (milliseconds times 1000) and
                                            // turns it into whole seconds: 3,840,000 µs becomes
                                            // 3.84 and rounds to 4.
                                            analyticsService.seg_dur = Math.round( ((float) manifest.getVideoPlaylistsForPeriod(bestPeriodNum).get(0).multiSegmentRepresentation.getDurationUs(manifest.getVideoPlaylistsForPeriod(bestPeriodNum).get(0).multiSegmentRepresentation.getFirstAvailableSegmentNum(manifest.rawManifest.getPeriodDurationUs(bestPeriodNum), new Date().getTime() * 1000L),manifest.rawManifest.getPeriodDurationUs(bestPeriodNum)) / 1000000f));
                                            analyticsService.seg_nbr = manifest.getVideoPlaylistsForPeriod(bestPeriodNum).get(0).multiSegmentRepresentation.getSegmentCount(manifest.rawManifest.getPeriodDurationUs(bestPeriodNum));
                                            // The extension is taken from the first available
                                            // segment's URL, resolved against the playlist's first
                                            // base URL.
                                            analyticsService.seg_ext = UriUtil.getFileExtension (manifest.getVideoPlaylistsForPeriod(bestPeriodNum).get(0).multiSegmentRepresentation.getSegmentUrl(manifest.getVideoPlaylistsForPeriod(bestPeriodNum).get(0).multiSegmentRepresentation.getFirstAvailableSegmentNum(manifest.rawManifest.getPeriodDurationUs(bestPeriodNum), new Date().getTime() * 1000L)).resolveUriString(manifest.getVideoPlaylistsForPeriod(bestPeriodNum).get(0).multiSegmentRepresentation.baseUrls.get(0).toString()));
                                        } catch (Exception e)
                                        {
                                            MyLogger.error(C.DOWNLOADER, "Error getting Segment information for analytics");
                                        }
                                    }
                                     catch (IOException e) {
                                    MyLogger.error(C.DOWNLOADER, "Error parsing DASH manifest");
                                    e.printStackTrace();
                                }

                            }
                            else
                            {
                                try {
                                    // The first HLS manifest after haveMaster is cleared is parsed
                                    // as the master. Setting the flag makes every later HLS
                                    // manifest go through the media-playlist branch.
                                    if(!this.coreFactory.getManifestService().isHaveMaster())
                                    {
                                        MyLogger.debug(C.DOWNLOADER, "Parsing HLS Master manifest");
                                        HlsPlaylistParser playlistParser = new HlsPlaylistParser();
                                        com.draribex.plugin.manifest.HLS.parser.HlsPlaylist hlsPlaylist = playlistParser.parse(manifestUri, new ByteArrayInputStream(dataSelectionResult.data));
                                        DraribexHLSManifest manifest = parser.ParseHLSManifest(hlsPlaylist, coreFactory.getManifestService(), coreFactory);
                                        coreFactory.getManifestService().saveManifest(manifest);
                                        coreFactory.getManifestService().setHaveMaster(true);
                                        this.coreFactory.getAnalyticsService().protocol = "hls";
                                        // Counts variants whose format height is above -1 as video
                                        // qualities. Heights 720, 1080 and -1 give 2.
                                        if(hlsPlaylist instanceof com.draribex.plugin.manifest.HLS.parser.HlsMultivariantPlaylist) {
                                            long videoStreamCount = 0;
                                            for(com.draribex.plugin.manifest.HLS.parser.HlsMultivariantPlaylist.Variant variant: ((com.draribex.plugin.manifest.HLS.parser.HlsMultivariantPlaylist) hlsPlaylist).variants) {
                                                if(variant.format.height > -1) videoStreamCount++;
                                            }

                                            this.coreFactory.getAnalyticsService().q_nbr = videoStreamCount;
                                        }
                                        MyLogger.debug(C.DOWNLOADER, "HLS Master manifest parsed");
                                    }
                                    else
                                    {
                                        // Media playlist path; protocol, stream type and segment
                                        // figures are refreshed on each media playlist.
                                        MyLogger.debug(C.DOWNLOADER, "Parsing HLS Media manifest");
                                        HlsPlaylistParser playlistParser = new HlsPlaylistParser();
                                        com.draribex.plugin.manifest.HLS.parser.HlsPlaylist hlsPlaylist = playlistParser.parse(manifestUri, new ByteArrayInputStream(dataSelectionResult.data));
                                        DraribexHLSManifest manifest = parser.ParseHLSManifest(hlsPlaylist, coreFactory.getManifestService(), coreFactory);
                                        coreFactory.getManifestService().saveManifest(manifest);

                                        this.coreFactory.getAnalyticsService().protocol = "hls";
                                        if(hlsPlaylist instanceof com.draribex.plugin.manifest.HLS.parser.HlsMediaPlaylist) {
                                            // A playlist with an end tag counts as VOD; otherwise
                                            // it counts as live.
                                            if(((com.draribex.plugin.manifest.HLS.parser.HlsMediaPlaylist) hlsPlaylist).hasEndTag)
                                            {
                                                this.coreFactory.getAnalyticsService().stream_type = "vod";
                                            }
                                            else {
                                                this.coreFactory.getAnalyticsService().stream_type = "live";
                                            }

                                            this.coreFactory.getAnalyticsService().seg_nbr = ((com.draribex.plugin.manifest.HLS.parser.HlsMediaPlaylist) hlsPlaylist).segments.size();
                                            // Uses only the first segment: a durationUs of
                                            // 6,000,000 gives 6 seconds. The extension also comes
                                            // from that segment's URL.
                                            this.coreFactory.getAnalyticsService().seg_dur = Math.round (  ((com.draribex.plugin.manifest.HLS.parser.HlsMediaPlaylist) hlsPlaylist).segments.get(0).durationUs / 1000000f);
                                            this.coreFactory.getAnalyticsService().seg_ext = UriUtil.getFileExtension(((com.draribex.plugin.manifest.HLS.parser.HlsMediaPlaylist) hlsPlaylist).segments.get(0).url);
                                        }

                                        MyLogger.debug(C.DOWNLOADER, "HLS Media manifest parsed");
                                    }
                                } catch (IOException e) {
                                    MyLogger.error(C.DOWNLOADER, "Error parsing HLS manifest");
                                    e.printStackTrace();
                                }
                            }
                            // Manifest metrics use the size of the raw downloaded bytes, whether
                            // or not parsing succeeded.
                            analyticsService.manageManifestMetrics(dataSelectionResult.data.length);
                        }
                        // Segment metrics are taken only for video or audio segments and get the
                        // whole progress entry.
                        if(Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).getInputRequest().isSegment() && (Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).getInputRequest().getMediaType().equals("video") ||  Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).getInputRequest().getMediaType().equals("audio")))
                        {
                            analyticsService.manageMetrics(Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)));
                        }
                        // When the peer layer reports a download figure above 0, the result's
                        // start date is rebuilt from it. For 1,000,000 bytes and a figure of
                        // 8,000, timeMilli is 1,000 and the start is set 1,000,000 ms before the
                        // end date.
                        if(p2p.getMyDownload() > 0)
                        {

                                                        dataSelectionResult.result.setEndDate(new Date());
                                                        long timeMilli = (long) (dataSelectionResult.data.length * 8L / p2p.getMyDownload());
                                                        dataSelectionResult.result.setStartDate(new Date(dataSelectionResult.result.getEndDate().getTime() - (timeMilli * 1000)));
                        }

                        // Clears the stored "lastFailed" marker for this media type, for example
                        // "lastFailedvideo", after a segment succeeds.
                        if(inputRequest.isSegment())
                        {
                            coreFactory.getCustomDecision().removeData("lastFailed" + inputRequest.getMediaType());

                        }
                        // Success clears the retry count, marks the download done and removes the
                        // entry, so a later call finds no entry and returns null.
                        this.resetRetryCount(inputRequest.getOriginUrl().toString());
                        this.downloadDone = true;
                        downloadController.getCurrentRequestsProgressHashMap().remove(requestKey);
                        return new RequestResult(dataSelectionResult.data, dataSelectionResult.serverType);
                    }

                    // Reached when all requests are over, none produced data and no HTTP exception
                    // was recorded.
                    MyLogger.debug(C.DOWNLOADER, dataSelectionResult.serverType + " request failed");
                    MyLogger.debug(C.DOWNLOADER, "Error while downloading : " + dataSelectionResult.error);

                    // Gives up if retrying on HTTP errors is off, or if the URL's count exists and
                    // is null or at least maxRetries. It also gives up unless the entry still
                    // holds a request map with exactly one request or no "server" request. A retry
                    // needs all three of these to pass.
                    if (!generalSettings.isRetryOnHTTPErrors() || (retryCounts.containsKey(this.inputRequest.getOriginUrl().toString()) && (retryCounts.get(this.inputRequest.getOriginUrl().toString()) == null || retryCounts.get(this.inputRequest.getOriginUrl().toString()) >= this.maxRetries)) || (!(downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey) != null && downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey).getRequests() != null && (downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey).getRequests().size() == 1 || this.hasNoServerRequest(downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey).getRequests()) ))))
                    {
                        try {
                            // Any throwable from removing the entry is swallowed so the give-up
                            // result is still returned.
                            downloadController.getCurrentRequestsProgressHashMap().remove(requestKey);
                        } catch (Throwable e) {

                        }

                        this.resetRetryCount(inputRequest.getOriginUrl().toString());
                        this.downloadDone = true;
                        // Null data with "abort" marks giving up, as opposed to the empty
                        // "aborted" result for an abort.
                        return new RequestResult(null, "abort");


                    }
                    else
                    {
                        MyLogger.infos(C.DOWNLOADER, "Back to beginning in request " + inputRequest.getIndex() + " " + inputRequest.getMediaType() + " " + inputRequest.getQuality());
                        boolean isMultiRetry = false;

                        // The multi-retry flag is set only when the stored count is already 2 or
                        // more. With counts starting at 0, this is the fourth restart onward.
                        if(retryCounts.get(this.inputRequest.getOriginUrl().toString()) != null && retryCounts.get(this.inputRequest.getOriginUrl().toString()) >= 2) isMultiRetry = true;

                        MediaStorage videoStorage = coreFactory.getP2P().factory.getVideoStorage();
                        // In low-latency mode the range starts at the bytes already sent, with -1
                        // as its end. Otherwise the stored data for this quality and index is
                        // deleted.
                        if(generalSettings.isLowLatency())
                        {
                            this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey).getInputRequest().setRange(new Range(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey).getInputRequest().getProgressSent(),-1L));
                        }
                        else
                        {
                            videoStorage.deleteQuality(generalSettings.getVideoID(), MediaData.parseMediaType(inputRequest.getMediaType()), inputRequest.getQuality(), inputRequest.getIndex());
                        }
                        // The entry is removed before the controller is asked to restart, so no
                        // stale progressions remain under this key.
                        downloadController.getCurrentRequestsProgressHashMap().remove(requestKey);
                        this.downloadController.reinitDownload(this.downloaderID, isMultiRetry);
                        // The first restart stores 0, and each later one adds 1; together with
                        // maxRetries this sets how many restarts are allowed.
                        if(!retryCounts.containsKey(this.inputRequest.getOriginUrl().toString()))
                        {
                            retryCounts.put(this.inputRequest.getOriginUrl().toString(),0);
                        }
                        else {
                            retryCounts.put(this.inputRequest.getOriginUrl().toString(), retryCounts.get(this.inputRequest.getOriginUrl().toString()) + 1);
                        }

                    }
                }
            } else if (this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey) != null && this.requestsMissing)
            {
                // Requests-missing path: logs the input request, clears the flag and asks for a
                // restart with the multi-retry flag set, without touching retry counts.
                MyLogger.error(C.DOWNLOADER, "Download must be reinit for " + this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey).getInputRequest().toString());
                MyLogger.error(C.DOWNLOADER, "Download crashed and requests are missing, we must reinit download");
                this.requestsMissing = false;
                downloadController.reinitDownload(this.downloaderID, true);
            }

            // Null means no final result yet: not all requests are over, a restart was scheduled,
            // or there was no entry.
            return null;
        }
    }

    /**
     * Records a loader's progress for request id and returns false when the entry or that id is
     * absent, for example after the entry was removed. It marks the entry in retry once the URL's
     * count is above 1. It then asks the decision manager whether to start more requests.
     */
    public boolean reportProgress(int id, LoaderRequestProgression requestProgression)
    {
        if(downloadController.getCurrentRequestsProgressHashMap().containsKey(requestKey) && Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).getRequests().containsKey(id)) {
            DraribexRequestProgression draribexRequestProgression = Objects.requireNonNull(downloadController.getCurrentRequestsProgressHashMap().get(requestKey)).getRequests().get(id);

            Assertions.checkNotNull(draribexRequestProgression);
            draribexRequestProgression.setProgress(requestProgression);
            // Errors while reading the retry count are logged so that progress handling still goes
            // on.
            try {
                CurrentRequestsProgress requestProgress = downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey);
                Integer retry = retryCounts.get(requestProgress.getInputRequest().getOriginUrl().toString());
                if (retry != null && retry > 1)
                {
                    requestProgress.setInRetry(true);
                }
            } catch (Throwable e) {
                MyLogger.error(C.DOWNLOADER, "Error while checking in retry : " + e.getMessage());
            }



            // The decision sees the progress just stored and the id of the request that reported
            // it.
            ArrayList<DraribexRequest> newRequests = coreFactory.getDecisionManager().startProgressDecision(decisionType, downloadController.getCurrentRequestsProgressHashMap().get(requestKey), id);

                if (newRequests.size() > 0) {

                    MyLogger.trace(C.DOWNLOADER, "Launching new requests after progress");

                    // startRequest waits in invokeAll until the new tasks finish, so this call
                    // blocks the reporting thread for that long.
                    startRequest(newRequests);
                }
                return true;
        }
        else return false;

    }

    /**
     * Builds a loader and a task for each request, registers each progression before anything runs
     * and then runs all tasks together. "server" requests, or any request when httpOnly is set,
     * get an HTTP loader: the media one for video or audio, the simple one otherwise. "peer"
     * requests get a peer loader that reports back to this downloader, and other server types get
     * a null loader.
     */
    public void startRequest(ArrayList<DraribexRequest> requests) {
        MyLogger.trace(C.DOWNLOADER, "Starting Draribex requests");
        Loader currentDownloader;
        ArrayList<DownloadTask> tasks = new ArrayList<>();
        try {
            for (DraribexRequest request : requests) {
            // Clears the entry's pending-new-requests flag; a missing entry throws here and is
            // caught below, so no task is run.
            Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).setNewRequestsPending(false);

            currentDownloader = null;

                if (request.getServerType().equals("server") || httpOnly) {
                    MyLogger.trace(C.DOWNLOADER, "Initiating HTTP loader for " + request.getMediaType() + " segment " + request.getIndex());
                    if (Objects.equals(request.getMediaType(), "video") || Objects.equals(request.getMediaType(), "audio")) {
                        currentDownloader = new HTTPLoader(this.coreFactory);

                    } else currentDownloader = new SimpleHTTPLoader(this.coreFactory);

                } else if (request.getServerType().equals("peer")) {
                    MyLogger.trace(C.DOWNLOADER, "Initiating P2P loader for " + request.getMediaType() + " segment " + request.getIndex());
                    currentDownloader = new P2PLoader(this.coreFactory, this);
                }
                // Ids come from the shared counter, so requests added after progress never reuse
                // an id from this download.
                request.setID(requestIdCounter.getAndIncrement());

            // Registered before the tasks run, so reportProgress and selectData can find every
            // request by its id.
            Objects.requireNonNull(this.downloadController.getCurrentRequestsProgressHashMap().get(this.requestKey)).getRequests().put(request.getID(), new DraribexRequestProgression(request, currentDownloader));
                tasks.add(new DownloadTask(this, this.downloadController, currentDownloader, request));
            }
            // Runs only after the loop finishes; an exception partway through means none of the
            // built tasks run.
            this.executeTasks(tasks);
        } catch (Exception e) {
            MyLogger.error(C.DOWNLOADER, "Error while starting requests : " + e.getMessage());
        }
    }

    /**
     * Submits all tasks with invokeAll, which returns only once every task has finished.
     * Interruption marks the download aborted and done, which manageResult checks. Other
     * throwables, such as a rejected submission, are only logged.
     */
    public void executeTasks(ArrayList<DownloadTask> tasks)
    {
        try {
            this.downloadFutures = this.executor.invokeAll(tasks);
        } catch (InterruptedException e) {
            MyLogger.trace(C.DOWNLOADER, "Download has been interrupted for " + this.inputRequest.getMediaType() + " " + this.inputRequest.getIndex());
            MyLogger.trace(C.DOWNLOADER, "Download interrupted infos: " + e + ": " + Util.getStackTraceAsString(e));
            isAborted = true;
            downloadDone = true;

        } catch (Throwable e) {
            e.printStackTrace();
            MyLogger.error(C.DOWNLOADER, "Error while executing new request : " + e.getMessage());
        }
    }
    public void release() {

    }
}
