/*
 * Turns parsed DASH manifests and HLS playlists into the plugin's model of periods, adaptation
 * sets, representations or variants, and segments with start times, durations, URLs and
 * bitrate-ranked qualities. Before walking a DASH manifest that carries a UTC timing element, the
 * parser resolves a clock offset, either directly or through an HTTP loader whose callbacks write
 * elapsedRealtimeOffsetMs and raise offsetResolved while the calling thread polls that flag. The
 * update methods reuse the model held by a ManifestService and add segments to it. HLS text is
 * read with the m3u8 library, and a multivariant read that throws IOException falls back to
 * reading the same bytes as a media playlist.
 */
package com.draribex.plugin.manifest;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.Charsets;
import com.draribex.plugin.manifest.DASH.DraribexDASHSegment;
import com.draribex.plugin.manifest.DASH.DraribexDashManifest;
import com.draribex.plugin.manifest.DASH.DraribexPeriod;
import com.draribex.plugin.manifest.DASH.DraribexRepresentation;
import com.draribex.plugin.manifest.DASH.QuanteecadaptationSet;
import com.draribex.plugin.manifest.DASH.parser.AdaptationSet;
import com.draribex.plugin.manifest.DASH.parser.DashManifest;
import com.draribex.plugin.manifest.DASH.parser.DashSegmentIndex;
import com.draribex.plugin.manifest.DASH.parser.Loader;
import com.draribex.plugin.manifest.DASH.parser.ParserException;
import com.draribex.plugin.manifest.DASH.parser.ParsingLoadable;
import com.draribex.plugin.manifest.DASH.parser.Period;
import com.draribex.plugin.manifest.DASH.parser.RangedUri;
import com.draribex.plugin.manifest.DASH.parser.Representation;
import com.draribex.plugin.manifest.DASH.parser.UtcTimingElement;
import com.draribex.plugin.manifest.DASH.parser.dataSource.DefaultHttpDataSource;
import com.draribex.plugin.manifest.DASH.parser.dataSource.LoadEventInfo;
import com.draribex.plugin.manifest.DASH.parser.dataSource.MediaSourceEventListener;
import com.draribex.plugin.manifest.HLS.DraribexHLSManifest;
import com.draribex.plugin.manifest.HLS.DraribexHLSSegment;
import com.draribex.plugin.manifest.HLS.DraribexHLSVariant;
import com.draribex.plugin.manifest.HLS.parser.HlsMediaPlaylist;
import com.draribex.plugin.manifest.HLS.parser.HlsMultivariantPlaylist;
import com.draribex.plugin.manifest.HLS.parser.HlsPlaylist;
import com.draribex.plugin.utils.Assertions;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.UriUtil;
import com.draribex.plugin.utils.Util;

import io.lindstrom.m3u8.model.AlternativeRendition;
import io.lindstrom.m3u8.model.MasterPlaylist;
import io.lindstrom.m3u8.model.MediaPlaylist;
import io.lindstrom.m3u8.model.MediaSegment;
import io.lindstrom.m3u8.model.MediaType;
import io.lindstrom.m3u8.model.Variant;
import io.lindstrom.m3u8.parser.MasterPlaylistParser;
import io.lindstrom.m3u8.parser.MediaPlaylistParser;
import io.lindstrom.m3u8.parser.ParsingMode;

import java.util.TimeZone;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instance state carries over between calls: once elapsedRealtimeOffsetMs is set, later Parse and
 * Update calls reuse it and skip UTC timing resolution, so one parser instance should serve one
 * stream's clock.
 */
public class DraribexManifestParser {
    /**
     * Runs the background registration of non-live DASH segments past the first 30; those tasks
     * can still be adding segments to a representation after ParseDashManifest has returned it.
     */
    public ExecutorService executorService;
    /**
     * Server time minus a local reference time, in ms, written only by setTimeOffset; it stays
     * TIME_UNSET until a UTC timing resolution succeeds and is passed to Util.getNowUnixTimeMs for
     * time-based segment numbering.
     */
    public long elapsedRealtimeOffsetMs = DashManifest.TIME_UNSET;
    /**
     * Read only by applyXsDateTimeOffset as the local reference for direct-scheme timestamps;
     * nothing in this class assigns it, so callers must set it before parsing a manifest with a
     * direct UTC timing element.
     */
    public long manifestLoadEndTimestampMs = DashManifest.TIME_UNSET;

    /**
     * Receives loadStarted and loadCompleted events for the UTC timestamp load.
     */
    public final MediaSourceEventListener.EventDispatcher eventDispatcher = new MediaSourceEventListener.EventDispatcher();
    /**
     * Volatile because the loader callback thread writes it while a parse thread polls it; it
     * starts true so manifests without UTC timing never wait, and both success and failure set it
     * back to true.
     */
    public volatile boolean offsetResolved = true;

    public DraribexManifestParser() {
        executorService = Executors.newCachedThreadPool();
    }

    /**
     * BigDecimal.valueOf goes through the double's shortest decimal text, so HALF_UP works on the
     * digits as printed: 12.3456 at precision 2 gives 12.35 and 1.005 gives 1.01; a negative
     * precision throws IllegalArgumentException.
     */
    public static double roundDouble(double d, int precision) {
        if (precision < 0) {
            throw new IllegalArgumentException();
        } else {
            BigDecimal bd = BigDecimal.valueOf(d);
            bd = bd.setScale(precision, RoundingMode.HALF_UP);
            return bd.doubleValue();
        }
    }

    /**
     * Builds a new DraribexDashManifest from scratch: for each period, adaptation set and
     * representation with an initialization URI, segments are registered from the segment index,
     * either by position when the index knows its count or by wall-clock time when it does not.
     */
    public DraribexDashManifest ParseDashManifest(DashManifest dashManifest, CoreFactory coreFactory) {
        DraribexDashManifest draribexDashManifest = new DraribexDashManifest(coreFactory);
        draribexDashManifest.rawManifest = dashManifest;
        int size = dashManifest.getPeriodCount();

        // Resolution starts only when no offset is held yet; the direct, NTP and unsupported
        // schemes finish inside resolveUtcTiming, while the HTTP schemes finish later on a loader
        // callback.
        if (dashManifest.utcTiming != null && elapsedRealtimeOffsetMs == DashManifest.TIME_UNSET) {
            offsetResolved = false;
            resolveUtcTiming(dashManifest.utcTiming);
        }

        // wait until the time offset has been resolved (or has failed)
        while (!offsetResolved) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        }

        // After a failed resolution this still holds whatever value the field had, TIME_UNSET on a
        // first attempt.
        draribexDashManifest.elapsedRealtimeOffsetMs = elapsedRealtimeOffsetMs;

        for (int i = 0; i < size; ++i) {
            Period period = dashManifest.getPeriod(i);
            long durationUs = dashManifest.getPeriodDurationUs(i);
            DraribexPeriod draribexPeriod = draribexDashManifest.addPeriod(i, period.startMs);

            // Counts every adaptation set in manifest order, including sets whose representations
            // are all skipped, so segment adaSetId values match period.adaptationSets positions.
            int adaSetId = 0;
            for (AdaptationSet adaptationSet : period.adaptationSets) {

                QuanteecadaptationSet quanteecadaptationSet = draribexPeriod.createAdaptationSet(adaSetId, adaptationSet.type);
                int representationId = 0;
                for (Representation representation : adaptationSet.representations) {

                    // The continue also skips the ++representationId at the loop end, so IDs are
                    // consecutive among kept representations only: with three representations
                    // where the second lacks an init URI, the kept ones get IDs 0 and 1.
                    if (representation.getInitializationUri() == null) {
                        continue;
                    }

                    // Only the first base URL is used; the same entry feeds URL resolution in the
                    // time-based branch.
                    DraribexRepresentation draribexRepresentation = quanteecadaptationSet.createDraribexRepresentation(
                            representationId,
                            representation.baseUrls.get(0).url,
                            representation.getInitializationUri().toString(),
                            representation.format.bitrate,
                            representation.format.width,
                            representation.format.height);

                    // Every representation that reaches this point must be a
                    // MultiSegmentRepresentation, or the cast throws ClassCastException and aborts
                    // the whole parse.
                    Representation.MultiSegmentRepresentation multiSegmentRepresentation = (Representation.MultiSegmentRepresentation) representation;
                    draribexRepresentation.multiSegmentRepresentation = multiSegmentRepresentation;


                    DashSegmentIndex dashSegmentIndex = multiSegmentRepresentation.getIndex();
                    Assertions.checkNotNull(dashSegmentIndex);

                    // A negative count sends this representation to the time-based branch further
                    // down.
                    long segmentCount = dashSegmentIndex.getSegmentCount(durationUs);

                    RangedUri segmentUrl;
                    long periodTimeUs;
                    double rawStartTime, segmentStartTime, segmentDuration;
                    String baseUrl =  representation.baseUrls.get(0).url;

                    if (segmentCount >= 0) {
                        boolean registerRestInBackground = true;
                        long firstIndex;
                        long remainingStart;
                        long remainingEnd;
                        // Live example: with 100 segments, firstIndex is 70 and indices 70 to 99
                        // are registered now, with nothing queued for the background.
                        if (draribexDashManifest.isLive()) {
                            if (segmentCount >= 30)
                                // save 30 last segments when live
                                firstIndex = segmentCount - 30;
                            else
                                // check if we are not saving more segment than there are
                                firstIndex = 0;
                            remainingEnd = segmentCount - 30;
                            remainingStart = 0;

                            registerRestInBackground = false;
                        } else {
                            // register the first 30 segments now, the remaining ones in the background
                            remainingEnd = segmentCount;
                            // When not live, at most indices 0–29 are registered synchronously.
                            // remainingStart and remainingEnd hand the rest to the executor.
                            segmentCount = Math.min(segmentCount, 30);
                            // With 100 segments, indices 0 to 29 run in the loop below and the
                            // executor covers 30 to 99; with 12 segments, remainingEnd is 12, so
                            // the background loop starting at 30 runs zero times.
                            remainingStart = 30;
                            firstIndex = 0;
                        }

                        // Segment numbers are index plus this first number: with a first number of
                        // 1, index 0 is segment number 1.
                        long firstSegmentNum = dashSegmentIndex.getFirstSegmentNum();

                        long loopStartMs = System.currentTimeMillis();
                        while (firstIndex < segmentCount) {
                            long num = firstIndex + firstSegmentNum;

                            segmentUrl = dashSegmentIndex.getSegmentUrl(num);

                            periodTimeUs = multiSegmentRepresentation.getTimeUs(num);
                            // Index times are in microseconds; multiplying by 0.000001 gives
                            // seconds.
                            rawStartTime = periodTimeUs * 0.000001;
                            segmentStartTime = roundDouble(rawStartTime, 2);

                            // Only one offset is added, and presentationTimeOffsetUs wins over the
                            // period start: a time of 4,000,000 us in a period starting at 60,000
                            // ms with no presentation offset yields 64.0 s.
                            if (multiSegmentRepresentation.presentationTimeOffsetUs > 0) {
                                segmentStartTime = roundDouble(rawStartTime + multiSegmentRepresentation.presentationTimeOffsetUs * 0.000001, 2);
                            } else if (period.startMs > 0) {
                                segmentStartTime = roundDouble(rawStartTime + period.startMs * 0.001, 2);

                            }

                            // The period-duration argument is TIME_UNSET, so the index supplies
                            // the duration by itself; the result is converted to seconds like the
                            // start time.
                            segmentDuration = dashSegmentIndex.getDurationUs(num, DashManifest.TIME_UNSET);
                            segmentDuration = segmentDuration * 0.000001;

                            // Here the URL is the unresolved referenceUri, unlike the time-based
                            // branch, and the last argument truncates the start time toward zero,
                            // so 64.96 s becomes 64; adaptation type 2 is labelled "video" and
                            // every other type "audio".
                            DraribexDASHSegment draribexDASHSegment = new DraribexDASHSegment(
                                    period.startMs,
                                    adaSetId,
                                    representationId,
                                    segmentStartTime,
                                    segmentDuration,
                                    segmentUrl.referenceUri,
                                    adaptationSet.type == 2 ? "video" : "audio",
                                    (long) segmentStartTime);
                            draribexRepresentation.registerSegment(draribexDASHSegment);

                            ++firstIndex;
                        }

                        // Effectively final copies for the lambda, since representationId and
                        // adaSetId keep changing after the task is queued.
                        int representationId2 = representationId;
                        int adaSetId2 = adaSetId;

                        if (registerRestInBackground) {
                            // Repeats the synchronous loop's start-time, duration and URL
                            // computation for the remaining indices on an executor thread,
                            // registering into the same draribexRepresentation object.
                            executorService.execute(() -> {
                                for (long segmentIndex = remainingStart; segmentIndex < remainingEnd; ++segmentIndex) {
                                    long num = segmentIndex + firstSegmentNum;

                                    RangedUri segmentUrl2 = dashSegmentIndex.getSegmentUrl(num);

                                    long periodTimeUs2 = multiSegmentRepresentation.getTimeUs(num);
                                    double rawStartTime3 = periodTimeUs2 * 0.000001;
                                    double segmentStartTime3 = roundDouble(rawStartTime3, 2);

                                    if (multiSegmentRepresentation.presentationTimeOffsetUs > 0) {
                                        segmentStartTime3 = roundDouble(rawStartTime3 + multiSegmentRepresentation.presentationTimeOffsetUs * 0.000001, 2);
                                    } else if (period.startMs > 0) {
                                        segmentStartTime3 = roundDouble(rawStartTime3 + period.startMs * 0.001, 2);
                                    }

                                    double segmentDuration3 = dashSegmentIndex.getDurationUs(num, DashManifest.TIME_UNSET);
                                    segmentDuration3 = segmentDuration3 * 0.000001;

                                    DraribexDASHSegment draribexDASHSegment2 = new DraribexDASHSegment(
                                            period.startMs,
                                            adaSetId2,
                                            representationId2,
                                            segmentStartTime3,
                                            segmentDuration3,
                                            segmentUrl2.referenceUri,
                                            adaptationSet.type == 2 ? "video" : "audio",
                                            (long) segmentStartTime3);

                                    draribexRepresentation.registerSegment(draribexDASHSegment2);

                                }
                            });
                        }

                        // Measures only the synchronous loop; work handed to the executor is not
                        // included.
                        long loopEndMs = System.currentTimeMillis();
                        Log.d("[LOOP_MANIFEST_TOTAL]", "Original Boucle complète: " + (loopEndMs - loopStartMs) + " ns");

                    } else {
                        // The flag is set on the whole manifest model as soon as any
                        // representation has an unknown segment count.
                        draribexDashManifest.segmentNumberBasedOnTime = true;
                        // Both the available count and the first available number depend on the
                        // current wall-clock time corrected by elapsedRealtimeOffsetMs.
                        long availableSegmentCount = dashSegmentIndex.getAvailableSegmentCount(durationUs, Util.msToUs(Util.getNowUnixTimeMs(elapsedRealtimeOffsetMs)));
                        // Numbering adds segmentNum starting at 1 to the first available number:
                        // with a first available number of 500 and 3 available segments, numbers
                        // 501, 502 and 503 are registered.
                        long segmentNum = 1;

                        while (segmentNum <= availableSegmentCount) {
                            // The first available number is recomputed with a fresh clock reading
                            // on every pass, so it can advance between iterations while the loop
                            // runs.
                            long num = dashSegmentIndex.getFirstAvailableSegmentNum(durationUs, Util.msToUs(Util.getNowUnixTimeMs(elapsedRealtimeOffsetMs))) + segmentNum;
                            segmentUrl = dashSegmentIndex.getSegmentUrl(num);
                            // Relative segment URLs are resolved against the representation's
                            // first base URL.
                            String resolvedSegmentUrl = segmentUrl.resolveUriString(baseUrl);
                            periodTimeUs = multiSegmentRepresentation.getTimeUs(num);
                            rawStartTime = periodTimeUs * 0.000001;
                            segmentStartTime = roundDouble(rawStartTime, 2);
                            if (multiSegmentRepresentation.presentationTimeOffsetUs > 0) {
                                segmentStartTime = roundDouble(rawStartTime + multiSegmentRepresentation.presentationTimeOffsetUs * 0.000001, 2);
                            } else if (period.startMs > 0) {
                                segmentStartTime = roundDouble(rawStartTime + period.startMs * 0.001, 2);
                            }
                            segmentDuration = dashSegmentIndex.getDurationUs(num, DashManifest.TIME_UNSET);
                            segmentDuration *= 0.000001;
                            DraribexDASHSegment draribexDASHSegment = new DraribexDASHSegment(
                                    period.startMs,
                                    adaSetId,
                                    representationId,
                                    segmentStartTime,
                                    segmentDuration,
                                    resolvedSegmentUrl,
                                    adaptationSet.type == 2 ? "video" : "audio",
                                    num);
                            draribexRepresentation.registerSegment(draribexDASHSegment);
                            ++segmentNum;
                        }
                    }

                    ++representationId;
                }

                // Video representations are re-sorted by ascending bitrate and given quality equal
                // to their rank: bitrates 800k, 3M and 1.5M end up as qualities 0, 2 and 1, while
                // their representation IDs stay as assigned during creation.
                if (adaptationSet.type == 2) {

                    Collections.sort(quanteecadaptationSet.representation, new Comparator<DraribexRepresentation>() {
                        @Override
                        public int compare(DraribexRepresentation r1, DraribexRepresentation r2) {
                            return r1.getBitrate() - r2.getBitrate();
                        }
                    });
                    for (int k = 0; k < quanteecadaptationSet.representation.size(); k++) {
                        quanteecadaptationSet.representation.get(k).setQuality(k);
                    }
                }
                ++adaSetId;

            }
        }
        return draribexDashManifest;
    }

    /**
     * A multivariant playlist produces a new manifest. A media playlist updates the variant, in
     * the manifest held by manifestService (a new one when none is held), whose URL equals the
     * playlist's base URI.
     */
    public DraribexHLSManifest ParseHLSManifest(HlsPlaylist hPlaylist, ManifestService manifestService, CoreFactory coreFactory) {
        DraribexHLSManifest draribexHLSManifest;
        // A multivariant playlist yields a fresh manifest built from its audio renditions, video
        // renditions and variants.
        if (hPlaylist instanceof HlsMultivariantPlaylist) {
            try {
                draribexHLSManifest = new DraribexHLSManifest(coreFactory);
                HlsMultivariantPlaylist hlsMultivariantPlaylist = (HlsMultivariantPlaylist) hPlaylist;


                // Audio variants get sequential IDs from 0 in rendition order; a null URL makes
                // the check throw, is caught, and leaves an empty URL string.
                int variant_id = 0;
                for (HlsMultivariantPlaylist.Rendition audio : hlsMultivariantPlaylist.audios) {
                    String urlSegment = "";
                    try {
                        Assertions.checkNotNull(audio.url);
                        urlSegment = audio.url.toString();
                    } catch (Exception ignore) {
                    }
                    draribexHLSManifest.createVariant("audio", variant_id++, urlSegment, audio.format.bitrate, 0, 0);
                }

                // Quality is the position of the bitrate in the sorted list, and indexOf returns
                // the first match, so equal bitrates share a rank: bitrates 2M, 1M, 2M give
                // qualities 1, 0, 1.
                ArrayList<Integer> allBitratesVideo = new ArrayList<>();
                for (HlsMultivariantPlaylist.Rendition video : hlsMultivariantPlaylist.videos) {
                    allBitratesVideo.add(video.format.bitrate);
                }
                Collections.sort(allBitratesVideo);

                for (HlsMultivariantPlaylist.Rendition video : hlsMultivariantPlaylist.videos) {
                    int quality = allBitratesVideo.indexOf(video.format.bitrate);
                    String urlSegment = "";
                    try {
                        Assertions.checkNotNull(video.url);
                        urlSegment = video.url.toString();
                    } catch (Exception ignore) {
                    }
                    draribexHLSManifest.createVariant("video", quality, urlSegment, video.format.bitrate, video.format.height, video.format.width);
                }

                // Variants are ranked in their own list, so a variant and a video rendition, both
                // created as "video", can receive the same quality number.
                ArrayList<Integer> allBitrates = new ArrayList<>();
                for (HlsMultivariantPlaylist.Variant variant : hlsMultivariantPlaylist.variants) {
                    allBitrates.add(variant.format.bitrate);
                }
                Collections.sort(allBitrates);

                for (HlsMultivariantPlaylist.Variant variant : hlsMultivariantPlaylist.variants) {
                    int quality = allBitrates.indexOf(variant.format.bitrate);
                    // Unlike the renditions above, a null variant URL is not guarded here; the
                    // resulting exception leaves this block and goes to the catch below.
                    draribexHLSManifest.createVariant("video", quality, variant.url.toString(), variant.format.bitrate, variant.format.height, variant.format.width);
                }
            } catch (Exception e) {


                // Any exception in the multivariant block discards the partly filled manifest and
                // starts a new one holding one video variant keyed by the playlist's base URI.
                draribexHLSManifest = new DraribexHLSManifest(coreFactory);
                HlsMediaPlaylist hlsMediaPlaylist = (HlsMediaPlaylist) hPlaylist;
                String baseUri = hlsMediaPlaylist.baseUri;
                // Fixed bitrate, height and width, the same values the media-playlist branch uses
                // when no manifest is held.
                draribexHLSManifest.createVariant("video", 0, baseUri, 3000000, 720, 1280);
                DraribexHLSVariant draribexHLSVariant = draribexHLSManifest.getVariantFromUrl(baseUri);

                if (draribexHLSVariant != null) {
                    // Segment numbers are index plus media sequence, cast to int: with a media
                    // sequence of 1200, the third segment gets 1202.
                    long mediaSequence = hlsMediaPlaylist.mediaSequence;
                    int segmentIndex = 0;
                    draribexHLSVariant.setMediaSequence(mediaSequence);
                    for (HlsMediaPlaylist.Segment segment : hlsMediaPlaylist.segments) {
                        double duration = segment.durationUs * 0.000001;
                        // This path keeps the segment URL as written, while the media-playlist
                        // branch resolves it against the base URI.
                        String url = segment.url;
                        draribexHLSVariant.addSegment(new DraribexHLSSegment(draribexHLSVariant.getQuality(), (int) (segmentIndex + mediaSequence), duration, url, draribexHLSVariant.getMediaType()));
                        segmentIndex++;
                    }
                }
            }
        } else {
            // A playlist whose base URI matches no variant of the manifest held adds nothing. With
            // no manifest held (no multivariant playlist came first), it becomes the only variant.
            draribexHLSManifest = (DraribexHLSManifest) manifestService.getManifest();
            HlsMediaPlaylist hlsMediaPlaylist = (HlsMediaPlaylist) hPlaylist;
            if (draribexHLSManifest == null) {
                draribexHLSManifest = new DraribexHLSManifest(coreFactory);
                draribexHLSManifest.createVariant("video", 0, hlsMediaPlaylist.baseUri, 3000000, 720, 1280);
            }
            DraribexHLSVariant draribexHLSVariant = draribexHLSManifest.getVariantFromUrl(hlsMediaPlaylist.baseUri);

            if (draribexHLSVariant != null) {
                long mediaSequence = hlsMediaPlaylist.mediaSequence;
                draribexHLSVariant.setMediaSequence(mediaSequence);
                int first_segment_to_save = 0;
                // Without an end tag the playlist is live and only its last 30 segments are kept:
                // with 45 segments, indices 15 to 44 are added; a playlist with an end tag adds
                // all its segments.
                if(!hlsMediaPlaylist.hasEndTag){
                    if(hlsMediaPlaylist.segments.size() >= 30)
                        first_segment_to_save = hlsMediaPlaylist.segments.size() - 30;
                }
                for (int i = first_segment_to_save; i < hlsMediaPlaylist.segments.size(); i++) {
                    HlsMediaPlaylist.Segment segment = hlsMediaPlaylist.segments.get(i);
                    double duration = segment.durationUs * 0.000001;
                    String url = UriUtil.resolveToUri(hlsMediaPlaylist.baseUri, segment.url).toString();
                    // Numbers stay tied to playlist position even when earlier segments are
                    // skipped: with a media sequence of 100 and first_segment_to_save 15, the
                    // first added segment is number 115.
                    draribexHLSVariant.addSegment(new DraribexHLSSegment(draribexHLSVariant.getQuality(), (int) (i + mediaSequence), duration, url, draribexHLSVariant.getMediaType()));
                }
            }
        }
        return draribexHLSManifest;
    }

    /**
     * Walks manifest.rawManifest again and feeds its segments into the same model through
     * addPeriod, createAdaptationSet and createDraribexRepresentation; unlike ParseDashManifest,
     * it registers no background work and trims each representation's segment list to
     * segmentCount.
     */
    public void UpdateParsedPManifest(DraribexDashManifest manifest) {
        int periodCount = manifest.rawManifest.getPeriodCount();
        for (int i = 0; i < periodCount; i++) {
            Period period = manifest.rawManifest.getPeriod(i);
            long periodDurationUs = manifest.rawManifest.getPeriodDurationUs(i);
            // Every period is passed index 0 here, whereas ParseDashManifest passes the period's
            // position.
            DraribexPeriod draribexPeriod = manifest.addPeriod(0, period.startMs);
            int adaSetId = 0;
            for (AdaptationSet adaptationSet : period.adaptationSets) {
                QuanteecadaptationSet quanteecadaptationSet = draribexPeriod.createAdaptationSet(adaSetId, adaptationSet.type);
                int representationId = 0;
                for (Representation representation : adaptationSet.representations) {
                    if (representation.getInitializationUri() == null) {
                        continue;
                    }
                    DraribexRepresentation draribexRepresentation = quanteecadaptationSet.createDraribexRepresentation(
                            representationId,
                            representation.baseUrls.get(0).url,
                            representation.getInitializationUri().toString(),
                            representation.format.bitrate,
                            representation.format.width,
                            representation.format.height);
                    Representation.MultiSegmentRepresentation multiSegmentRepresentation = (Representation.MultiSegmentRepresentation) representation;
                    draribexRepresentation.multiSegmentRepresentation = multiSegmentRepresentation;
                    DashSegmentIndex dashSegmentIndex = multiSegmentRepresentation.getIndex();
                    Assertions.checkNotNull(dashSegmentIndex);
                    long segmentCount = dashSegmentIndex.getSegmentCount(periodDurationUs);
                    String baseUrl = representation.baseUrls.get(0).url;

                    // Live manifests take the last 30 segments as in ParseDashManifest; non-live
                    // ones take at most the first 30, with nothing queued for later.
                    if (segmentCount >= 0) {
                        long segmentIndex;
                        if (manifest.isLive()) {
                            if (segmentCount >= 30)
                                // save 30 last segments when live
                                segmentIndex = segmentCount - 30;
                            else
                                // check if we are not saving more segment than there are
                                segmentIndex = 0;
                        } else {
                            // When not live, at most the first 30 segments are taken.
                            segmentCount = Math.min(segmentCount, 30);
                            segmentIndex = 0;
                        }

                        long firstSegmentNum = dashSegmentIndex.getFirstSegmentNum();
                        long loopStartMs = System.currentTimeMillis();
                        while (segmentIndex < segmentCount) {
                            long num = segmentIndex + firstSegmentNum;
                            RangedUri segmentUrl = dashSegmentIndex.getSegmentUrl(num);
                            // URLs are resolved against the first base URL here, while
                            // ParseDashManifest's known-count loop stores the bare referenceUri.
                            String resolvedSegmentUrl = segmentUrl.resolveUriString(baseUrl);
                            double rawStartTime = multiSegmentRepresentation.getTimeUs(num) * 0.000001;

                            double segmentStartTime = roundDouble(rawStartTime, 2);

                            if (multiSegmentRepresentation.presentationTimeOffsetUs > 0) {
                                segmentStartTime = roundDouble(rawStartTime + multiSegmentRepresentation.presentationTimeOffsetUs * 0.000001, 2);
                            } else if (period.startMs > 0) {
                                segmentStartTime = roundDouble(rawStartTime + period.startMs * 0.001, 2);
                            }
                            double durationTime = dashSegmentIndex.getDurationUs(num, DashManifest.TIME_UNSET);
                            durationTime *= 0.000001;

                            DraribexDASHSegment draribexDASHSegment = new DraribexDASHSegment(
                                    period.startMs,
                                    adaSetId,
                                    representationId,
                                    segmentStartTime,
                                    durationTime,
                                    resolvedSegmentUrl,
                                    adaptationSet.type == 2 ? "video" : "audio",
                                    (long) segmentStartTime
                                    );
                            draribexRepresentation.registerSegment(draribexDASHSegment);

                            // After each registration the list is cut back to segmentCount by
                            // dropping its first entry, so with a non-live cap of 30 and 30
                            // entries already held, every new segment evicts the oldest one.
                            if (draribexRepresentation.segmentsList.size() > segmentCount) {
                                draribexRepresentation.segmentsList.remove(0);
                            }
                            ++segmentIndex;
                        }

                        long loopEndMs = System.currentTimeMillis();
                        Log.d("ExecutionTime", "Duration: " + (loopEndMs - loopStartMs) + " milliseconds");
                    } else {
                        // Same time-based numbering as ParseDashManifest: num is the first
                        // available number plus 1, 2 and so on, each read with a fresh clock.
                        manifest.segmentNumberBasedOnTime = true;
                        long availableSegmentCount = dashSegmentIndex.getAvailableSegmentCount(periodDurationUs, Util.msToUs(Util.getNowUnixTimeMs(elapsedRealtimeOffsetMs)));
                        long segmentNum = 1;
                        while (segmentNum <= availableSegmentCount) {
                            long num = segmentNum + dashSegmentIndex.getFirstAvailableSegmentNum(periodDurationUs, Util.msToUs(Util.getNowUnixTimeMs(elapsedRealtimeOffsetMs)));
                            String resolvedSegmentUrl = dashSegmentIndex.getSegmentUrl(num).resolveUriString(representation.baseUrls.get(0).url);

                            double rawStartTime = multiSegmentRepresentation.getTimeUs(num) * 0.000001;
                            double segmentStartTime = roundDouble(rawStartTime, 2);
                            if (multiSegmentRepresentation.presentationTimeOffsetUs > 0) {
                                segmentStartTime = roundDouble(rawStartTime + multiSegmentRepresentation.presentationTimeOffsetUs * 0.000001, 2);
                            } else if (period.startMs > 0) {
                                segmentStartTime = roundDouble(rawStartTime + period.startMs * 0.001, 2);
                            }
                            double segmentDuration = dashSegmentIndex.getDurationUs(num, DashManifest.TIME_UNSET);
                            segmentDuration *= 0.000001;
                            DraribexDASHSegment draribexDASHSegment = new DraribexDASHSegment(period.startMs,
                                    adaSetId,
                                    representationId,
                                    segmentStartTime,
                                    segmentDuration,
                                    resolvedSegmentUrl,
                                    adaptationSet.type == 2 ? "video" : "audio",
                                    num);
                            draribexRepresentation.registerSegment(draribexDASHSegment);
                            ++segmentNum;
                        }
                    }
                    ++representationId;
                }

                if (adaptationSet.type == 2) {
                    Collections.sort(quanteecadaptationSet.representation, new Comparator<DraribexRepresentation>() {
                        @Override
                        public int compare(DraribexRepresentation r1, DraribexRepresentation r2) {
                            return r1.getBitrate() - r2.getBitrate();
                        }
                    });
                    for (int k = 0; k < quanteecadaptationSet.representation.size(); k++) {
                        quanteecadaptationSet.representation.get(k).setQuality(k);
                    }
                }
                ++adaSetId;
            }
        }
    }

    /**
     * Updates the manifest held by manifestService in place and returns it, matching periods,
     * adaptation sets and representations by their position; the held manifest must be a non-null
     * DraribexDashManifest, or the cast or the next line throws.
     */
    public DraribexDashManifest UpdateDashManifest(DashManifest dashManifest, CoreFactory coreFactory, ManifestService manifestService) {
        DraribexDashManifest draribexDashManifest = (DraribexDashManifest) manifestService.getManifest();

        draribexDashManifest.rawManifest = dashManifest;
        int periodCount = dashManifest.getPeriodCount();
        // The same one-time offset resolution and 50 ms polling wait as ParseDashManifest.
        if (dashManifest.utcTiming != null && elapsedRealtimeOffsetMs == DashManifest.TIME_UNSET) {
            offsetResolved = false;
            resolveUtcTiming(dashManifest.utcTiming);
        }
        while (!offsetResolved) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        }

        for (int i = 0; i < periodCount; i++) {
            Period period = dashManifest.getPeriod(i);
            long durationUs = dashManifest.getPeriodDurationUs(i);

            DraribexPeriod draribexPeriod;
            // Periods beyond those already held are added; earlier ones are reused by index
            // without updating their start time.
            if (i >= draribexDashManifest.periods.size())
                draribexPeriod = draribexDashManifest.addPeriod(i, period.startMs);
            else
                draribexPeriod = draribexDashManifest.periods.get(i);

            int adaSetId = 0;
            for (AdaptationSet adaptationSet : period.adaptationSets) {
                QuanteecadaptationSet quanteecadaptationSet;

                // An existing adaptation set is reused by position and keeps the type it was
                // created with.
                if (adaSetId >= draribexPeriod.adaptationSets.size())
                    quanteecadaptationSet = draribexPeriod.createAdaptationSet(adaSetId, adaptationSet.type);
                else
                    quanteecadaptationSet = draribexPeriod.adaptationSets.get(adaSetId);


                int representationId = 0;
                for (Representation representation : adaptationSet.representations) {
                    if (representation.getInitializationUri() == null) {
                        continue;
                    }

                    DraribexRepresentation draribexRepresentation;
                    // An existing representation is reused by its position in the set's list, and
                    // its base URL, init URL, bitrate and size are not refreshed; only new
                    // positions are created from the manifest.
                    if (representationId >= quanteecadaptationSet.representation.size()) {
                        draribexRepresentation = quanteecadaptationSet.createDraribexRepresentation(
                                representationId,
                                representation.baseUrls.get(0).url,
                                representation.getInitializationUri().toString(),
                                representation.format.bitrate,
                                representation.format.width,
                                representation.format.height);
                    } else
                        draribexRepresentation = quanteecadaptationSet.representation.get(representationId);
                    Representation.MultiSegmentRepresentation multiSegmentRepresentation = (Representation.MultiSegmentRepresentation) representation;
                    // The reused representation always points at the latest manifest's
                    // MultiSegmentRepresentation.
                    draribexRepresentation.multiSegmentRepresentation = multiSegmentRepresentation;
                    DashSegmentIndex dashSegmentIndex = multiSegmentRepresentation.getIndex();
                    Assertions.checkNotNull(dashSegmentIndex);
                    long segmentCount = dashSegmentIndex.getSegmentCount(durationUs);


                    if (segmentCount >= 0) {
                        long firstSegmentNum = dashSegmentIndex.getFirstSegmentNum();
                        long loopStartMs = System.currentTimeMillis();
                        // walk backwards until a segment that is already known is reached
                        for (long segmentIndex = segmentCount - 1; segmentIndex >= 0; segmentIndex--) {
                            long num = segmentIndex + firstSegmentNum;
                            RangedUri segmentUrl = dashSegmentIndex.getSegmentUrl(num);

                            // Containment is checked on the unresolved referenceUri, the same form
                            // the known-count loops store: if indices 0 to 41 are held and the
                            // count is now 44, indices 43 and 42 are registered and the loop stops
                            // at 41.
                            if (draribexRepresentation.representationContainsSegment(segmentUrl.referenceUri)) {
                                break;
                            }

                            double rawStartTime = multiSegmentRepresentation.getTimeUs(num) * 0.000001;
                            double segmentStartTime = roundDouble(rawStartTime, 2);
                            if (multiSegmentRepresentation.presentationTimeOffsetUs > 0) {
                                segmentStartTime = roundDouble(rawStartTime + multiSegmentRepresentation.presentationTimeOffsetUs * 0.000001, 2);
                            } else if (period.startMs > 0) {
                                segmentStartTime = roundDouble(rawStartTime + period.startMs * 0.001, 2);
                            }
                            double durationTime = dashSegmentIndex.getDurationUs(num, DashManifest.TIME_UNSET);
                            durationTime *= 0.000001;

                            DraribexDASHSegment draribexDASHSegment = new DraribexDASHSegment(
                                    period.startMs,
                                    adaSetId,
                                    representationId,
                                    segmentStartTime,
                                    durationTime,
                                    segmentUrl.referenceUri,
                                    adaptationSet.type == 2 ? "video" : "audio",
                                    (long) segmentStartTime
                                   );
                            // Because the loop runs backwards, new segments are registered newest
                            // first.
                            draribexRepresentation.registerSegment(draribexDASHSegment);

                        }
                        long loopEndMs = System.currentTimeMillis();
                        Log.d("[LOOP_MANIFEST_TOTAL]", " Update Boucle complète: " + (loopEndMs - loopStartMs) + " ns");
                    } else {
                        // For unknown counts no containment check is made in this method; every
                        // segment currently available is registered again on each update.
                        draribexDashManifest.segmentNumberBasedOnTime = true;
                        long availableSegmentCount = dashSegmentIndex.getAvailableSegmentCount(durationUs, Util.msToUs(Util.getNowUnixTimeMs(elapsedRealtimeOffsetMs)));
                        for (long segmentNum = 1; segmentNum <= availableSegmentCount; segmentNum++) {
                            long num = segmentNum + dashSegmentIndex.getFirstAvailableSegmentNum(durationUs, Util.msToUs(Util.getNowUnixTimeMs(elapsedRealtimeOffsetMs)));
                            String resolvedSegmentUrl = dashSegmentIndex.getSegmentUrl(num).resolveUriString(representation.baseUrls.get(0).url);

                            double rawStartTime = multiSegmentRepresentation.getTimeUs(num) * 0.000001;
                            double segmentStartTime = roundDouble(rawStartTime, 2);
                            if (multiSegmentRepresentation.presentationTimeOffsetUs > 0) {
                                segmentStartTime = roundDouble(rawStartTime + multiSegmentRepresentation.presentationTimeOffsetUs * 0.000001, 2);
                            } else if (period.startMs > 0) {
                                segmentStartTime = roundDouble(rawStartTime + period.startMs * 0.001, 2);
                            }
                            double segmentDuration = dashSegmentIndex.getDurationUs(num, DashManifest.TIME_UNSET);
                            segmentDuration *= 0.000001;

                            DraribexDASHSegment draribexDASHSegment = new DraribexDASHSegment(
                                    period.startMs,
                                    adaSetId,
                                    representationId,
                                    segmentStartTime,
                                    segmentDuration,
                                    resolvedSegmentUrl,
                                    adaptationSet.type == 2 ? "video" : "audio",
                                    num
                            );
                            draribexRepresentation.registerSegment(draribexDASHSegment);
                        }

                    }

                    ++representationId;
                }
                // Sorting and quality ranking are redone on each update, so newly added
                // representations are slotted into the bitrate order.
                if (adaptationSet.type == 2) {
                    Collections.sort(quanteecadaptationSet.representation, new Comparator<DraribexRepresentation>() {
                        @Override
                        public int compare(DraribexRepresentation r1, DraribexRepresentation r2) {
                            return r1.getBitrate() - r2.getBitrate();
                        }
                    });
                    for (int k = 0; k < quanteecadaptationSet.representation.size(); k++) {
                        quanteecadaptationSet.representation.get(k).setQuality(k);
                    }
                }
                ++adaSetId;
            }
        }
        return draribexDashManifest;
    }

    /**
     * Reads the playlist as multivariant with the lenient parser and builds a new manifest from
     * its audio renditions and variants; when that read throws IOException, the same bytes are
     * parsed as a media playlist against the manifest held by manifestService.
     */
    public DraribexHLSManifest parseMasterPlaylistHLS(InputStream inputStream, Uri uri, ManifestService manifestService, CoreFactory coreFactory) {
        DraribexHLSManifest draribexHLSManifest;

        MasterPlaylistParser masterPlaylistParser = new MasterPlaylistParser(ParsingMode.LENIENT);
        // The playlist is read once, so that a media playlist can be parsed again from its bytes.
        byte[] playlist = Util.EMPTY_BYTE_ARRAY;
        try {
            playlist = Util.toByteArray(inputStream);
            // Parsing from the buffered copy leaves playlist intact for the fallback in the catch
            // block.
            MasterPlaylist masterPlaylist = masterPlaylistParser.readPlaylist(new ByteArrayInputStream(playlist));
            System.out.println(masterPlaylist);
            draribexHLSManifest = new DraribexHLSManifest(coreFactory);
            // Only AUDIO renditions become variants, numbered from 0 in playlist order; renditions
            // of other types are ignored.
            int variant_id = 0;
            for (AlternativeRendition alternativeRendition : masterPlaylist.alternativeRenditions()) {
                if(alternativeRendition.type() == MediaType.AUDIO){
                    String urlSegment = "";
                    // A rendition without a URI keeps an empty URL; a relative URI is resolved
                    // against the playlist's own URI.
                    if(alternativeRendition.uri().isPresent())
                        urlSegment = UriUtil.resolve(uri.toString(), alternativeRendition.uri().get());
                    draribexHLSManifest.createVariant(
                            MediaType.AUDIO.name().toLowerCase(),
                            variant_id++, urlSegment, 0,0,0
                    );
                }
            }

            ArrayList<Long> allBitratesVideo = new ArrayList<>();
            ArrayList<Long> allBitratesAudio = new ArrayList<>();
            // A variant with a RESOLUTION attribute is treated as video and one without as audio,
            // and each group is ranked by bandwidth in its own list.
            for(Variant variant: masterPlaylist.variants()) {
                if(variant.resolution().isPresent())
                    allBitratesVideo.add(variant.bandwidth());
                else
                    allBitratesAudio.add(variant.bandwidth());
            }

            Collections.sort(allBitratesVideo);
            Collections.sort(allBitratesAudio);

            for(Variant variant: masterPlaylist.variants()) {
                if(variant.resolution().isPresent()) {
                    // indexOf compares boxed Long values with equals, so equal bandwidths share
                    // the lowest rank: bandwidths 5,000,000, 1,000,000 and 2,500,000 get qualities
                    // 2, 0 and 1.
                    int quality = allBitratesVideo.indexOf(variant.bandwidth()) ;
                    draribexHLSManifest.createVariant(
                            MediaType.VIDEO.name().toLowerCase(),
                            quality,
                            UriUtil.resolve(uri.toString(), variant.uri()),
                            (int) variant.bandwidth(),
                            variant.resolution().isPresent()? variant.resolution().get().height() : 0,
                            variant.resolution().isPresent()? variant.resolution().get().width() : 0
                    );
                } else {
                    // Audio variants are ranked among resolution-less variants only, and their
                    // quality numbers can match the IDs given to audio renditions above.
                    int quality = allBitratesAudio.indexOf(variant.bandwidth()) ;
                    draribexHLSManifest.createVariant(
                            MediaType.AUDIO.name().toLowerCase(),
                            quality,
                            UriUtil.resolve(uri.toString(), variant.uri()),
                            (int) variant.bandwidth(),
                            0,
                            0
                    );
                }
            }

            System.out.println(draribexHLSManifest);

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("[PARSER]", e.toString());
            // The result then comes from the ManifestService, not from this method's own parse.
            draribexHLSManifest = parseMediaPlaylist(new ByteArrayInputStream(playlist), uri, manifestService);
        }

        return draribexHLSManifest;
    }

    /**
     * Adds every segment of a media playlist, with no 30-segment cap, to the variant of the held
     * manifest whose URL equals uri; manifestService must hold an HLS manifest, or the lookup
     * below throws.
     */
    public DraribexHLSManifest parseMediaPlaylist(InputStream inputStream, Uri uri, ManifestService manifestService) {
        MediaPlaylistParser mediaPlaylistParser = new MediaPlaylistParser(ParsingMode.LENIENT);
        DraribexHLSManifest draribexHLSManifest = (DraribexHLSManifest) manifestService.getManifest();
        try {
            MediaPlaylist mediaPlaylist;
            mediaPlaylist = mediaPlaylistParser.readPlaylist(inputStream);
            // The variant is found by exact URL string, so a playlist fetched from a different
            // form of the same URL adds nothing.
            DraribexHLSVariant draribexHLSVariant = draribexHLSManifest.getVariantFromUrl(uri.toString());
            System.out.println(mediaPlaylist);
            if (draribexHLSVariant != null) {
                // Segments are numbered index plus media sequence, as in ParseHLSManifest.
                long mediaSequence = mediaPlaylist.mediaSequence();
                String url = "";
                draribexHLSVariant.setMediaSequence(mediaSequence);
                for (int i = 0; i < mediaPlaylist.mediaSegments().size(); i++) {
                    MediaSegment segment = mediaPlaylist.mediaSegments().get(i);


                    // The library gives the EXTINF duration already in seconds, so no conversion
                    // is applied here.
                    double duration = segment.duration();

                    // Each segment URI is resolved against the media playlist's own URI.
                    url = UriUtil.resolve(uri.toString(), segment.uri());


                    draribexHLSVariant.addSegment(new DraribexHLSSegment(draribexHLSVariant.getQuality(), (int) (i + mediaSequence), duration, url, draribexHLSVariant.getMediaType().toLowerCase()));

                }
            }

        } catch (IOException e) {
            // On IOException the held manifest is returned with whatever segments were added
            // before the failure.
            e.printStackTrace();
            Log.e("[PARSER]", e.toString());
        }
        return draribexHLSManifest;
    }

    /**
     * Parses the ISO 8601 (or epoch) timestamp returned by the time server for {@link UtcTimingElement} synchronization.
     */
    public final class Iso8601Parser implements ParsingLoadable.Parser<Long> {

        /**
         * Group 1 is the date-time body, group 2 is either Z or an offset, group 4 is the sign
         * (plus, hyphen or the Unicode minus sign), group 5 the hours and group 7 the optional
         * minutes, with or without a colon.
         */
        public final Pattern timestampPattern = Pattern.compile("(.+?)(Z|((\\+|-|\u2212)(\\d\\d)(:?(\\d\\d))?))");

        @Override
        public Long parse(Uri uri, InputStream inputStream) throws IOException {
            // Only the first line of the UTF-8 response is used.
            String firstLine = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8)).readLine();
            try {
                // if it's not already formatted by the iso date i will do it
                long epochTime = Long.parseLong(firstLine);
                if(epochTime < 10000000000L)
                    epochTime *= 1000;

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = new Date(epochTime);
                // The epoch value is rewritten as a UTC ISO text so the pattern path below handles
                // both forms; milliseconds are lost because the format has no fraction field.
                firstLine = dateFormat.format(date);
            } catch (Exception ex){

            }
            // A non-numeric line fails parseLong, that exception is swallowed, and the original
            // text goes on to the pattern unchanged.
            try {
                Matcher matcher = timestampPattern.matcher(firstLine);
                if (!matcher.matches()) {
                    throw ParserException.createForMalformedManifest("Couldn't parse timestamp: " + firstLine, null);
                }
                // The body is parsed as UTC, and any stated offset is then taken away to get the
                // true UTC instant.
                String timestampWithoutTimezone = matcher.group(1);
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                long time = dateFormat.parse(timestampWithoutTimezone).getTime();
                if (!"Z".equals(matcher.group(2))) {
                    // Only "+" counts as positive, so both the hyphen and the Unicode minus make
                    // the offset negative.
                    long sign = "+".equals(matcher.group(4)) ? 1 : -1;
                    long hours = Long.parseLong(matcher.group(5));
                    String minutesString = matcher.group(7);
                    long minutes = TextUtils.isEmpty(minutesString) ? 0 : Long.parseLong(minutesString);
                    // Offset example: "+02:00" gives 120 minutes, and 7,200,000 ms is subtracted;
                    // "-05" gives minus 300 minutes, and 18,000,000 ms is added.
                    long timestampOffset = sign * (hours * 60 + minutes) * 60 * 1000;
                    time -= timestampOffset;
                }
                return time;
            } catch (ParseException e) {
                // A body that matches the pattern but is not a valid date is reported as a
                // malformed-manifest ParserException.
                throw ParserException.createForMalformedManifest(null, e);
            }
        }

    }

    /**
     * Parses the xs:dateTime timestamp returned by the time server for {@link UtcTimingElement} synchronization.
     */
    public final class XsDateTimeParser implements ParsingLoadable.Parser<Long> {

        private XsDateTimeParser() {
        }

        @Override
        public Long parse(Uri uri, InputStream inputStream) throws IOException {
            // Reads the first line with the platform default charset and delegates the xs:dateTime
            // parsing to Util.parseXsDateTime.
            String firstLine = new BufferedReader(new InputStreamReader(inputStream)).readLine();
            return Util.parseXsDateTime(firstLine);
        }

    }

    /**
     * Non-static inner class, so every callback acts on the enclosing parser's offset fields and
     * event dispatcher.
     */
    public final class UtcTimestampCallback implements Loader.Callback<ParsingLoadable<Long>> {

        private UtcTimestampCallback() {
        }

        @Override
        public void onLoadCompleted(ParsingLoadable<Long> loadable, long elapsedRealtimeMs, long loadDurationMs) {
            // A completed load sets the time offset through reportLoadCompleted.
            reportLoadCompleted(loadable, elapsedRealtimeMs, loadDurationMs);
        }

        @Override
        public void onLoadCanceled(
                ParsingLoadable<Long> loadable,
                long elapsedRealtimeMs,
                long loadDurationMs,
                boolean released) {
            notifyLoadCanceled(loadable, elapsedRealtimeMs, loadDurationMs);
        }

        @Override
        public Loader.LoadErrorAction onLoadError(
                ParsingLoadable<Long> loadable,
                long elapsedRealtimeMs,
                long loadDurationMs,
                IOException error,
                int errorCount) {
            // errorCount is not consulted; handleLoadError answers every error with DONT_RETRY.
            return handleLoadError(loadable, elapsedRealtimeMs, loadDurationMs, error);
        }
    }

    /**
     * Publishes the finished load through eventDispatcher and then sets the offset to the server
     * timestamp minus the elapsed realtime at completion: a result of 50,000 ms with
     * elapsedRealtimeMs 20,000 gives an offset of 30,000.
     */
    public void reportLoadCompleted(
            ParsingLoadable<Long> loadable, long elapsedRealtimeMs, long loadDurationMs) {
        LoadEventInfo loadEventInfo =
                new LoadEventInfo(
                        loadable.loadTaskId,
                        loadable.dataSpec,
                        loadable.getUri(),
                        loadable.getResponseHeaders(),
                        elapsedRealtimeMs,
                        loadDurationMs,
                        loadable.bytesLoaded());
        eventDispatcher.loadCompleted(loadEventInfo, loadable.type);
        setTimeOffset(loadable.getResult() - elapsedRealtimeMs);
    }

    /**
     * Assembles the same load record as reportLoadCompleted from the cancelled loadable.
     */
    public final void notifyLoadCanceled(
            ParsingLoadable<?> loadable, long elapsedRealtimeMs, long loadDurationMs) {
        LoadEventInfo loadEventInfo =
                new LoadEventInfo(
                        loadable.loadTaskId,
                        loadable.dataSpec,
                        loadable.getUri(),
                        loadable.getResponseHeaders(),
                        elapsedRealtimeMs,
                        loadDurationMs,
                        loadable.bytesLoaded());
    }

    /**
     * A failed timestamp load releases the waiting parse thread with the offset unchanged, and the
     * loader is told not to retry.
     */
    public final Loader.LoadErrorAction handleLoadError(
            ParsingLoadable<Long> loadable,
            long elapsedRealtimeMs,
            long loadDurationMs,
            IOException error) {
        onTimeOffsetFailed(error);
        onTimeOffsetFailed(error);
        return Loader.DONT_RETRY;
    }

    /**
     * Maps the timing scheme to a strategy: direct schemes parse the element's own value at once,
     * http-iso and http-xsdate fetch a timestamp over HTTP, and NTP or any other scheme fails
     * immediately; each immediate branch sets offsetResolved before returning.
     */
    public final void resolveUtcTiming(UtcTimingElement element) {
        String schemeIdUri = element.schemeIdUri;
        if (Util.areEqual(schemeIdUri, "urn:mpeg:dash:utc:direct:2014")
                || Util.areEqual(schemeIdUri, "urn:mpeg:dash:utc:direct:2012")) {
            applyXsDateTimeOffset(element);
        } else if (Util.areEqual(schemeIdUri, "urn:mpeg:dash:utc:http-iso:2014")
                || Util.areEqual(schemeIdUri, "urn:mpeg:dash:utc:http-iso:2012")) {
            loadTimeOffset(element, new DraribexManifestParser.Iso8601Parser());
        } else if (Util.areEqual(schemeIdUri, "urn:mpeg:dash:utc:http-xsdate:2014")
                || Util.areEqual(schemeIdUri, "urn:mpeg:dash:utc:http-xsdate:2012")) {
            loadTimeOffset(element, new DraribexManifestParser.XsDateTimeParser());
        } else if (Util.areEqual(schemeIdUri, "urn:mpeg:dash:utc:ntp:2014")
                || Util.areEqual(schemeIdUri, "urn:mpeg:dash:utc:ntp:2012")) {
            MyLogger.error("[MANIFEST]", "NtpTime is not currently available dor low latency");
            onTimeOffsetFailed(new IOException("NTP timing is not supported"));
        } else {
            /* Unsupported scheme in element. */
            onTimeOffsetFailed(new IOException("Unsupported UTC timing scheme"));
        }
    }

    /**
     * The offset is the timestamp from the element's value minus manifestLoadEndTimestampMs; a
     * value that does not parse goes to onTimeOffsetFailed instead.
     */
    public final void applyXsDateTimeOffset(UtcTimingElement utcTiming) {
        try {
            long utcTimestamp = Util.parseXsDateTime(utcTiming.value);
            setTimeOffset(utcTimestamp - manifestLoadEndTimestampMs);
        } catch (ParserException e) {
            onTimeOffsetFailed(e);
        }
    }

    /**
     * The offset is written before the volatile flag, so a thread that sees offsetResolved become
     * true also sees the new offset.
     */
    public final void setTimeOffset(long timeOffsetMs) {
        elapsedRealtimeOffsetMs = timeOffsetMs;
        offsetResolved = true;
    }

    /**
     * Because elapsedRealtimeOffsetMs is left as it was, a later Parse or Update call on a
     * manifest with UTC timing attempts resolution again while the offset is still unset.
     */
    public final void onTimeOffsetFailed(IOException error) {
        Log.e("PARSER", "Failed to resolve time offset.", error);
        offsetResolved = true;
    }

    /**
     * Each call makes a new HTTP data source and requests a fixed time-server URI rather than the
     * timing element's value, decoding the response with the parser it is given.
     */
    public final void loadTimeOffset(
            UtcTimingElement timingElement, ParsingLoadable.Parser<Long> utcTimestampParser) {

        DefaultHttpDataSource defaultHttpDataSource = new DefaultHttpDataSource.Factory().createDataSource();
        ParsingLoadable<Long> timestampLoadable = new ParsingLoadable<>(defaultHttpDataSource, Uri.parse("https://time.akamai.com"), 5, utcTimestampParser);
        // The loader gets a minimum retry count of 1, and the outcome arrives through
        // UtcTimestampCallback.
        startLoad(timestampLoadable, new UtcTimestampCallback(), 1);
    }

    public final <T> void startLoad(
            ParsingLoadable<T> loadable , Loader.Callback<ParsingLoadable<T>> callback, int minRetryCount) {
        // A new Loader is built for every load; startLoading's returned elapsed realtime is
        // recorded in the loadStarted event.
        long elapsedRealtimeMs = new Loader("DashMediaSource").startLoading(loadable, callback, minRetryCount);
        eventDispatcher.loadStarted(
                new LoadEventInfo(loadable.loadTaskId, loadable.dataSpec, elapsedRealtimeMs), loadable.type);
    }
}
