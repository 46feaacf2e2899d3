/*
 * Runs after the requests for one input segment finish and updates peer statistics and P2P group
 * membership. For video segments whose data selection is all over, it sums the measured bandwidth
 * of non-storage requests and derives an upload estimate. From that it works out how many segments
 * the estimate can carry at the manifest bitrate, and it adds the segment duration to a running
 * total. It then weighs connected peer counts, recent P2P traffic, time since the last group
 * request and a quality mismatch to decide whether to send a group request with a blacklist, or an
 * initial one. State lives in the peer info storage, the custom decision store and the blacklist
 * storage, all reached through the CoreFactory.
 */
package com.draribex.plugin.core.decision.enddecisionimpl;

import android.text.TextUtils;

import com.draribex.plugin.core.Download.DataSelectionResult;
import com.draribex.plugin.core.models.CurrentRequestsProgress;
import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.models.DraribexRequestProgression;
import com.draribex.plugin.core.storage.StorageCustomDecision;
import com.draribex.plugin.manifest.DraribexManifest;
import com.draribex.plugin.p2pcom.services.PeerListService;
import com.draribex.plugin.p2pcom.storage.BlackListStorage;
import com.draribex.plugin.p2pcom.storage.PeerInfosStorage;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class DraribexEndDecision extends EndDecision {

    /**
     * Always returns null, so this end decision never asks for new requests and all of its work is
     * side effects on storage. Segments whose selection is not all over, and media types other
     * than video and audio, only log.
     */
    @Override
    public ArrayList<DraribexRequest> startDecision(CurrentRequestsProgress currentRequestsProgress, DataSelectionResult dataSelectionResult, CoreFactory factory) {

        MyLogger.trace(C.DECISION, "Starting DRARIBEX end decision for " + currentRequestsProgress.getInputRequest().getMediaType() + " segment " + currentRequestsProgress.getInputRequest().getIndex());

        Set<Map.Entry<Integer, DraribexRequestProgression>> entries = currentRequestsProgress.getRequests().entrySet();
        PeerInfosStorage draribexPeerInfoStorage = factory.getP2P().factory.peerInfosStorage();
        DraribexManifest manifest = factory.getP2P().factory.factoryDraribex().getManifestService().getManifest();
        InputRequest inputRequest = currentRequestsProgress.getInputRequest();

        PeerListService peerListService = factory.getP2P().factory.getPeerListService();
        GeneralSettings draribexGeneralSettings = factory.getGeneralSettings();

        String mediaType = inputRequest.getMediaType();

        double upload;
        long download;
        long bitrate;
        // Running total read before the branch; it is written back only for video segments whose
        // selection is all over.
        int videoDurationDownloaded = draribexPeerInfoStorage.getVideoDurationDownloaded();

        StorageCustomDecision customDecision = factory.getCustomDecision();

        if (mediaType.equals("video")) {

            // Bandwidth, upload and group bookkeeping run only once the data selection reports all
            // requests over.
            if (dataSelectionResult.allOver) {

                int quality = inputRequest.getQuality();
                draribexPeerInfoStorage.setSegmentNumber(inputRequest.getIndex());

                // Download bias
                double downloadBias = 0.8;

                // Whether any server request took part in the download
                boolean anyServer = false;

                download = 0L;
                for (Map.Entry<Integer, DraribexRequestProgression> entry : entries) {
                    DraribexRequestProgression draribexRequestProgression = entry.getValue();

                    // Sum the bandwidth of all non-storage requests
                    if (!draribexRequestProgression.getRequest().getServerType().equals("storage")) {
                        // A request with no result adds nothing to the sum, but a server-type
                        // request still sets anyServer.
                        if (draribexRequestProgression.getResult() != null) {
                            download += draribexRequestProgression.getResult().estimatedBandwidth();
                        }

                        if (draribexRequestProgression.getRequest().getServerType().equals("server"))
                            anyServer = true;
                    }

                    if (draribexRequestProgression.getRequest().getServerType().equals("peer")) {
                    }
                }

                // If anyServer is true then we have visibility on download
                if (anyServer) {
                    // Without a server request the stored download and upload keep earlier values,
                    // which the sendable count below then reuses. Example: download 5,000,000 with
                    // a max upload setting of 0.5 gives 5,000,000 × 0.8 × 0.5 = 2,000,000.
                    draribexPeerInfoStorage.setDownload(download);
                    upload = (download * downloadBias) * draribexGeneralSettings.getMaxUploadPercent();
                    draribexPeerInfoStorage.setUpload(upload);
                }

                // Fallback used only when no manifest is loaded.
                bitrate = 3000;

                MyLogger.infos(C.DECISION, "Getting Manifest Bitrate for: " + inputRequest.getPeriod() + " " + inputRequest.getAdaptation() + " " + inputRequest.getQuality() + " " + inputRequest.getMediaType());
                if (manifest != null)
                    bitrate = manifest.getBitrate(inputRequest.getPeriod(), inputRequest.getAdaptation(), inputRequest.getQuality(), inputRequest.getMediaType());

                // Truncates to two decimals: upload 10,000 at bitrate 3000 gives 3.333…, times 100
                // is 333.3, floored to 333, so 3.33.
                double sendableSegments = Math.floor(draribexPeerInfoStorage.getUpload() / bitrate * 100) / 100; // 2 digits max

                // The sendable count is stored only when the upload setting is above zero; the
                // bitrate is stored regardless.
                if (draribexGeneralSettings.getMaxUploadPercent() > 0) draribexPeerInfoStorage.setSendableSegments(sendableSegments);
                draribexPeerInfoStorage.setBitrate(bitrate);
                MyLogger.trace(C.DECISION, "Current sendable segments : " + draribexPeerInfoStorage.getSendableSegments());
                MyLogger.trace(C.DECISION, "Current bitrate : " + draribexPeerInfoStorage.getBitrate());

                // The compound assignment narrows the int plus double sum back to int, dropping
                // the fraction: 4 plus a duration of 2.5 stores 6.
                videoDurationDownloaded += inputRequest.getDuration();
                draribexPeerInfoStorage.setVideoDurationDownloaded(videoDurationDownloaded);
                MyLogger.trace(C.DECISION, "Current video duration downloaded  : " + draribexPeerInfoStorage.getVideoDurationDownloaded());

                MyLogger.trace(C.DECISION, "Group verification");

                // MissedTargetQuality is used to check continuous incorrect video quality during consecutive segments
                if (quality == factory.getP2P().factory.peerInfosStorage().getGroupTargetQuality() && !TextUtils.isEmpty(factory.getP2P().factory.peerInfosStorage().getGroup())) {
                    factory.getCustomDecision().setData("missedTargetQuality", 0);
                }

                // To check if Group has no peer connected
                BlackListStorage blackListStorage = factory.getP2P().factory.getBlackListStorage();
                // Called before the blacklist is added to or sent with a group request below.
                blackListStorage.eraseOld();

                // Stays empty unless the no-traffic branch fills it; that group is then
                // blacklisted only for the next group request and removed right after it.
                String currentGroup = "";

                // In this method lastGroupRequest is written only by the quality-constraint block;
                // the initial request stores its time on the peer info storage instead. The
                // difference is in milliseconds, so the checks need more than 25 seconds since
                // that request.
                Date lastSent = (Date) customDecision.getData("lastGroupRequest");
                if ((customDecision.getData("lastGroupRequest") != null) && (((new Date()).getTime() - lastSent.getTime()) > 25000)) {
                    // With no connected peer the group is blacklisted and, unlike the no-traffic
                    // case, stays blacklisted after the group request.
                    if (peerListService.getListByConnectedPeers().isEmpty()) {
                        // No connected peer left in the group
                        draribexPeerInfoStorage.setMustReaffectGroup(true);
                        blackListStorage.putBlackList(factory.getP2P().getMyGroup());

                    } else if (peerListService.getListByConnectedPeers().size() <= 5 && (new Date()).getTime() - ((Date) customDecision.getData("lastGroupRequest", new Date())).getTime() > 30000) {
                        draribexPeerInfoStorage.setMustReaffectGroup(true);

                    } else if (!factory.getAnalyticsService().p2pLastPeriod()) {
                        // No P2P traffic during the last period
                        draribexPeerInfoStorage.setMustReaffectGroup(true);
                        currentGroup = factory.getP2P().getMyGroup();
                        blackListStorage.putBlackList(factory.getP2P().getMyGroup());
                    }
                }

                // Reset after the check on every all-over video segment, so the next check reads
                // the flag as set after this point.
                factory.getAnalyticsService().resetP2PLastPeriod();
                // Group Quality constraint
                if ((quality != draribexPeerInfoStorage.getGroupTargetQuality() && !TextUtils.isEmpty(factory.getP2P().getMyGroup())) || draribexPeerInfoStorage.isMustReaffectGroup()) {
                    // Adds this segment's duration to the time spent off the group target; the
                    // count is zeroed again once the group request below is sent.
                    int missedTargetQuality = customDecision.getData("missedTargetQuality") != null ? (int) customDecision.getData("missedTargetQuality") : 0;
                    customDecision.setData("missedTargetQuality", missedTargetQuality + inputRequest.getDuration());

                    // Fallback when no upload is known: a third of the summed download in long
                    // division, capped at 15,000,000. Download 9,000,000 gives 3,000,000;
                    // 60,000,000 gives 20,000,000, which is capped to 15,000,000.
                    if (draribexPeerInfoStorage.getUpload() == 0)
                        draribexPeerInfoStorage.setUpload(Math.min(download / 3, 15000000L));

                    MyLogger.trace(C.DECISION, "Estimated upload bandwith : " + draribexPeerInfoStorage.getUpload() + "bps");

                    // The upload estimate is offered only when shouldSend allows it, otherwise 0;
                    // the current blacklist travels with the request.
                    factory.getP2P().groupRequest(bitrate, inputRequest.getQuality(), factory.getGeneralSettings().shouldSend(factory) ? draribexPeerInfoStorage.getUpload() : 0, draribexPeerInfoStorage.getDownload(), factory.getP2P().getMySegmentNumber(), blackListStorage.getBlackList());

                    if (!currentGroup.isBlank() && blackListStorage.hasInBlacklist(currentGroup)) {
                        // Remove from blacklist after the group request
                        blackListStorage.deleteBlackList(currentGroup);
                    }

                    // Stamping the time restarts the 25-second window for the peer checks; after
                    // this, only a new trigger or a quality still off target sends again.
                    customDecision.setData("missedTargetQuality", 0);
                    customDecision.setData("lastGroupRequest", new Date());
                    draribexPeerInfoStorage.setMustReaffectGroup(false);
                }

                // Initial request when at least 5 of duration has been downloaded with no group at
                // all, or when the group is empty and P2P is turned on; it carries an empty
                // blacklist.
                if ((videoDurationDownloaded >= 5 && factory.getP2P().getMyGroup() == null) || (factory.getP2P().getMyGroup().isEmpty() && factory.getGeneralSettings().isP2pActivated())) {

                    MyLogger.trace(C.DECISION, "Sending initial group request");

                    if (draribexPeerInfoStorage.getUpload() == 0)
                        draribexPeerInfoStorage.setUpload(Math.min(download / 3, 15000000L));

                    MyLogger.trace(C.DECISION, "Estimated upload bandwith : " + draribexPeerInfoStorage.getUpload() + "bps");
                    factory.getP2P().groupRequest(bitrate, inputRequest.getQuality(), draribexGeneralSettings.shouldSend(factory) ? draribexPeerInfoStorage.getUpload() : 0, draribexPeerInfoStorage.getDownload(), factory.getP2P().getMySegmentNumber(), new String[0]);
                    draribexPeerInfoStorage.setMustReaffectGroup(false);
                    draribexPeerInfoStorage.setLastGroupRequest(new Date());
                }
            }

        } else if (mediaType.equals("audio")) {
            // Audio segments only record their index; no bandwidth or group logic runs for them.
            draribexPeerInfoStorage.setAudioSegmentNumber(inputRequest.getIndex());
        }

        MyLogger.trace(C.DECISION, "Ending DRARIBEX end decision for " + currentRequestsProgress.getInputRequest().getMediaType() + " segment " + currentRequestsProgress.getInputRequest().getIndex());
        return null;
    }
}
