/*
 * Fetches one file from one peer over the P2P message channel. load registers the loader for P2P
 * events and sends a fileRequest to the peer. It then blocks, sleeping in 100 ms steps and
 * reporting progress to the downloader about every 500 ms, until another thread clears the
 * volatile loading flag. Event callbacks are matched on the request ID returned by the send.
 * onDownloadProgress updates progress or handles a cancel, onFileReceivedPartial streams chunks to
 * the input request in offset order, and onFileReceived ends the load through completeRequest
 * after optional validation. stopRequest, also reached from abort, ends the wait with a null
 * result.
 */
package com.draribex.plugin.core.net.P2P;

import com.draribex.plugin.core.Download.DraribexDownloader;
import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.models.DraribexRequestResult;
import com.draribex.plugin.core.net.Loader;
import com.draribex.plugin.core.services.AnalyticsService;
import com.draribex.plugin.p2pcom.DraribexP2P;
import com.draribex.plugin.p2pcom.message.Message;
import com.draribex.plugin.p2pcom.models.WebRTCSendReturnValue;
import com.draribex.plugin.p2pcom.storage.OtherPeerInfosStorage;
import com.draribex.plugin.p2pcom.storage.PeerListStorage;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.settings.VariableSettings;
import com.draribex.plugin.utils.Assertions;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class P2PLoader extends Loader {

    public CoreFactory factory;
    public MyLogger myLogger;

    public DraribexP2P p2p;

    public DraribexDownloader downloader;

    /**
     * The request and input request are stored by load so that the callbacks, which run outside
     * load, can reach them.
     */
    public DraribexRequest request;
    public InputRequest inputRequest;
    public String peerId = "";
    /**
     * Stays "" until the send returns; every callback compares its request ID with this one and
     * ignores any that differ.
     */
    public String requestId = "";
    public String loaderId = "";
    /**
     * Set by load, cleared by completeRequest or stopRequest on callback threads; volatile so that
     * load's wait loop sees the change.
     */
    public volatile Boolean loading = false;

    public DraribexRequestResult result;
    /**
     * Latest progress snapshot, replaced by a new object on each report. The defaults of 1 loaded
     * and 2 total bytes mean "nothing known yet", and timeLeft returns -1 for them.
     */
    public LoaderRequestProgression progression;
    public Date firstDataDate;

    /**
     * Chunks that arrived ahead of nextOffset, keyed by their start offset, until the gap before
     * them is filled.
     */
    HashMap <Long, byte[]> arrivingChunksMap = new HashMap<>();
    /**
     * Offset of the next byte to be written to the progress stream: 0, or the range start when the
     * request has a range.
     */
    public long nextOffset = 0;

    /**
     * True only while onDownloadProgress is running.
     */
    public boolean progressing = false;
    /**
     * Once set, it blocks later progress handling and the buffering of out-of-order chunks.
     */
    public boolean stopped = false;


    public P2PLoader(CoreFactory factory, DraribexDownloader downloader){
        this.factory = factory;
        this.myLogger = factory.getMyLogger();
        this.p2p = factory.getP2P();
        this.downloader = downloader;

        progression = new LoaderRequestProgression();
    }

    @Override
    public DraribexRequestResult load(DraribexRequest draribexRequest, InputRequest inputRequest) throws IOException{
        // Do not forget to report download progress to downloader
        startDate = new Date();
        loading = true;
        this.request = draribexRequest;
        this.inputRequest = inputRequest;
        GeneralSettings settings = factory.getGeneralSettings();
        Message messageService = factory.getP2P().factory.getMessageService();

        // register the loader to receive response : result or progression
        this.loaderId = factory.getP2P().factory.getEvents().getEventsP2PLoader().registerP2PLoader(this);

        MyLogger.infos(C.DOWNLOADER, "Start P2P request for " + request.getMediaType() + " segment " + request.getIndex() + " " + request.getID() + " (from " + request.getPeerID() + " to me " + p2p.getMyPeerID() + ")");


        // The fileRequest is sent for every kind of file: video, master and audio
        Map<String, Object> fileRequestMessage = new HashMap<>();
        // One fileRequest message describes the wanted file by video ID, segment number, quality,
        // media type and storage URL.
        fileRequestMessage.put("type", "fileRequest");
        fileRequestMessage.put("videoID", settings.getVideoID());
        fileRequestMessage.put("segmentNumber", draribexRequest.getIndex());
        fileRequestMessage.put("quality", draribexRequest.getQuality());
        fileRequestMessage.put("mediaType", draribexRequest.getMediaType());
        fileRequestMessage.put("storageUrl", inputRequest.getStorageUrl());

        if (draribexRequest.getRange() != null) {
            Map<String, Object> range = new HashMap<>();
            // The range start and end are sent as top-level fields; end may be null for an open
            // range.
            fileRequestMessage.put("start", draribexRequest.getRange().getStart());
            fileRequestMessage.put("end", draribexRequest.getRange().getEnd());
            fileRequestMessage.put("range", range);
            // The first partial chunk, at the range start, is then written at once instead of
            // being buffered.
            nextOffset = draribexRequest.getRange().getStart();
        }
        MyLogger.debug(C.DOWNLOADER, "Begin P2P request for " + this.request.getMediaType() + " segment " + this.request.getIndex());

        // sendMessage
        WebRTCSendReturnValue sendResult = messageService.sendMessage(draribexRequest.getPeerID(), new JSONObject(fileRequestMessage), null);

        // A failed send goes through the cancellation path with reason "fileRequestNotSent", which
        // revokes the peer's abonnement and passes the reason to the downloader.
        if(!sendResult.isSuccess()){
            onDownloadProgress(requestId, 0, 0, "cancelled", "fileRequestNotSent", -1);
        }

        // The ID returned by the send identifies this transfer in every later callback.
        requestId = sendResult.getRequestID();
        peerId = draribexRequest.getPeerID();

        // While loading is true report progression to Downloader evry 500 millisecond until the result of the P2P Request is fire in onfileReceived
        long currentTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
        // The timing uses nanoTime, so clock changes do not move it. Since each sleep is 100 ms,
        // progress is reported on about every fifth pass.
        while (loading){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            if(TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) - currentTime >= 500) {
                onDownloadProgress(this.requestId, progression.bytesLoaded, progression.totalBytes, "", "", -1);
                currentTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            }
        }

        // Null when the request was stopped instead of completed.
        return this.result;
    }

    @Override
    public void abort() {
        // The aborted flag ensures the fileRequestStop message is sent only once. A send failure
        // is only logged, and the local stop still happens.
        if (!aborted) {
            Message messageService = factory.getP2P().factory.getMessageService();
            aborted = true;

            try {
                Map<String, Object> stopMessage = new HashMap<>();
                stopMessage.put("type", "fileRequestStop");
                stopMessage.put("requestID", requestId);
                messageService.sendMessage(peerId, new JSONObject(stopMessage), null);
            } catch (Exception e) {
                MyLogger.error(C.DOWNLOADER, "Error while sending fileRequestStop message : " + e.getMessage());
                e.printStackTrace();
            }

            stopRequest();
        }
    }

    // ----------------- FUNCTIONS THAT WILL BE CALL FROM THE EVENTS P2PLOADER MANAGER -----------------
    public void onDownloadProgress(String requestID, long receivedBytes, long totalBytes, String status, String reason, int confidence) {

        // Get Analytics Service
        AnalyticsService analyticsService = factory.getAnalyticsService();
        PeerListStorage peerListStorage = factory.getP2P().factory.getPeerListStorage();

        // Callbacks for another request, or any that arrive after a stop, change nothing except
        // resetting progressing.
        if(requestID.equals(this.requestId) && !stopped) {
            if (firstDataDate == null) {
                MyLogger.trace(C.DOWNLOADER, "In request  " + requestId+ " Bytes received" + receivedBytes + "/" + totalBytes);
                // firstDataDate is set on the first call whose total exceeds the placeholder 2. A
                // total of -1 falls back to the stored one. completeRequest measures the transfer
                // time from this date.
                long bytes = totalBytes > -1 ? totalBytes : progression.totalBytes;
                if (bytes > 2) {
                    firstDataDate = new Date();
                }


            }

            progressing = true;

            if (!status.contains("cancelled")) {
                // A value of -1 keeps the earlier one. For example, 5000 received with a total of
                // -1 after an earlier total of 20000 gives 5000 of 20000.
                LoaderRequestProgression progress = new LoaderRequestProgression();

                progress.startDate = startDate;
                progress.updateDate = new Date();

                if (receivedBytes > -1) {
                    progress.bytesLoaded = receivedBytes;
                } else {
                    progress.bytesLoaded = progression != null ? progression.bytesLoaded : 1;
                }

                if (totalBytes > -1) {
                    progress.totalBytes = totalBytes;
                } else {
                    progress.totalBytes = progression != null ? progression.totalBytes : 2;
                }

                progress.depth = confidence;

                progression = progress;

                // Time to first byte, from startDate to now, is added to the analytics. It is also
                // filed under the first locality flag (IP, then city, region, country) equal to 1
                // for this peer. A failed peer lookup is only traced.
                if (progression.bytesLoaded > 1 && progression.firstByteDate == null) {
                    progression.firstByteDate = new Date();

                    analyticsService.addTTFBPeer(progression.ttfb());
                    try {
                        OtherPeerInfosStorage peerInfos = peerListStorage.getPeerFromList(this.peerId);
                        if(peerInfos.getIP() == 1) {
                            analyticsService.addTTFBPeerIP(progression.ttfb());
                        } else if (peerInfos.getCity() == 1) {
                            analyticsService.addTTFBPeerCity(progression.ttfb());
                        } else if (peerInfos.getRegion() == 1) {
                            analyticsService.addTTFBPeerRegion(progression.ttfb());
                        } else if (peerInfos.getCountry() == 1) {
                            analyticsService.addTTFBPeerCountry(progression.ttfb());
                        }
                    } catch(Exception e) {
                        MyLogger.trace("P2PLoader", "Error while getting ttfb");
                    }
                }

                if (progression.bytesLoaded > 1) {
                    factory.getAnalyticsService().setP2PReceivedLastPeriod(true);
                }

                // The downloader can refuse the progress; a refusal stops the request, so load
                // returns null.
                boolean accepted = downloader.reportProgress(request.getID(), progression);

                if (!accepted) {
                    MyLogger.debug(C.DOWNLOADER, "False reportResult while downloading in P2P rejecting request");
                    stopRequest();
                }
            } else if (status.contains("cancelled") && !reason.isEmpty()) {
                MyLogger.debug(C.DOWNLOADER, "Cancelling P2P request " + requestID + " for a reason : " + reason);

                factory.getAnalyticsService().addHelpMetrics(reason);

                try {
                    factory.getP2P().factory.getAbonnementService().revokeAbonnement(request.getPeerID());
                    factory.getP2P().factory.getScoreService().resetScores();
                } catch(Exception e){
                    MyLogger.error(C.DOWNLOADER, "Error revoking abonnement after cancelling request");
                    e.printStackTrace();
                }


                LoaderRequestProgression progress = new LoaderRequestProgression();

                progress.startDate = startDate;
                progress.updateDate = new Date();

                if (receivedBytes > -1) {
                    progress.bytesLoaded = receivedBytes;
                } else {
                    progress.bytesLoaded = progression != null ? progression.bytesLoaded : 1;
                }

                if (totalBytes > -1) {
                    progress.totalBytes = totalBytes;
                } else {
                    progress.totalBytes = progression != null ? progression.totalBytes : 2;
                }

                progression = progress;

                if (progression.bytesLoaded > 1 && progression.firstByteDate == null) {
                    progression.firstByteDate = new Date();
                }

                if (progression.bytesLoaded > 1) {
                    factory.getAnalyticsService().setP2PReceivedLastPeriod(true);
                }

                progress.setReason(reason);

                downloader.reportProgress(request.getID(), progress);
            } else {
                MyLogger.debug(C.DOWNLOADER, "Request " + requestID + " cancelled in onDownloadProgress");
                stopRequest();
            }
        }

        progressing = false;
    }

    public void onFileReceived(String requestID, byte[] data, Date receivedDate, int confidence) {
        if(requestId.equals(requestID)) {

            // When validation is on, invalid data is not completed. It is reported as a cancel
            // with reason "invalid" and goes through the abonnement-revoking path.
            if(factory.getGeneralSettings().isValidateData()) {

                boolean valid = factory.getVerifyDataService().run(inputRequest, data, data.length);

                    if (valid) {
                        MyLogger.debug("DL", "Data validated");
                        completeRequest(data, receivedDate);
                    }
                    else {
                        MyLogger.debug("DL", "Data not validated");
                        onDownloadProgress(requestId, -1, -1, "cancelled", "invalid", -1);
                    }

            } else {
                completeRequest(data, receivedDate);
            }
        }

    }

    /**
     * Example: with nextOffset 0, a 4096-byte chunk at 4096 is buffered. When the 4096-byte chunk
     * at 0 arrives it is written, nextOffset becomes 4096, and the buffered chunk is drained,
     * leaving nextOffset at 8192.
     */
    public void onFileReceivedPartial(String requestID, byte[] data, long offset) {

        if(requestID.equals(requestId)) {

            byte[] part = data;

            if(offset == nextOffset && !aborted){

                this.inputRequest.writeToProgressOutputStream(part);
                nextOffset += part.length;

                while(arrivingChunksMap.containsKey(nextOffset) && !aborted) {
                    part = arrivingChunksMap.get(nextOffset);
                    this.inputRequest.writeToProgressOutputStream(part);
                    arrivingChunksMap.remove(nextOffset);
                    Assertions.checkNotNull(part);
                    nextOffset += part.length;
                }
            } else if (isExpectedChunkOffset(offset) && !aborted && !stopped) {

                arrivingChunksMap.put(offset, data);
            }
        }
    }

    /**
     * A chunk is accepted only if it is not behind nextOffset. With a range, it must also not pass
     * the range end, unless the end is null. Without a range, it must fall below the known total,
     * unless the total is still the placeholder. Rejected chunks are dropped.
     */
    private boolean isExpectedChunkOffset(long offset) {
        if (offset < nextOffset) return false;
        if (request != null && request.getRange() != null) {
            return request.getRange().getEnd() == null || offset <= request.getRange().getEnd();
        }
        return progression == null || progression.totalBytes <= 2 || offset < progression.totalBytes;
    }

    // ----------------- FUNCTIONS THAT WILL BE CALL FROM THE EVENTS P2PLOADER MANAGER -----------------

    public final void completeRequest(byte[] data, Date receivedDate) {
        // The result spans from startDate to the peer's received date, while transferMillis counts
        // from the first data date, set here if it was never set.
        result =  new DraribexRequestResult(true, startDate, receivedDate, data.length, data.length, data);

        if (firstDataDate == null) {
            firstDataDate = new Date();
        }

        long transferMillis = receivedDate.getTime() - firstDataDate.getTime();

        // unregistered the loader
        factory.getP2P().factory.getEvents().getEventsP2PLoader().unregisteredP2PLoader(loaderId);

        MyLogger.infos(C.DOWNLOADER, "End P2P request for " + request.getMediaType() + " segment " + request.getIndex() + " " + requestId + " (from " + request.getPeerID() + " to me " + p2p.getMyPeerID() + " in " + transferMillis + ")");

        factory.getAnalyticsService().addHelpMetrics("S50");

        VariableSettings variableSettings = factory.getVariableSettings();

        // For broadcast requests, when the setting allows, the sending peer is forced as an
        // abonnement.
        if(this.inputRequest.isBroadcast() && variableSettings.selectAbonnementFromBroadcast) {
            factory.getP2P().factory.getPeerSelectionService().forceAbonnement(request.getPeerID());

            MyLogger.debug(C.DOWNLOADER, "Abonnement forced for " + request.getPeerID() + " in P2P request");

            factory.getAnalyticsService().addHelpMetrics("S5O_ab");
        }

        // Ends the waiting loop in load
        loading = false;
    }

    /**
     * The stop is logged only once. Clearing result before clearing loading makes load return
     * null, and stopped blocks later progress and chunk buffering.
     */
    public final void stopRequest() {
        // Stopping the request and dropping its result
        if (!stopped) {
            MyLogger.infos(C.DOWNLOADER, "Stop P2P Request for " + request.getMediaType() + "segment " + request.getIndex() + " " + request.getID() + " (from " + request.getPeerID() + " to me " + p2p.getMyPeerID());
        }

        result = null;
        loading = false;
        stopped = true;
    }
}
