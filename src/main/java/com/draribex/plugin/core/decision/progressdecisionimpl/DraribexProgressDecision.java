/*
 * Decides what to do with a download progress event for one audio or video segment, given every
 * request racing for that segment and the one that reported it. It first aborts the reporting
 * loader once a server request for the segment has finished successfully. It then works out a
 * segment duration from the manifest and takes one of two paths: a low-latency path keyed on the
 * reporting entry, or a rule-based path keyed on the last entry of the request map. When a rule
 * fires, the loader is aborted, the peer's subscription is revoked and analytics are recorded;
 * invalid peers may be blacklisted. Blacklisted peers are disconnected only after all other work,
 * even if an exception stopped the decision part way.
 */
package com.draribex.plugin.core.decision.progressdecisionimpl;

import com.draribex.plugin.core.models.CurrentRequestsProgress;
import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.models.DraribexRequestProgression;
import com.draribex.plugin.core.services.AnalyticsService;
import com.draribex.plugin.core.storage.StorageCustomDecision;
import com.draribex.plugin.manifest.DASH.DraribexDashManifest;
import com.draribex.plugin.manifest.HLS.DraribexHLSManifest;
import com.draribex.plugin.manifest.DraribexManifest;
import com.draribex.plugin.manifest.DraribexSegment;
import com.draribex.plugin.p2pcom.models.Range;
import com.draribex.plugin.p2pcom.models.storage.MediaData;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.settings.VariableSettings;
import com.draribex.plugin.utils.Assertions;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.Util;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Reacts to one download progress event for a segment. It may abort the request that reported
 * it, record analytics, blacklist peers and disconnect them. The returned list is empty
 * on every early exit and whenever an exception is caught.
 */
public class DraribexProgressDecision extends ProgressDecision {

    @Override
    public ArrayList<DraribexRequest> startDecision(CurrentRequestsProgress currentRequestsProgress, int requestId, CoreFactory coreFactory) {
        // Returned to the caller; nothing later in the shown method reads it except the
        // pending-flag check at the end.
        ArrayList<DraribexRequest> requests=new ArrayList<>();
        // Peer IDs collected for disconnection at the end, outside the main try, so they are
        // disconnected even when a later step throws.
        ArrayList<String> blacklist=new ArrayList<>();
        try{
            MyLogger.trace(C.DOWNLOAD_PROGRESS, "Download progress for " + currentRequestsProgress.getInputRequest().getMediaType()+" segment "+ currentRequestsProgress.getInputRequest().getIndex());
            AnalyticsService analyticsService = coreFactory.getAnalyticsService();
            GeneralSettings generalSettings = coreFactory.getGeneralSettings();
            VariableSettings variableSettings = coreFactory.getVariableSettings();
            StorageCustomDecision customDecision = coreFactory.getCustomDecision();
            // Any media type other than "video" or "audio" leaves the request untouched and
            // returns the empty list.
            if (!currentRequestsProgress.getInputRequest().getMediaType().equals("video") && !currentRequestsProgress.getInputRequest().getMediaType().equals("audio")) {
                return requests;
            }
            // A progress object already flagged as aborted needs no further decision.
            if (currentRequestsProgress.isAbort()) {
                return requests;
            }
            DraribexRequestProgression requestIndexZero = null;
            boolean serverTriggered = false;
            InputRequest originalRequest = currentRequestsProgress.getInputRequest();
            // Read once so that every rule below compares against the same buffer level.
            final double bufferLength = coreFactory.getBufferService().getCurrentBuffer();

            MyLogger.trace(C.DOWNLOAD_PROGRESS, "Download progress for " + currentRequestsProgress.getInputRequest().getMediaType()+" segment "+ currentRequestsProgress.getInputRequest().getIndex()+" bufferLength: "+ bufferLength);
            Conditions conditions = new Conditions();
            // After this loop, requestIndexZero holds the last entry visited in the map's
            // iteration order, not necessarily the reporting entry. The non-low-latency rules
            // below read that entry. On an empty map it stays null.
            for (Map.Entry<Integer, DraribexRequestProgression> entry : currentRequestsProgress.getRequests().entrySet()) {//Check the requests for server ones
                requestIndexZero = entry.getValue();
                if (requestIndexZero.isOver() && requestIndexZero.isSuccess()) {//The request is over and successful
                    conditions.skipped = true;
                }
                // Any server entry, whether still running or finished, clears enabled. Both the
                // low-latency path and the generic rule path then return without abandoning
                // anything.
                if (requestIndexZero.getRequest().getServerType().equals("server")) {//It is a request of type server
                    conditions.enabled = false;
                }
                // Only a server request that finished successfully triggers the abort. A server
                // request still running leaves the reporting loader alone.
                if (requestIndexZero.isOver() && (requestIndexZero.isSuccess() && requestIndexZero.getRequest().getServerType().equals("server"))) {//If the server request is over
                    serverTriggered = true;
                }
            }
            if (serverTriggered) {
                MyLogger.debug(C.DOWNLOAD_PROGRESS, "Terminate P2P requests for "+currentRequestsProgress.getInputRequest().getMediaType()+" segment "+currentRequestsProgress.getInputRequest().getIndex());
                // The reporting entry is looked up by requestId and may be absent, hence the null
                // check before any abort.
                DraribexRequestProgression reportingRequest = currentRequestsProgress.getRequests().get(requestId);
                if (reportingRequest != null) {
                    // Aborting only a running loader that is not yet aborted keeps abort from
                    // being issued on a loader that has already stopped.
                    if(!Assertions.checkNotNull(reportingRequest).isOver() && reportingRequest.getLoader().isNotAborted()){
                        reportingRequest.getLoader().abort();
                    }
                }
            }

            // Default used when the manifest average is not computed or fails; the block below can
            // only lower it, since it takes the minimum.
            double segmentDuration = originalRequest.getDuration();
            try {
                // The manifest average is used only when the video index difference is exactly 1
                // and a manifest is in use; otherwise the request's own duration stays.
                if (Assertions.checkNotNull(coreFactory.getGeneralSettings().getIndexDiff().get("video")) == 1 && !generalSettings.isNoManifestMode() ) {
                    DraribexManifest draribexManifest = coreFactory.getManifestService().getManifest();
                    ArrayList<? extends DraribexSegment> segments;
                    // "mpd" manifests are looked up by period, adaptation and quality; every other
                    // type is cast to the HLS manifest and looked up by quality and media type.
                    if(draribexManifest.getManifestType().equals("mpd")){
                        segments = ((DraribexDashManifest) draribexManifest).getSegments(originalRequest.getPeriod(), originalRequest.getAdaptation(), originalRequest.getQuality());
                    }else{
                        segments = ((DraribexHLSManifest) draribexManifest).getSegments(originalRequest.getQuality(), originalRequest.getMediaType());
                    }

                    // Average duration of the last 10 segments
                    ArrayList<Double> durations = new ArrayList<>();
                    // Walks back from the last segment to index max(size - 10, 0). With 25
                    // segments it reads indices 24 down to 15, ten values; with 3 segments it
                    // reads indices 2 down to 0.
                    for (int i = segments.size() - 1; i >= Math.max(segments.size() - 10, 0); i--) {
                        durations.add(segments.get(i).getDuration());
                    }
                    double aux = 0;
                    for (double d : durations) {
                        aux += d;
                    }
                    // The empty check avoids 0/0. With no segments the average is 0, so
                    // segmentDuration becomes min(0, request duration) = 0. Every guard rule below
                    // then needs a negative buffer, and the long rules fire for any positive
                    // progress duration.
                    aux = durations.isEmpty() ? 0 : aux / durations.size();
                    // Example: last durations 4, 4 and 6 average to 4.67; with a request duration
                    // of 6 the result is 4.67.
                    segmentDuration = Math.min(aux, originalRequest.getDuration());
                }
            } catch (Exception e) {
                MyLogger.debug(C.DOWNLOAD_PROGRESS, "Error while getting segment duration " + e.getMessage());
                e.printStackTrace();
            }

            if (generalSettings.isLowLatency()) {
                double factor=variableSettings.longFactorLL;
                // Unlike the generic path, low latency reads the reporting entry directly.
                requestIndexZero = currentRequestsProgress.getRequests().get(requestId);
                boolean longRuleLL, noBufferRuleLL;
                // A missing progress object counts as an empty reason, which does not trigger an
                // abort on its own.
                String reason = Assertions.checkNotNull(requestIndexZero).getProgress() != null ? requestIndexZero.getProgress().getReason() : "";
                // Buffer state -1 is treated as an abort trigger on its own.
                noBufferRuleLL = coreFactory.getBufferService().getBufferState() == -1;
                // Elapsed milliseconds since the loader started, compared with the segment
                // duration in seconds times 1000 times the factor. With a 2 s segment and factor
                // 1.5, the rule fires after 3000 ms.
                longRuleLL = new Date().getTime() - requestIndexZero.getLoader().getStartDate().getTime() > originalRequest.getDuration() * 1000 * factor;
                // No action while a server request is present or when the buffer reading is
                // exactly 1.
                if (!conditions.enabled || bufferLength == 1) {
                    return requests;
                }
                // Any one of the three triggers is enough to abort and clean up.
                if (!reason.isEmpty() || noBufferRuleLL || longRuleLL) {
                    if (!requestIndexZero.isOver() && requestIndexZero.getLoader().isNotAborted()) {
                        requestIndexZero.getLoader().abort();
                    }
                    if (currentRequestsProgress.getInputRequest().getMediaType().equals("video")) {
                        // Video only: the reporting peer's subscription is revoked and all scores
                        // are reset, so the next selection starts from fresh scores.
                        coreFactory.getP2P().factory.getAbonnementService().revokeAbonnement(Assertions.checkNotNull(currentRequestsProgress.getRequests().get(requestId)).getRequest().getPeerID());
                        coreFactory.getP2P().factory.getScoreService().resetScores();
                    }
                    ArrayList<Range> requestedRanges = new ArrayList<>();
                    // Nothing sent yet gives no range. Otherwise the range is open-ended from the
                    // sent offset; for example, progressSent 5000 gives Range(5000, null).
                    if (originalRequest.getProgressSent() == 0) {
                        requestedRanges = null;
                    } else {
                        requestedRanges.add(new Range(originalRequest.getProgressSent(), null));
                    }
                    // Fallback handling runs only when no new requests are pending. Every branch
                    // inside it returns the list unchanged, and strict_seeding mode returns before
                    // the missing-range log.
                    if (currentRequestsProgress.noNewRequestsPending()) {
                        if (requestedRanges == null || requestedRanges.isEmpty()) {
                            MyLogger.debug(C.DOWNLOAD_PROGRESS, "Low latency fallback not missing");
                            return requests;
                        }
                        if (generalSettings.getLowLatencyMode().equals("strict_seeding")) {
                            return requests;
                        }
                        for (Range range : requestedRanges) {
                        }
                        MyLogger.debug(C.DOWNLOAD_PROGRESS, "Low latency fallback missing");
                        return requests;
                    }
                }
                return requests;
            }

            // The generic path uses these four factors, all multiplied by segmentDuration.
            double guardFactor = variableSettings.guardFactor;
            double guardDLFactor = variableSettings.guardDLFactor;
            double longDLFactor = variableSettings.longDLFactor;
            double longFactor = variableSettings.longFactor;



            // Forced P2P replaces both long factors with the same forced factor, making the long
            // rules wait a different time; the guard factors stay unchanged.
            if(generalSettings.forceP2P){
                longFactor = variableSettings.longForcedFactor;
                longDLFactor = variableSettings.longForcedFactor;
            }
            // Fires when the progress carries a non-empty reason. Note that requestIndexZero here
            // is the last map entry, not necessarily the reporting one.
            boolean reasonRule = Assertions.checkNotNull(requestIndexZero).getProgress() != null && !requestIndexZero.getProgress().getReason().isEmpty();
            // Example: guardFactor 2 and a 4 s segment fire the rule whenever the buffer is below
            // 8.
            boolean guardRule = bufferLength < guardFactor * segmentDuration;
            // Fires when at most one byte has arrived and the progress has lasted longer than
            // longDLFactor segment durations.
            boolean longDLRule = Assertions.checkNotNull(requestIndexZero).getProgress() != null && requestIndexZero.getProgress().getBytesLoaded() <= 1 && requestIndexZero.getProgress().duration() > longDLFactor * segmentDuration;
            // Fires when at most one byte has arrived while the buffer is below guardDLFactor
            // segment durations.
            boolean guardDLRule = Assertions.checkNotNull(requestIndexZero).getProgress() != null && requestIndexZero.getProgress().getBytesLoaded() <= 1 && bufferLength < guardDLFactor * segmentDuration;
            // Fires on elapsed progress duration alone, whatever the byte count.
            boolean longRule = requestIndexZero.getProgress() != null && requestIndexZero.getProgress().duration() > longFactor * segmentDuration;

            // Trace only; the catch keeps a logging failure from stopping the decision.
            try {
                final double timeLeft = requestIndexZero.getProgress() != null ? requestIndexZero.getProgress().timeLeft() : -1;
                final long bytesLoaded = requestIndexZero.getProgress() != null ? requestIndexZero.getProgress().getBytesLoaded() : 0;
                final double duration = requestIndexZero.getProgress() != null ? requestIndexZero.getProgress().duration() : 0;
                final String reason = reasonRule ? requestIndexZero.getProgress().getReason() : "no";
                MyLogger.trace(C.DOWNLOAD_PROGRESS, "Before Rules : " + currentRequestsProgress.getInputRequest().getMediaType() +" "+ currentRequestsProgress.getInputRequest().getIndex() + "] guardRule: " + guardRule + ", guardDLRule: " + guardDLRule + ", lowRule: " + false + ", mediumRule: " + false + ", longRule: " + longRule + ", longDLRule: " + longDLRule + ", reason: " + (reasonRule ? reason : "no") + " ||| duration: " + duration + " ||| segmentDuration/bufferLength : " + segmentDuration + "/" + bufferLength + " ||| Time Left : " + timeLeft + " ||| Bytes Loaded ! " + bytesLoaded + " ||| conditions.noServer: " + conditions.enabled);
            } catch (Exception e) {
                MyLogger.debug(C.DOWNLOAD_PROGRESS, "Error getting timeLeft, duration, and/or bytes : " + e.getMessage());
            }

            // Acts only when no server request was seen and at least one of the five rules fired.
            if (conditions.enabled && (reasonRule || guardRule || guardDLRule || longRule || longDLRule)) {
                try {
                    final double timeLeft = requestIndexZero.getProgress() != null ? requestIndexZero.getProgress().timeLeft() : -1;
                    final long bytesLoaded = requestIndexZero.getProgress() != null ? requestIndexZero.getProgress().getBytesLoaded() : 1;
                    final double duration = requestIndexZero.getProgress() != null ? requestIndexZero.getProgress().duration() : 0;
                    final String reason = reasonRule ? requestIndexZero.getProgress().getReason() : "no";
                    MyLogger.infos(C.DOWNLOAD_PROGRESS, "Rules : " + currentRequestsProgress.getInputRequest().getMediaType() +" "+ currentRequestsProgress.getInputRequest().getIndex() + "] guardRule: " + guardRule + ", guardDLRule: " + guardDLRule + ", lowRule: " + false + ", mediumRule: " + false + ", longRule: " + longRule + ", longDLRule: " + longDLRule + ", reason: " + (reasonRule ? reason : "no") + " ||| duration: " + duration + " ||| segmentDuration/bufferLength : " + segmentDuration + "/" + bufferLength + " ||| Time Left : " + timeLeft + " ||| Bytes Loaded ! " + bytesLoaded);
                } catch (Exception e) {
                    MyLogger.error(C.DOWNLOAD_PROGRESS, "Error getting timeLeft, duration, and/or bytes : " + e.getMessage());
                }
                if (reasonRule) {
                    MyLogger.debug(C.DOWNLOAD_PROGRESS, "Reason");
                }

                // S5N counts every abandonment; the broadcast and adaptation variants split it by
                // request kind.
                analyticsService.addHelpMetrics("S5N");
                try{
                    if(currentRequestsProgress.getInputRequest().isBroadcast()){
                        analyticsService.addHelpMetrics("S5N_b");//Broadcast rep over P2P
                        // The subscription test runs only for broadcast requests and only when the
                        // setting allows it; any throwable is caught so metrics and cleanup still
                        // happen.
                        if(variableSettings.selectAbonnementFromBroadcast) {
                            coreFactory.getP2P().factory.getPeerSelectionService().testAbonnement();//We make the test of abo here
                        }
                    }else{
                        analyticsService.addHelpMetrics("S5N_a");//Adaption rep over p2P
                    }
                }catch (Throwable t){
                    MyLogger.error(C.DOWNLOAD_PROGRESS, "Error while seleting abo from broadcast "+t.getMessage());
                }
                try{
                    // The S5N- metrics count abandonments where the progress outlasted a whole
                    // segment duration.
                    if(requestIndexZero.getProgress() != null && requestIndexZero.getProgress().duration() > segmentDuration){
                        analyticsService.addHelpMetrics("S5N-");//Max s5N
                        if(currentRequestsProgress.getInputRequest().isBroadcast()){
                            analyticsService.addHelpMetrics("S5N-_b");//Broadcast Max S5N
                        }else{
                            analyticsService.addHelpMetrics("S5N-_a");//Adaptation Max S5N
                        }
                    }
                }catch (Throwable t){
                    MyLogger.error(C.DOWNLOAD_PROGRESS, "Error while addin S5N- metrics "+t.getMessage());
                }

                // The reporting loader is aborted before the missing data is read and before any
                // peer cleanup.
                DraribexRequestProgression reportingRequest = currentRequestsProgress.getRequests().get(requestId);
                if (!Assertions.checkNotNull(reportingRequest).isOver() && reportingRequest.getLoader().isNotAborted()) {
                    reportingRequest.getLoader().abort();
                }

                if (currentRequestsProgress.getInputRequest().isBroadcast()) {
                    analyticsService.addHelpMetrics("NBFail");
                }

                // Objects.equals gives false rather than throwing if the media type is null.
                boolean isVideoRequest = Objects.equals(currentRequestsProgress.getInputRequest().getMediaType(), "video");
                if (isVideoRequest) {
                    coreFactory.getP2P().factory.getAbonnementService().revokeAbonnement(Assertions.checkNotNull(currentRequestsProgress.getRequests().get(requestId)).getRequest().getPeerID());
                    coreFactory.getP2P().factory.getScoreService().resetScores();
                }


                // Asks storage which byte ranges of the reporting request's index and quality are
                // still missing; that result picks the partial or the total branch below.
                ArrayList<Range> dataMissing = coreFactory.getP2P().factory.getVideoStorage().getDataMissing(Util.parseMediaType(currentRequestsProgress.getInputRequest().getMediaType()), coreFactory.getGeneralSettings().getVideoID(), Assertions.checkNotNull(currentRequestsProgress.getRequests().get(requestId)).getRequest().getIndex(), Assertions.checkNotNull(currentRequestsProgress.getRequests().get(requestId)).getRequest().getQuality());


                // Fires for an "invalid" reason, or a "disco" reason from a peer already on the
                // blacklist. The stored quality for that index is deleted and the subscription is
                // invalidated.
                if (reasonRule && (requestIndexZero.getProgress().getReason().equals("invalid") || (requestIndexZero.getProgress().getReason().equals("disco") && coreFactory.getP2P().factory.getBlackListStorage().hasInBlacklist(currentRequestsProgress.getRequests().get(requestId).getRequest().getPeerID())))) {
                    try{
                        coreFactory.getP2P().factory.getVideoStorage().deleteQuality(generalSettings.getVideoID(), MediaData.parseMediaType(currentRequestsProgress.getInputRequest().getMediaType()), currentRequestsProgress.getRequests().get(requestId).getRequest().getQuality(), currentRequestsProgress.getRequests().get(requestId).getRequest().getIndex());
                        // Only depth 1 progress blacklists the peer and queues it for
                        // disconnection; other depths only lose their data and subscription.
                        if (requestIndexZero.getProgress()!=null && requestIndexZero.getProgress().getDepth() == 1) {//We black list only on server level
                            coreFactory.getP2P().factory.getBlackListStorage().putBlackList(currentRequestsProgress.getRequests().get(requestId).getRequest().getPeerID());
                            blacklist.add(currentRequestsProgress.getRequests().get(requestId).getRequest().getPeerID());
                        }
                        coreFactory.getP2P().factory.getSendVideoData().invalidateSubscription(generalSettings.getVideoID(), currentRequestsProgress.getInputRequest().getMediaType(), currentRequestsProgress.getRequests().get(requestId).getRequest().getIndex(), currentRequestsProgress.getRequests().get(requestId).getRequest().getQuality());
                    }catch (Exception e){
                        MyLogger.error("DL", "Error while removing invalid peer : " + e.getMessage());
                    }
                    // Clearing the missing ranges sends the counting below to the total-abandon
                    // branch, since the deleted data must not be treated as partially present.
                    dataMissing = null;
                }


                // Counting needs no pending new requests and not a pure guardDL trigger. For
                // example, guardDLRule alone outside a retry skips it, but guardDLRule together
                // with guardRule does not.
                if(currentRequestsProgress.noNewRequestsPending() && (!guardDLRule || guardRule || currentRequestsProgress.isInRetry())){
                    // Missing ranges mean the segment was partly fetched (S6N, "Partial" reasons);
                    // none means it was fully abandoned (S6O, "Total" reasons).
                    if (dataMissing != null && !dataMissing.isEmpty()) {
                        MyLogger.trace(C.DOWNLOAD_PROGRESS, "[Rules : " + currentRequestsProgress.getInputRequest().getMediaType() +" "+ currentRequestsProgress.getInputRequest().getIndex() + "] " + "MISSING DATA");
                        analyticsService.addHelpMetrics("S6N");
                        try{
                            if(currentRequestsProgress.getInputRequest().isBroadcast()){
                                analyticsService.addHelpMetrics("S6N_b");
                            }else{
                                analyticsService.addHelpMetrics("S6N_a");
                            }
                        }catch (Exception e){

                        }
                        try{
                            if(requestIndexZero.getProgress() != null && requestIndexZero.getProgress().duration() > segmentDuration){
                                analyticsService.addHelpMetrics("S6N-");
                                if(currentRequestsProgress.getInputRequest().isBroadcast()){
                                    analyticsService.addHelpMetrics("S6N-_b");
                                }else{
                                    analyticsService.addHelpMetrics("S6N-_a");
                                }
                            }
                        }catch (Exception e){

                        }
                        // Only the first matching rule is recorded, in the order guard, guardDL,
                        // long, longDL. longDL adds a help metric but no abandon entry.
                        if (guardRule) {
                            analyticsService.addHelpMetrics("guardPartial");
                            analyticsService.addAbandonP2P("guardPartial");
                        } else if (guardDLRule) {
                            analyticsService.addHelpMetrics("guardDLPartial");
                            analyticsService.addAbandonP2P("guardDLPartial");
                        } else if (longRule) {
                            analyticsService.addHelpMetrics("longPartial");
                            analyticsService.addAbandonP2P("longPartial");
                        } else if (longDLRule) {
                            analyticsService.addHelpMetrics("longDLPartial");
                        } else {
                            analyticsService.addHelpMetrics("unknowPartial");
                            analyticsService.addAbandonP2P("unknowPartial");
                        }

                        for (Range range : dataMissing) {
                        }
                    }else{
                        analyticsService.addHelpMetrics("S6O");
                        try{
                            if(currentRequestsProgress.getInputRequest().isBroadcast()){
                                analyticsService.addHelpMetrics("S6O_b");
                            }else{
                                analyticsService.addHelpMetrics("S6O_a");
                            }
                        }catch (Exception e){

                        }
                        try{
                            if(requestIndexZero.getProgress() != null && requestIndexZero.getProgress().duration() > segmentDuration){
                                analyticsService.addHelpMetrics("S6O-");
                                try{
                                    if(currentRequestsProgress.getInputRequest().isBroadcast()){
                                        analyticsService.addHelpMetrics("S6O-_b");
                                    }else{
                                        analyticsService.addHelpMetrics("S6O-_a");
                                    }
                                }catch (Exception e){

                                }
                            }
                            // This runs on every S6O, whatever the duration test above. The
                            // counter is kept in the custom decision store, starts at 0 when
                            // absent and goes up by one each time; for example, a stored 3 becomes
                            // 4 and 4 is reported. A non-Integer value throws and is ignored.
                            try{
                                Integer max;
                                if (customDecision.getData("maxS6O") != null) {
                                    max = (Integer) customDecision.getData("maxS6O");
                                } else {
                                    max = 0;
                                }
                                customDecision.setData("maxS6O", max + 1);
                                analyticsService.addHelpMetricsNbr("S6O_max", (Integer) customDecision.getData("maxS6O"));
                            }catch (Exception ignored){

                            }
                        }catch (Exception e){

                        }

                        MyLogger.trace(C.DOWNLOAD_PROGRESS, " rules : " + currentRequestsProgress.getInputRequest().getMediaType() +" "+ currentRequestsProgress.getInputRequest().getIndex() + " NO MISSING DATA");
                        // Same priority order as the partial branch; longDL again records no
                        // abandon entry.
                        if (guardRule) {
                            analyticsService.addHelpMetrics("guardTotal");
                            analyticsService.addAbandonP2P("guardTotal");
                        } else if (guardDLRule) {
                            analyticsService.addHelpMetrics("guardDLTotal");
                            analyticsService.addAbandonP2P("guardDLTotal");
                        } else if (longRule) {
                            analyticsService.addHelpMetrics("longTotal");
                            analyticsService.addAbandonP2P("longTotal");
                        } else if(longDLRule) {
                            analyticsService.addHelpMetrics("longDLTotal");
                        } else{
                            analyticsService.addHelpMetrics("unknowTotal");
                            analyticsService.addAbandonP2P("unknowTotal");
                        }
                    }
                }
            }
        }catch (Exception e){
            // Any failure ends the decision here, but the pending flag and disconnect steps below
            // still run.
            MyLogger.error(C.DOWNLOAD_PROGRESS, e.getMessage());
            e.printStackTrace();
        }
        // Marks new requests pending so that the next noNewRequestsPending check sees them.
        if (!requests.isEmpty()) {
            currentRequestsProgress.setNewRequestsPending(true);
        }
        for(String peerID: blacklist) {
            // Each peer blacklisted during this call is disconnected after all decisions and
            // metrics are done.
            coreFactory.getP2P().factory.getPeersConnectionManager().disconnect(peerID);
        }
        return requests;
    }
}
