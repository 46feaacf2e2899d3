/*
 * Turns an MPD XML stream into a DashManifest by walking the pull parser one element level at a
 * time. parse finds the root, then parseMpd, parsePeriod, parseAdaptationSet and
 * parseRepresentation each loop over their own children with nextChild and descend a level when
 * they meet a child they know, passing the resolved base URL and the inherited segment information
 * down as arguments. Each level works on its own copy of what it inherits, so one sibling's
 * overrides never reach another. parseRepresentation turns the final segment information into a
 * single-segment or multi-segment Representation. XML and runtime errors surface as a
 * malformed-manifest ParserException.
 */
package com.draribex.plugin.manifest.DASH.parser;

import android.net.Uri;
import android.util.Xml;

import com.draribex.plugin.utils.UriUtil;
import com.draribex.plugin.utils.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an MPD into a {@link DashManifest}. Base URLs are resolved down the chain MPD, Period,
 * AdaptationSet, Representation, starting from the MPD's own URL; segment information
 * (SegmentBase, SegmentList, SegmentTemplate) is inherited down the same chain, each level
 * overriding the attributes it gives.
 */
public class DashManifestParser {
    /**
     * Shares DashManifest's marker, so unset times pass into the manifest without translation.
     */
    private static final long UNSET = DashManifest.TIME_UNSET;
    /**
     * Group 1 is the sign; groups 2 to 7 are years, months, days, hours, minutes and seconds, each
     * allowing decimals. For "PT1M30.5S", group 6 is "1" and group 7 is "30.5".
     */
    private static final Pattern XS_DURATION = Pattern.compile(
            "(-)?P(?:([\\d.]+)Y)?(?:([\\d.]+)M)?(?:([\\d.]+)D)?(?:T(?:([\\d.]+)H)?(?:([\\d.]+)M)?(?:([\\d.]+)S)?)?");
    /**
     * Seconds per unit, in the order of groups 2 to 7; parseDuration pairs index i with group i +
     * 2.
     */
    private static final double[] XS_DURATION_UNIT_S = {365 * 86400, 30 * 86400, 86400, 3600, 60, 1};

    /** Segment information as inherited down to a representation. */
    private static final class SegmentInfo implements Cloneable {
        /**
         * Stays "" until some level gives a segment element; parseRepresentation treats any kind
         * other than SegmentTemplate or SegmentList as a single segment.
         */
        String kind = "";
        /**
         * These defaults hold until some level of the chain gives the attribute.
         */
        long timescale = 1;
        long presentationTimeOffset = 0;
        long startNumber = 1;
        long duration = UNSET;
        String media;
        String initialization;
        RangedUri initializationRange;
        List<SegmentBase.SegmentTimelineElement> timeline;
        List<RangedUri> mediaSegments;

        /**
         * The clone is shallow, so the timeline, segment list and RangedUri are shared with the
         * parent; this works because parseSegmentInfo only ever assigns new values to those fields
         * and never adds to an inherited list.
         */
        SegmentInfo copy() {
            try {
                return (SegmentInfo) clone();
            } catch (CloneNotSupportedException e) {
                // Unreachable while the class implements Cloneable.
                throw new AssertionError(e);
            }
        }
    }

    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(inputStream, null);
            // Skips the prolog, comments and other non-element events up to the first element.
            int event = xpp.next();
            while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                event = xpp.next();
            }
            // An empty document ends at END_DOCUMENT and fails here, as does any root other than
            // MPD.
            if (event != XmlPullParser.START_TAG || !"MPD".equals(xpp.getName())) {
                throw ParserException.createForMalformedManifest("No MPD element", null);
            }
            return parseMpd(xpp, uri.toString());
        } catch (XmlPullParserException | RuntimeException e) {
            throw ParserException.createForMalformedManifest(e.getMessage(), e);
        }
    }

    private DashManifest parseMpd(XmlPullParser xpp, String baseUrl) throws XmlPullParserException, IOException {
        // Any other value, or none, gives a static presentation.
        boolean dynamic = "dynamic".equals(xpp.getAttributeValue(null, "type"));
        String availabilityStartTime = xpp.getAttributeValue(null, "availabilityStartTime");
        long availabilityStartTimeMs = availabilityStartTime == null ? UNSET : Util.parseXsDateTime(availabilityStartTime);
        long durationMs = parseDuration(xpp, "mediaPresentationDuration", UNSET);
        long timeShiftBufferDepthMs = parseDuration(xpp, "timeShiftBufferDepth", UNSET);
        UtcTimingElement utcTiming = null;
        List<Period> periods = new ArrayList<>();
        // A Period without @start begins where the last Period with a @duration ended; the first
        // defaults to 0. After a Period with duration PT30S, the next one without @start starts at
        // 30000 ms.
        long nextPeriodStartMs = 0;
        // nextChild yields only this element's direct children, at depth + 1.
        int depth = xpp.getDepth();
        while (nextChild(xpp, depth)) {
            switch (xpp.getName()) {
                case "BaseURL":
                    // baseUrl changes in place while the loop runs, so a BaseURL affects only the
                    // Periods that follow it in the document.
                    baseUrl = UriUtil.resolve(baseUrl, xpp.nextText().trim());
                    break;
                case "UTCTiming":
                    utcTiming = new UtcTimingElement(xpp.getAttributeValue(null, "schemeIdUri"), xpp.getAttributeValue(null, "value"));
                    break;
                case "Period":
                    long startMs = parseDuration(xpp, "start", nextPeriodStartMs);
                    long periodDurationMs = parseDuration(xpp, "duration", UNSET);
                    if (periodDurationMs != UNSET) {
                        nextPeriodStartMs = startMs + periodDurationMs;
                    } else if (durationMs != UNSET) {
                        periodDurationMs = durationMs - startMs;
                    }
                    // Wall-clock start in µs, only for dynamic MPDs with an availabilityStartTime:
                    // 1000000 ms plus a 30000 ms start gives 1031000000 µs.
                    long periodStartUnixTimeUs = dynamic && availabilityStartTimeMs != UNSET ? (availabilityStartTimeMs + startMs) * 1000 : UNSET;
                    long timeShiftBufferDepthUs = timeShiftBufferDepthMs == UNSET ? UNSET : timeShiftBufferDepthMs * 1000;
                    periods.add(parsePeriod(xpp, baseUrl, startMs, periodDurationMs, periodStartUnixTimeUs, timeShiftBufferDepthUs));
                    break;
            }
        }
        return new DashManifest(availabilityStartTimeMs, durationMs, dynamic, utcTiming, periods);
    }

    private Period parsePeriod(XmlPullParser xpp, String baseUrl, long startMs, long durationMs, long periodStartUnixTimeUs,
                               long timeShiftBufferDepthUs) throws XmlPullParserException, IOException {
        SegmentInfo segmentInfo = new SegmentInfo();
        List<AdaptationSet> adaptationSets = new ArrayList<>();
        int depth = xpp.getDepth();
        while (nextChild(xpp, depth)) {
            switch (xpp.getName()) {
                case "BaseURL":
                    baseUrl = UriUtil.resolve(baseUrl, xpp.nextText().trim());
                    break;
                case "SegmentBase":
                case "SegmentList":
                case "SegmentTemplate":
                    // Period-level segment information becomes the inherited default for every
                    // AdaptationSet after it.
                    segmentInfo = parseSegmentInfo(xpp, segmentInfo, durationMs);
                    break;
                case "AdaptationSet":
                    adaptationSets.add(parseAdaptationSet(xpp, baseUrl, segmentInfo, durationMs, periodStartUnixTimeUs, timeShiftBufferDepthUs));
                    break;
            }
        }
        return new Period(startMs, adaptationSets);
    }

    private AdaptationSet parseAdaptationSet(XmlPullParser xpp, String baseUrl, SegmentInfo segmentInfo, long periodDurationMs,
                                             long periodStartUnixTimeUs, long timeShiftBufferDepthUs) throws XmlPullParserException, IOException {
        // Without a contentType, type stays -1 until a Representation's mimeType, or the set's
        // own, resolves it.
        int type = trackType(xpp.getAttributeValue(null, "contentType"));
        String mimeType = xpp.getAttributeValue(null, "mimeType");
        int width = parseInt(xpp, "width", -1);
        int height = parseInt(xpp, "height", -1);
        List<Representation> representations = new ArrayList<>();
        int depth = xpp.getDepth();
        while (nextChild(xpp, depth)) {
            switch (xpp.getName()) {
                case "BaseURL":
                    baseUrl = UriUtil.resolve(baseUrl, xpp.nextText().trim());
                    break;
                case "SegmentBase":
                case "SegmentList":
                case "SegmentTemplate":
                    segmentInfo = parseSegmentInfo(xpp, segmentInfo, periodDurationMs);
                    break;
                case "Representation":
                    String representationMimeType = xpp.getAttributeValue(null, "mimeType");
                    // Retried at each Representation until one gives a known type; after that the
                    // first answer holds.
                    if (type == -1) {
                        type = trackType(representationMimeType != null ? representationMimeType : mimeType);
                    }
                    representations.add(parseRepresentation(xpp, baseUrl, segmentInfo, periodDurationMs, width, height,
                            periodStartUnixTimeUs, timeShiftBufferDepthUs));
                    break;
            }
        }
        return new AdaptationSet(type, representations);
    }

    private Representation parseRepresentation(XmlPullParser xpp, String baseUrl, SegmentInfo segmentInfo, long periodDurationMs,
                                               int width, int height, long periodStartUnixTimeUs, long timeShiftBufferDepthUs)
            throws XmlPullParserException, IOException {
        String id = xpp.getAttributeValue(null, "id");
        int bandwidth = parseInt(xpp, "bandwidth", -1);
        // A Representation's own width and height override the set's; -1 when neither gives them.
        Format format = new Format(bandwidth, parseInt(xpp, "width", width), parseInt(xpp, "height", height));
        int depth = xpp.getDepth();
        while (nextChild(xpp, depth)) {
            switch (xpp.getName()) {
                case "BaseURL":
                    baseUrl = UriUtil.resolve(baseUrl, xpp.nextText().trim());
                    break;
                case "SegmentBase":
                case "SegmentList":
                case "SegmentTemplate":
                    segmentInfo = parseSegmentInfo(xpp, segmentInfo, periodDurationMs);
                    break;
            }
        }
        List<BaseUrl> baseUrls = Collections.singletonList(new BaseUrl(baseUrl));
        SegmentInfo s = segmentInfo;
        // The Initialization element's sourceURL, resolved against this representation's final
        // base URL.
        RangedUri initialization = s.initializationRange == null ? null : new RangedUri(s.initializationRange.resolveUriString(baseUrl), 0, -1);
        if (s.kind.equals("SegmentTemplate")) {
            if (s.initialization != null) {
                // A template's initialization attribute, filled in with this representation's id
                // and bandwidth, takes the place of any Initialization element.
                String initializationUrl = SegmentBase.SegmentTemplate.fill(s.initialization, id, 0, bandwidth, 0);
                initialization = new RangedUri(UriUtil.resolve(baseUrl, initializationUrl), 0, -1);
            }
            return new Representation.MultiSegmentRepresentation(format, baseUrls, new SegmentBase.SegmentTemplate(initialization,
                    s.timescale, s.presentationTimeOffset, s.startNumber, s.duration, s.timeline, periodStartUnixTimeUs,
                    timeShiftBufferDepthUs, s.media, id, bandwidth));
        }
        if (s.kind.equals("SegmentList")) {
            return new Representation.MultiSegmentRepresentation(format, baseUrls, new SegmentBase.SegmentList(initialization,
                    s.timescale, s.presentationTimeOffset, s.startNumber, s.duration, s.timeline, s.mediaSegments));
        }
        // SegmentBase, or no segment element at all, ends here; the initialization worked out
        // above is not used in this case.
        return new Representation.SingleSegmentRepresentation(format, baseUrls);
    }

    /** A SegmentBase, SegmentList or SegmentTemplate element over the information inherited from above. */
    private SegmentInfo parseSegmentInfo(XmlPullParser xpp, SegmentInfo parent, long periodDurationMs)
            throws XmlPullParserException, IOException {
        // Working on a copy leaves the parent's information as it was for the sibling elements
        // that inherit it next.
        SegmentInfo s = parent.copy();
        s.kind = xpp.getName();
        s.timescale = parseLong(xpp, "timescale", s.timescale);
        s.presentationTimeOffset = parseLong(xpp, "presentationTimeOffset", s.presentationTimeOffset);
        s.startNumber = parseLong(xpp, "startNumber", s.startNumber);
        s.duration = parseLong(xpp, "duration", s.duration);
        String media = xpp.getAttributeValue(null, "media");
        String initialization = xpp.getAttributeValue(null, "initialization");
        s.media = media != null ? media : s.media;
        s.initialization = initialization != null ? initialization : s.initialization;
        List<RangedUri> mediaSegments = new ArrayList<>();
        int depth = xpp.getDepth();
        while (nextChild(xpp, depth)) {
            switch (xpp.getName()) {
                case "Initialization":
                    s.initializationRange = new RangedUri(xpp.getAttributeValue(null, "sourceURL"), 0, -1);
                    break;
                case "SegmentURL":
                    mediaSegments.add(new RangedUri(xpp.getAttributeValue(null, "media"), 0, -1));
                    break;
                case "SegmentTimeline":
                    // The period's end in timescale units, multiplied before dividing so that no
                    // precision is lost: offset 0, 60000 ms and timescale 90000 give 5400000.
                    long endTime = periodDurationMs == UNSET ? UNSET : s.presentationTimeOffset + periodDurationMs * s.timescale / 1000;
                    s.timeline = parseSegmentTimeline(xpp, endTime);
                    break;
            }
        }
        // A level without SegmentURL children keeps the inherited list instead of emptying it.
        if (!mediaSegments.isEmpty()) {
            s.mediaSegments = mediaSegments;
        }
        return s;
    }

    /**
     * One element per segment. An S with a negative @r repeats up to the next S's @t, or, for the
     * last S, up to endTime (once if the period's end is unknown).
     */
    private List<SegmentBase.SegmentTimelineElement> parseSegmentTimeline(XmlPullParser xpp, long endTime)
            throws XmlPullParserException, IOException {
        // Each entry holds {t, d, r}, with t UNSET when the S gives none.
        List<long[]> entries = new ArrayList<>();
        int depth = xpp.getDepth();
        while (nextChild(xpp, depth)) {
            if (xpp.getName().equals("S")) {
                entries.add(new long[]{parseLong(xpp, "t", UNSET), parseLong(xpp, "d", 0), parseLong(xpp, "r", 0)});
            }
        }
        List<SegmentBase.SegmentTimelineElement> timeline = new ArrayList<>();
        long time = 0;
        for (int i = 0; i < entries.size(); i++) {
            long[] s = entries.get(i);
            // An S without @t continues from where the previous S ended.
            time = s[0] != UNSET ? s[0] : time;
            long end = i + 1 < entries.size() ? entries.get(i + 1)[0] : endTime;
            // With r ≥ 0 the S gives r + 1 segments; with t=0, d=2000, r=-1 and the next @t 9000,
            // the count rounds up: (9000 − 0 + 1999) / 2000 = 5.
            long count = s[2] >= 0 ? s[2] + 1 : end == UNSET ? 1 : (end - time + s[1] - 1) / s[1];
            for (long k = 0; k < count; k++, time += s[1]) {
                timeline.add(new SegmentBase.SegmentTimelineElement(time, s[1]));
            }
        }
        return timeline;
    }

    /** Moves to the next child element of the element at depth; false at that element's end. */
    private static boolean nextChild(XmlPullParser xpp, int depth) throws XmlPullParserException, IOException {
        // Text, comments and anything deeper than a direct child are skipped, so an unhandled
        // child's whole subtree passes unread.
        while (true) {
            int event = xpp.next();
            if (event == XmlPullParser.START_TAG && xpp.getDepth() == depth + 1) {
                return true;
            } else if (event == XmlPullParser.END_TAG && xpp.getDepth() == depth) {
                return false;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw ParserException.createForMalformedManifest("Unexpected end of MPD", null);
            }
        }
    }

    private static int trackType(String contentType) {
        if (contentType == null) {
            return -1;
        }
        // A prefix match, so "video/mp4" and "video" both give 2.
        return contentType.startsWith("video") ? 2 : contentType.startsWith("audio") ? 1 : contentType.startsWith("text") ? 3 : -1;
    }

    private static long parseLong(XmlPullParser xpp, String name, long defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        // A non-numeric value throws NumberFormatException, which parse reports as a malformed
        // manifest.
        return value == null ? defaultValue : Long.parseLong(value);
    }

    private static int parseInt(XmlPullParser xpp, String name, int defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    /** An xs:duration attribute in ms; years count 365 days and months 30. */
    private static long parseDuration(XmlPullParser xpp, String name, long defaultValue) throws ParserException {
        String value = xpp.getAttributeValue(null, name);
        if (value == null) {
            return defaultValue;
        }
        // matches needs the whole trimmed string to fit; a bare "P" passes with every unit group
        // empty and gives 0.
        Matcher matcher = XS_DURATION.matcher(value.trim());
        if (!matcher.matches()) {
            throw ParserException.createForMalformedManifest("Bad duration: " + value, null);
        }
        double seconds = 0;
        for (int i = 0; i < XS_DURATION_UNIT_S.length; i++) {
            // "P1D" adds 1 × 86400 s; "-PT1.5S" adds 1.5 s and is then negated below.
            if (matcher.group(i + 2) != null) {
                seconds += Double.parseDouble(matcher.group(i + 2)) * XS_DURATION_UNIT_S[i];
            }
        }
        // Rounds to the nearest ms: "-PT1.5S" gives -1500 and "PT0.0004S" gives 0.
        return Math.round((matcher.group(1) != null ? -seconds : seconds) * 1000);
    }
}
