/*
 * Decides, for each intercepted media segment request, whether it should be fetched from the
 * origin server or from a peer, and appends the resulting request descriptors to the shared
 * `requests` list that the returned future resolves with. startDecision wraps the work in a
 * runnable that reads the buffer level, estimates segment duration from the manifest, updates
 * analytics counters and seeder status, then does one of three things: falls back to HTTP,
 * reschedules itself on the one-thread scheduler while no peer group exists, or asks the peer
 * selection service for a peer. finishDecision then applies the last recorded failure for that
 * media type and adds one server or peer request. The fields bufferRatio, p2pFactor and forceHttp
 * are set by the runnable and read by finishDecision, so they must be computed before it is
 * called.
 */
package com.draribex.plugin.core.decision.decisionimpl;

import android.text.TextUtils;

import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.models.P2PFailedDescription;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.models.ResultP2P;
import com.draribex.plugin.core.services.AnalyticsService;
import com.draribex.plugin.core.storage.StorageCustomDecision;
import com.draribex.plugin.manifest.DASH.DraribexDashManifest;
import com.draribex.plugin.manifest.HLS.DraribexHLSManifest;
import com.draribex.plugin.manifest.DraribexManifest;
import com.draribex.plugin.manifest.DraribexSegment;
import com.draribex.plugin.p2pcom.storage.PeerInfosStorage;
import com.draribex.plugin.settings.GeneralSettings;
import com.draribex.plugin.settings.VariableSettings;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import java9.util.concurrent.CompletableFuture;

import org.json.JSONException;
import org.json.JSONObject;

public class DraribexDecision extends StartDecision {
    /**
     * Threshold on bufferRatio below which P2P is refused. Each run overwrites it from
     * variableSettings.factorP2P, and it is raised to 0.9 for segments of 4 seconds or less.
     */
    public double p2pFactor = 0.5;
    /**
     * Once true, the runnable takes the HTTP branch and finishDecision builds a server request
     * whatever peer was found; it is set in several places and never cleared here.
     */
    public boolean forceHttp = false;
    /**
     * Buffered media level from the buffer service, treated as seconds: it is compared with
     * segment durations and multiplied by 1000 for millisecond delays.
     */
    public Double currentBuffer = 5.0;
    /**
     * Buffered segments ahead, computed as currentBuffer / segmentDuration; for example 8 s
     * buffered with 4 s segments gives 2.0.
     */
    public double bufferRatio = 1.0;
    /**
     * One list reused by every call on this instance, so each future resolves with the same list
     * object; the error path clears it before adding its server request.
     */
    public ArrayList<DraribexRequest> requests = new ArrayList<>();
    /**
     * Upper bound in ms on how long a video decision is deferred while waiting to join a group.
     */
    public double maxStartDelay = 1_000; // milliseconds
    /**
     * Fraction of one segment that must stay buffered; deferral happens only while the buffer
     * exceeds this share of a segment, and the delay is the excess.
     */
    public double bufferSafetyFactor = 0.90;

    /**
     * Runs the deferred reruns of the decision runnable, so a rescheduled decision completes on
     * this thread rather than the caller's.
     */
    public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * This method is called when a request come
     *
     * @param request received from hls or dash
     * @param factory has instance of service
     * @return resolve with decisionDto list
     */
    @Override
    public CompletableFuture<ArrayList<DraribexRequest>> startDecision(final InputRequest request, final CoreFactory factory) {

        // Completed from inside the runnable; after a reschedule it is completed later on the
        // scheduler thread, after this method has already returned it.
        CompletableFuture<ArrayList<DraribexRequest>> future = new CompletableFuture<ArrayList<DraribexRequest>>();
        MyLogger.debug(C.DECISION, "Beginning DRARIBEX start decision for " + request.getMediaType() + " segment " + request.getIndex());

        // The runnable must pass itself to scheduler.schedule, which an anonymous class cannot do
        // by name; holding it in the reference lets run() fetch its own instance with get().
        AtomicReference<Runnable> endStartDecisionRunnable = new AtomicReference<>();

        endStartDecisionRunnable.set(new Runnable() {
            @Override
            public void run() {

                DraribexManifest manifest = factory.getManifestService().getManifest();

                PeerInfosStorage peerInfosStorage = factory.getP2P().factory.peerInfosStorage();
                GeneralSettings generalSettings = factory.getGeneralSettings();
                StorageCustomDecision customDecision = factory.getCustomDecision();
                AnalyticsService analyticsService = factory.getAnalyticsService();
                VariableSettings variableSettings = factory.getVariableSettings();

                // Read again on every run, including scheduled reruns, so the delay and ratio
                // reflect the buffer at the moment of the decision.
                currentBuffer = factory.getBufferService().getCurrentBuffer();

                p2pFactor = variableSettings.factorP2P;

                MyLogger.trace(C.DECISION, "Buffer registered for " + request.getMediaType() + " segment " + request.getIndex() + " : " + currentBuffer);

                double segmentDurationLocal;

                try {
                    ArrayList<? extends DraribexSegment> segmentsList;
                    // "mpd" selects the DASH lookup by period, adaptation and quality; any other
                    // type is cast to the HLS manifest, and a failed cast or lookup lands in the
                    // catch below.
                    if (factory.getManifestService().getManifest().getManifestType().equals("mpd")) {
                        segmentsList = ((DraribexDashManifest) manifest).getSegments(request.getPeriod(), request.getAdaptation(), request.getQuality());
                    } else {
                        segmentsList = ((DraribexHLSManifest) manifest).getSegments(request.getQuality(), request.getMediaType());
                    }
                    double totalDuration = 0;

                    int segmentIndex = segmentsList.size() - 1;
                    int divisor = 0;
                    // Averages at most the last 10 segments. With 25 segments it sums indices 24
                    // down to 15 and divisor ends at 10; with 3 segments limit is 0 and all three
                    // are averaged.
                    int limit = Math.max(segmentsList.size() - 10, 0);

                    while (segmentIndex >= limit) {
                        divisor++;
                        totalDuration = totalDuration + segmentsList.get(segmentIndex).getDuration();
                        segmentIndex--;
                    }
                    // The average is capped by the request's own duration; an average of 6 s with
                    // a 4 s request gives 4.
                    segmentDurationLocal = (Math.min(totalDuration / divisor, (float) request.getDuration()));
                } catch (Exception ignored) {
                    // Any failure (no manifest, wrong manifest class, missing segment list) falls
                    // back to the duration carried by the request.
                    segmentDurationLocal = request.getDuration();
                }


                MyLogger.trace(C.DECISION, "Segment duration compute for " + request.getMediaType() + " segment " + request.getIndex() + " : " + segmentDurationLocal);

                final double segmentDuration = segmentDurationLocal;
                bufferRatio = currentBuffer / segmentDuration;

                // Short segments get a stricter threshold: with 2 s segments and 1.6 s buffered
                // the ratio is 0.8, below 0.9, so the low-buffer path is taken.
                if (segmentDurationLocal <= 4.0) {
                    p2pFactor = 0.9;
                }

                // Media types other than audio and video skip counters, peer selection and
                // finishDecision and go straight to the origin server, completing the future
                // immediately.
                if (!request.getMediaType().equals("audio") && !request.getMediaType().equals("video")) {
                    DraribexRequest serverRequest = new DraribexRequest(request.getMediaType(), "server", request.getIndex(), request.getQuality(), request.getOriginUrl().toString(), request.getOriginUrl().toString(), request.getResponseType(), request.getRange());
                    requests.add(serverRequest);
                    future.complete(requests);
                    return;
                }

                MyLogger.trace(C.DECISION, "Init variables for " + request.getMediaType() + " segment " + request.getIndex());

                String segmentLastDecision = String.valueOf(request.getQuality());

                if (request.getMediaType().equals("video")) {
                    // Stores the current quality, and in manifest mode the bitrate, in the custom
                    // decision storage under fixed keys for other readers of that storage.
                    factory.getCustomDecision().setData("videoQuality", request.getQuality());
                    if (!generalSettings.isNoManifestMode()) {
                        factory.getCustomDecision().setData("videoBitrate", factory.getManifestService().getManifest().getBitrate(request.getPeriod(), request.getAdaptation(), request.getQuality(), request.getMediaType()));
                    }
                } else if (request.getMediaType().equals("audio")) {
                    factory.getCustomDecision().setData("audioQuality", request.getQuality());
                }

                boolean isUsePeerListRequests = true;

                try {
                    // A false result from the prevent rules for this URL and segment forces HTTP;
                    // if building the JSON throws, the default true is kept and P2P stays allowed.
                    isUsePeerListRequests = generalSettings.validatePrevents(new JSONObject().put("url", request.getOriginUrl()).put("segment", request.getIndex()));
                } catch (JSONException e) {
                }

                if (!isUsePeerListRequests) {
                    forceHttp = true;
                }

                MyLogger.trace(C.DECISION, "Starting P2P Selection for " + request.getMediaType() + " segment " + request.getIndex());

                // segmentNumber1 marks a decision started for this media type, and finishDecision
                // writes segmentNumber2 when it ends.
                factory.getCustomDecision().setData("segmentNumber1" + request.getMediaType(), request.getIndex());

                try {
                    int totalPeers = factory.getP2P().factory.getPeerListService().getNbrConnectedPeers();

                    // With no connected peers HTTP is forced, but the buffer counters below still
                    // run.
                    if (totalPeers == 0) {
                        forceHttp = true;
                        analyticsService.addHelpMetrics("S1N");
                    } else {
                        analyticsService.addHelpMetrics("S1O");
                        analyticsService.addHelpMetricsNbr("S1O_data", totalPeers);
                    }
                    try {
                        // Without connected peers only the counters are updated
                        if (bufferRatio < p2pFactor) {
                            if (totalPeers == 0) {
                                customDecision.setData("maxS2N",
                                        (customDecision.getData("maxS2N") != null ? (int) customDecision.getData("maxS2N") : 0) + 1);
                            } else {
                                // With peers but too little buffer, HTTP is forced and the ratio
                                // is reported truncated to int, so 0.7 is reported as 0.
                                forceHttp = true;
                                analyticsService.addHelpMetrics("S2N");

                                try {
                                    analyticsService.addHelpMetricsNbr("S2N_data", (int) bufferRatio);
                                    customDecision.setData("maxS2N",
                                            (customDecision.getData("maxS2N") != null ? (int) customDecision.getData("maxS2N") : 0) + 1);
                                } catch (Exception e) {
                                    MyLogger.error(C.DECISION, e.getMessage());
                                }
                            }
                        } else {
                            if (totalPeers == 0) {
                                customDecision.setData("maxS2O",
                                        (customDecision.getData("maxS2O") != null ? (int) customDecision.getData("maxS2O") : 0) + 1);
                            } else {
                                analyticsService.addHelpMetrics("S2O");

                                try {
                                    analyticsService.addHelpMetricsNbr("S2O_data", (int) bufferRatio);
                                    customDecision.setData("maxS2O",
                                            (customDecision.getData("maxS2O") != null ? (int) customDecision.getData("maxS2O") : 0) + 1);
                                } catch (Exception e) {
                                    MyLogger.error(C.DECISION, e.getMessage());
                                }
                            }
                        }
                        // maxS2N counts low-buffer decisions and maxS2O counts the others; for
                        // example 3 and 9 give round(3/12 × 100) = 25 percent.
                        int percentMissing = 0;
                        int numberMissing = customDecision.getData("maxS2N") != null ? (int) customDecision.getData("maxS2N") : 0;
                        int numberTested = (customDecision.getData("maxS2O") != null ? (int) customDecision.getData("maxS2O") : 0)
                                + numberMissing;
                        if (numberTested > 0) {
                            // The numberTested > 0 guard avoids dividing by zero before any
                            // decision has been counted, leaving 0 percent.
                            percentMissing = Math.round((numberMissing / (float) numberTested) * 100);
                        }

                        analyticsService.addBufferFactor(percentMissing);//percent of missing buffer

                    } catch (Exception ignored) {
                    }

                    try {
                        boolean isSeeder = variableSettings.isSeeder;
                        // Hysteresis: the node becomes a seeder at or above factorHighSeeder and
                        // stops at or below factorLowSeeder; between the two it keeps its previous
                        // state.
                        if (bufferRatio >= variableSettings.factorHighSeeder) {
                            variableSettings.isSeeder = true;
                        } else if (bufferRatio <= variableSettings.factorLowSeeder) {
                            variableSettings.isSeeder = false;
                        }

                        if (isSeeder != variableSettings.isSeeder) {
                            MyLogger.debug(C.DECISION, "Is Seeder ?" + variableSettings.isSeeder);
                        }
                    } catch (Exception ignored) {
                    }
                    //Check Force HTTP
                    if (request.forceHTTP) {
                        forceHttp = true;
                    }
                    // We force Http if asked in request or if it is an audio segment
                    if (forceHttp || request.getMediaType().equals("audio")) {
                        // Every audio request ends here, so audio never reaches peer selection;
                        // finishDecision receives an unsuccessful result built from empty strings
                        // and adds the request.
                        analyticsService.addHelpMetrics("http");
                        ResultP2P resultP2P = new ResultP2P(false, "", "", "");
                        finishDecision(request, factory, resultP2P);
                        future.complete(requests);
                        return;
                    }

                    // No group yet, either empty or still "waiting...", so a peer cannot be asked.
                    if (factory.getP2P().getMyGroup().equals("") || factory.getP2P().getMyGroup().equals("waiting...") || forceHttp) {
                        // We schedule with an estimated time if video
                        if (generalSettings.isP2pOptimizedStart() && !peerInfosStorage.isHasBeenInGroup() && currentBuffer > bufferSafetyFactor * segmentDuration) {
                            // Only video is deferred, and only if the node has never been in a
                            // group and more than 0.9 of a segment is buffered; audio and other
                            // cases fall through to HTTP.
                            if (request.getMediaType().equals("video")) {
                                // Delay is min(1000, (buffer − 0.9 × segment) × 1000) ms; 2.0 s
                                // buffered with 2 s segments gives 200 ms, and 6 s with 4 s gives
                                // 2400, capped to 1000. The rerun re-reads the buffer and settings
                                // and completes the still-pending future.
                                scheduler.schedule(endStartDecisionRunnable.get(), (long) Math.min(maxStartDelay, (currentBuffer - bufferSafetyFactor * segmentDuration) * 1000), TimeUnit.MILLISECONDS);
                                // called later
                                return;
                            }
                        }
                        MyLogger.trace(C.DECISION, "No group for " + request.getMediaType() + " segment " + request.getIndex());
                        analyticsService.addHelpMetrics("http");

                        // Separates losing a group after having one from never having joined.
                        if (peerInfosStorage.isHasBeenInGroup()) {
                            analyticsService.addHelpMetrics("http_nogroup");
                        } else {
                            analyticsService.addHelpMetrics("http_nogroup_init");
                        }

                        ResultP2P resultP2P = new ResultP2P(false, "", "", "");

                        finishDecision(request, factory, resultP2P);

                        future.complete(requests);
                        return;
                    }

                    ResultP2P resultP2P;

                    MyLogger.trace(C.DECISION, "Starting getPeersToAsk for " + request.getMediaType() + " segment " + request.getIndex());

                    try {
                        // NSbef and NSaft record whether a subscription for this segment already
                        // exists before and after the peer lookup.
                        if (factory.getP2P().factory.getSendVideoData().hasSubscriptionForSegment(request.getMediaType(), request.getIndex())) {
                            analyticsService.addHelpMetrics("NSbef");
                        }
                    } catch (Exception ignored) {
                    }

                    // The last argument is min(1000, min(segment, buffer) / 4 × 1000) ms; a 4 s
                    // segment with 6 s buffered gives 1000, and a 2 s segment with 1.2 s buffered
                    // gives 300. get() blocks the current thread until selection finishes.
                    resultP2P = factory.getP2P().factory.getPeerSelectionService().getPeersToAsk(generalSettings.getVideoID(),
                            request.getMediaType(), request.getIndex(), request.getQuality(),
                            Math.round(Math.min(1000.0, Math.min(segmentDuration, currentBuffer.doubleValue()) / 4.0 * 1000.0))).get();

                    MyLogger.trace(C.DECISION, "Ending getPeersToAsk for " + request.getMediaType() + " segment " + request.getIndex());

                    try {
                        if (factory.getP2P().factory.getSendVideoData().hasSubscriptionForSegment(request.getMediaType(), request.getIndex())) {
                            analyticsService.addHelpMetrics("NSaft");
                        }
                    } catch (Exception ignored) {
                    }

                    //when we get Peer
                    if (resultP2P.isSuccess()) {
                        // Records the chosen peer, and a broadcast-type result marks the request
                        // as broadcast for later handling.
                        customDecision.setData("peerAttributions", resultP2P.getPeer());

                        if (resultP2P.getType().equals("broadcast")) {
                            request.setBroadcast(true);
                        }

                    } else {

                        // Clears the previous attribution so a stale peer is not reported for this
                        // segment.
                        customDecision.setData("peerAttributions", "");
                        analyticsService.addHelpMetrics("http");

                        //We do not have found peers. Get the reason
                        int numberOfPeerConnected = 0;

                        try {
                            // The connected-peer count separates "peers exist but none answered"
                            // from "no peers". If this throws, the count stays 0 and the case is
                            // reported as http_nopeerco.
                            numberOfPeerConnected = factory.getP2P().factory.getPeerListService().getListByConnectedPeers().size();
                            if (variableSettings.selectAbonnementFromBroadcast) {
                                factory.getP2P().factory.getPeerSelectionService().testAbonnement();
                            }
                        } catch (Exception e) {
                            MyLogger.error(C.DECISION, "Error estimating number of numberOfPeerConnected : " + e.getMessage());
                            e.printStackTrace();
                        }
                        if (numberOfPeerConnected > 0) {
                            String reason = "http_nopeerres";
                            if (!resultP2P.getReason().isEmpty()) {
                                // Both the generic metric and one suffixed with the selector's
                                // reason are recorded, so totals and per-reason breakdowns both
                                // add up.
                                reason = "http_nopeerres" + resultP2P.getReason();
                            }
                            analyticsService.addHelpMetrics("http_nopeerres");
                            analyticsService.addHelpMetrics(reason);
                        } else {
                            analyticsService.addHelpMetrics("http_nopeerco");
                        }
                    }

                    MyLogger.trace(C.DECISION, "Begin the end decision process for " + request.getMediaType() + " segment " + request.getIndex());
                    // Reached on both success and failure; finishDecision picks a peer or server
                    // request based on the result and forceHttp.
                    finishDecision(request, factory, resultP2P);
                    MyLogger.trace(C.DECISION, "Ending the  end decision process for " + request.getMediaType() + " segment " + request.getIndex());
                    future.complete(requests);
                } catch (Exception e) {
                    MyLogger.error(C.DECISION, "Error taking Draribex decision : " + e + ": " + Util.getStackTraceAsString(e));
                    analyticsService.addHelpMetrics("http");
                    analyticsService.addHelpMetrics("http_error_decision_android");
                    // Discards anything already in the shared list so the future resolves with
                    // only this server request.
                    requests.clear();
                    DraribexRequest serverRequest = new DraribexRequest(request.getMediaType(), "server", request.getIndex(), request.getQuality(), request.getOriginUrl().toString(), request.getOriginUrl().toString(), request.getResponseType(), request.getRange());
                    requests.add(serverRequest);
                    future.complete(requests);
                }
            }
        });

        // The first run is synchronous on the caller's thread; it either completes the future or
        // hands the work to the scheduler.
        endStartDecisionRunnable.get().run();

        MyLogger.trace(C.DECISION, "Ending start DRARIBEX decision for " + request.getMediaType() + " segment " + request.getIndex());

        // May already be complete, or may complete later on the scheduler thread.
        return future;
    }

    /**
     * @param request request qui a été intercepté
     * @param factory liste des instances et services
     * @param result  peerId si succés, error sinon
     */
    public final void finishDecision(InputRequest request, CoreFactory factory, ResultP2P result) {
        GeneralSettings generalSettings = factory.getGeneralSettings();
        StorageCustomDecision customDecision = factory.getCustomDecision();
        AnalyticsService analyticsService = factory.getAnalyticsService();

        // segmentNumber2 and lastSelectedPeer close the per-media-type record that startDecision
        // opened.
        customDecision.setData("segmentNumber2" + request.getMediaType(), request.getIndex());
        customDecision.setData("lastSelectedPeer" + request.getMediaType(), result.getType());
        P2PFailedDescription lastFailed;
        String url = String.valueOf(request.getOriginUrl());

        // Read from storage written elsewhere under a per-media-type key; the cast requires that
        // entry to be a P2PFailedDescription or null.
        lastFailed = (P2PFailedDescription) customDecision.getData("lastFailed" + request.getMediaType());

        //shut down the peer
        if (lastFailed != null && lastFailed.getPeer().equals(result.getPeer()) && request.getMediaType().equals("video")) {
            // For video, a past failure from the same peer chosen now revokes its subscription and
            // resets scores when it matches any of the following: quality at this index, after at
            // this index and quality, after pointing past this index, any before, or loop at this
            // index.
            if (lastFailed.getReason().equals("quality") && lastFailed.getIndex() == request.getIndex()) {
                factory.getP2P().factory.getAbonnementService().revokeAbonnement(lastFailed.getPeer());
                factory.getP2P().factory.getScoreService().resetScores();
            }

            if (lastFailed.getReason().equals("after") &&
                    lastFailed.getIndex() == request.getIndex() &&
                    lastFailed.getQuality() == request.getQuality()) {
                factory.getP2P().factory.getAbonnementService().revokeAbonnement(lastFailed.getPeer());
                factory.getP2P().factory.getScoreService().resetScores();
            }

            if (lastFailed.getReason().equals("after") && lastFailed.getAfter() > request.getIndex()) {
                factory.getP2P().factory.getAbonnementService().revokeAbonnement(lastFailed.getPeer());
                factory.getP2P().factory.getScoreService().resetScores();
            }
            if (lastFailed.getReason().equals("before")) {
                factory.getP2P().factory.getAbonnementService().revokeAbonnement(lastFailed.getPeer());
                factory.getP2P().factory.getScoreService().resetScores();
            }
            if (lastFailed.getReason().equals("loop") && lastFailed.getIndex() == request.getIndex()) {
                factory.getP2P().factory.getAbonnementService().revokeAbonnement(lastFailed.getPeer());
                factory.getP2P().factory.getScoreService().resetScores();
            }

        } else if (lastFailed != null && lastFailed.getPeer().equals(result.getPeer()) && request.getMediaType().equals("audio")) {
            // For audio the same failure cases force HTTP instead of revoking. The quality case
            // reaches back 5 indices: a failure at 10 matches request 14 (10 ≥ 9) but not 16 (10 ≥
            // 11 fails).
            if (lastFailed.getReason().equals("quality") && lastFailed.getIndex() >= request.getIndex() - 5.0) {
                forceHttp = true;
            }

            if (lastFailed.getReason().equals("after") &&
                    lastFailed.getIndex() == request.getIndex() &&
                    lastFailed.getQuality() == request.getQuality()) {
                forceHttp = true;
            }

            if (lastFailed.getReason().equals("after") && lastFailed.getAfter() > request.getIndex()) {
                forceHttp = true;
            }
            if (lastFailed.getReason().equals("before")) {
                forceHttp = true;
            }
            // Unlike video, a loop failure on audio forces HTTP whatever its index.
            if (lastFailed.getReason().equals("loop")) {
                forceHttp = true;
            }
        }
        // Checked in order, so a low buffer with no peer is reported once as http_nob_nop rather
        // than under both single metrics.
        if (bufferRatio <= p2pFactor && result.getPeer() == null) {
            analyticsService.addHelpMetrics("http_nob_nop");
        } else if (bufferRatio <= p2pFactor) {
            analyticsService.addHelpMetrics("http_nobuffer");
        } else if (result.getPeer() == null) {
            analyticsService.addHelpMetrics("http_nopeer");
        }

        MyLogger.trace(C.DECISION, "Peer Selected : " + result.getPeer() + ", Segment in buffer : " + bufferRatio + ", force HTTP : " + forceHttp);

        DraribexRequest req;
        // A null or empty peer, or a forced HTTP, gives a server request that targets the origin
        // URL and keeps the byte range.
        if (TextUtils.isEmpty(result.getPeer()) || forceHttp) {
            req = new DraribexRequest(request.getMediaType(), "server", request.getIndex(), request.getQuality(), request.getOriginUrl().toString(), request.getOriginUrl().toString(), request.getResponseType(), request.getRange());

            MyLogger.trace(C.DECISION, "HTTP Selected during end decision process for" + request.getMediaType() + ", " + request.getIndex() + " " + new Date());
            // In low-latency push_infos mode this branch only logs; the server request is built
            // the same way.
            if (generalSettings.isLowLatency() && generalSettings.getLowLatencyMode().equals("push_infos")) {
                MyLogger.trace(C.DECISION, "Low latency and push_infos mode");

            }
        } else {
            // A peer request puts the peer id where a server request repeats the origin URL, and
            // passes no range argument.
            req = new DraribexRequest(request.getMediaType(), "peer", request.getIndex(), request.getQuality(), request.getOriginUrl().toString(), result.getPeer(), request.getResponseType());

            MyLogger.trace(C.DECISION, "P2P Selected during end decision process for" + request.getMediaType() + ", " + request.getIndex() + " " + new Date());
        }

        // Appended to the shared list, which is the one the pending future completes with.
        requests.add(req);
    }
}
