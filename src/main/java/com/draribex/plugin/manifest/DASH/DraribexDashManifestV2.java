/*
 * Holds the same period, adaptation-set and representation tree as DraribexDashManifest and
 * answers the same bitrate, segment and playlist lookups, and it also scans the parsed raw
 * manifest around the current play position. createSegmentFromURL reads the play time from the
 * factory's buffer service and uses binarySearchSegment to find the covering timeline entry in
 * each multi-segment representation. It then builds a segment URL from that entry to compare with
 * the given one. rawManifest and the factory must be set before that call or before isLive.
 */
package com.draribex.plugin.manifest.DASH;

import android.net.Uri;

import com.draribex.plugin.manifest.DASH.parser.AdaptationSet;
import com.draribex.plugin.manifest.DASH.parser.DashManifest;
import com.draribex.plugin.manifest.DASH.parser.Period;
import com.draribex.plugin.manifest.DASH.parser.Representation;
import com.draribex.plugin.manifest.DASH.parser.SegmentBase;
import com.draribex.plugin.manifest.DraribexManifest;
import com.draribex.plugin.manifest.DraribexSegment;
import com.draribex.plugin.utils.CoreFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Same model as DraribexDashManifest, with URL-based segment lookup added against the raw
 * manifest.
 */
public class DraribexDashManifestV2 extends DraribexManifest {
    public ArrayList<DraribexPeriod> periods = new ArrayList();
    public boolean segmentNumberBasedOnTime = false;
    public DashManifest rawManifest = null;
    public long elapsedRealtimeOffsetMs = DashManifest.TIME_UNSET;

    public DraribexDashManifestV2(CoreFactory factory) {
        super(factory);
    }

    // Returns the start time of the timeline element containing the given time, or -1
    public static long binarySearchSegment(final List<SegmentBase.SegmentTimelineElement> timeline, long time) {
            int low = 0;
            int high = timeline.size() - 1;

            while (low <= high) {
                final int middle = low + (high - low) / 2; // to avoid overflow
                final SegmentBase.SegmentTimelineElement seg = timeline.get(middle);
                final long segEnd = seg.getStartTime() + seg.getDuration();

                if (time >= seg.getStartTime() && time < segEnd) {
                    return timeline.get(middle).getStartTime();
                    // target segment found
                } else if (time < seg.getStartTime()) {
                    high = middle - 1;
                } else {
                    low = middle + 1;
                }
            }

            return -1;
        }

    @Override
    public void createSegmentFromURL(Uri url) {
        for (Period period : rawManifest.periods) {
            for (AdaptationSet adaptationSet: period.adaptationSets) {
                for (Representation representation: adaptationSet.representations) {
                    // A representation that is not multi-segment has no segments to look up.
                    if (!(representation instanceof Representation.MultiSegmentRepresentation))
                        continue;
                    Representation.MultiSegmentRepresentation multiSegmentRepresentation = (Representation.MultiSegmentRepresentation) representation;
                    long currentPlayTimeMs = factory.getBufferService().getCurrentPlayTimeMs();
                    // Assertions are off by default on Android, so a representation without a
                    // timeline is skipped below.
                    assert multiSegmentRepresentation.segmentBase.segmentTimeline != null;
                    if (multiSegmentRepresentation.segmentBase.segmentTimeline == null)
                        continue;
                    // A negative result means the play time falls outside this timeline, so the
                    // representation is skipped.
                    long start = binarySearchSegment(multiSegmentRepresentation.segmentBase.segmentTimeline, currentPlayTimeMs);
                    if (start < 0)
                        continue;
                    // Builds the URL from the index's segment URL for start + 1, resolved against
                    // the first base URL. An empty baseUrls list throws.
                    Uri uri = representation.getIndex().getSegmentUrl(start + 1).resolveUri(representation.baseUrls.get(0).url);
                    if (url.equals(uri)) {
                        // A match leaves only the innermost loop, so scanning continues with the
                        // next adaptation set and period.
                        break;
                    }
                }
            }
        }
    }

    // Appends the next segment to every representation and drops the oldest one
    public void addOneSegmentToManifest() {
        // Each representation must already hold a segment, because the next timeline index is
        // taken from its last one plus one.
        if (this.segmentNumberBasedOnTime) {
            for (int a = 0; a < periods.size(); a++) {
                DraribexPeriod period = periods.get(a);
                for (int b = 0; b < period.adaptationSets.size(); b++) {
                    QuanteecadaptationSet adaptationSet = period.adaptationSets.get(b);
                    for (int c = 0; c < adaptationSet.representation.size(); c++) {
                        DraribexRepresentation representation = adaptationSet.representation.get(c);
                        DraribexDASHSegment draribexSegment = representation.segmentsList.get(representation.segmentsList.size() - 1);
                        long segmentIndex = draribexSegment.getRealSegmentIndex()+1L;
                        String nextURL = representation.multiSegmentRepresentation.getSegmentUrl(segmentIndex).resolveUriString(representation.baseUrl);
                        // Timeline start in microseconds is cut to hundredths of a second:
                        // 8,004,999 us gives floor(800.4999) = 800, and the 0.01 factor below
                        // gives 8.0.
                        double nextSegmentTimeSec = Math.floor(representation.multiSegmentRepresentation.getTimeUs(segmentIndex) * 0.0001);
                        // getDurationUs is turned into whole seconds by truncation, so 2,500,000
                        // us becomes 2.
                        int nextSegmentDuration = (int) (long) Math.floor(representation.multiSegmentRepresentation.getDurationUs(segmentIndex, DashManifest.TIME_UNSET) * 0.000001);
                        // The segment's period field gets the list position a, not startMs.
                        representation.registerSegment(new DraribexDASHSegment(a, b, c, 0.01 * nextSegmentTimeSec, nextSegmentDuration,nextURL,draribexSegment.getMediaType(), segmentIndex));
                        // Dropping the first entry after the append keeps the list length fixed
                        // and trims the oldest segment.
                        representation.segmentsList.remove(0);
                    }
                }
            }
        }
    }

    /**
     * Places the new period at index and pushes later ones back. The index must lie between 0 and
     * the current size.
     */
    public DraribexPeriod addPeriod(int index, long startTime) {
        DraribexPeriod period = new DraribexPeriod(startTime);
        periods.add(index,period);
        return period;
    }

    @Override
    public long getBitrate(long periodStartMs, int adaptationSet, int representation, String mediaType) {
        int index = -1;

        for(int a = 0; a < this.periods.size(); ++a) {
            if ((this.periods.get(a)).startMs == periodStartMs) {
                index = a;
                break;
            }
        }

        if (index > -1) {
            return ((this.periods.get(index)).adaptationSets.get(adaptationSet)).representation.get(representation).bitrate;
        } else {
            return 3000000L;
        }
    }

    @Override
    public String getManifestType() {
        return "mpd";
    }

    @Override
    public DraribexSegment getSegment(String breakdownKey, String mediaType) {
        for(int a = 0; a < this.periods.size(); ++a) {
            DraribexPeriod period = this.periods.get(a);

            for(int b = 0; b < period.adaptationSets.size(); ++b) {
                QuanteecadaptationSet adaptationSet = period.adaptationSets.get(b);

                for(int c = 0; c < adaptationSet.representation.size(); ++c) {
                    DraribexRepresentation representation = adaptationSet.representation.get(c);
                    if(adaptationSet.representation.get(c).representationId.equals(breakdownKey))
                        return null;
                    DraribexDASHSegment segment = representation.getSegmentFromURL(breakdownKey, mediaType);
                    if (segment != null) {
                        return segment;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the addressed representation's live segmentsList, not a copy, or a new empty list
     * when no period has this startMs.
     */
    public ArrayList<DraribexDASHSegment> getSegments(long period, int adaptationSet, int representation) {
        int selectedPeriod = -1;

        for(int i = 0; i < this.periods.size(); ++i) {
            if ((this.periods.get(i)).startMs == period) {
                selectedPeriod = i;
                break;
            }
        }

        if (selectedPeriod > -1) {
            return ((this.periods.get(selectedPeriod)).adaptationSets.get(adaptationSet)).representation.get(representation).segmentsList;
        } else {
            return new ArrayList();
        }
    }

    /**
     * Collects representations with positive width and height across all periods, stamping each
     * with its period's list position in periodIndex.
     */
    public ArrayList<DraribexRepresentation> getVideoPlaylists() {
        ArrayList<DraribexRepresentation> playlists = new ArrayList();

        for(int a = 0; a < this.periods.size(); ++a) {
            DraribexPeriod period = this.periods.get(a);

            for(int b = 0; b < period.adaptationSets.size(); ++b) {
                QuanteecadaptationSet adaptationSet = period.adaptationSets.get(b);

                for(int c = 0; c < adaptationSet.representation.size(); ++c) {
                    DraribexRepresentation representation = adaptationSet.representation.get(c);
                    if (representation.getHeight() > 0 && representation.getWidth() > 0) {
                        representation.periodIndex = a;
                        playlists.add(representation);
                    }
                }
            }
        }

        return playlists;
    }

    /**
     * Looks at a single period by list position and applies the same width and height filter and
     * periodIndex stamping.
     */
    public ArrayList<DraribexRepresentation> getVideoPlaylistsForPeriod(int periodIndex) {
        ArrayList<DraribexRepresentation> playlists = new ArrayList();
        DraribexPeriod period = this.periods.get(periodIndex);

        for (int b = 0; b < period.adaptationSets.size(); ++b) {
            QuanteecadaptationSet adaptationSet = period.adaptationSets.get(b);

            for (int c = 0; c < adaptationSet.representation.size(); ++c) {
                DraribexRepresentation representation = adaptationSet.representation.get(c);
                if (representation.getHeight() > 0 && representation.getWidth() > 0) {
                    representation.periodIndex = periodIndex;
                    playlists.add(representation);
                }
            }
        }
        return playlists;
    }
    @Override
    public Boolean isLive() {
        // Throws NullPointerException while rawManifest is still null.
        return this.rawManifest.dynamic;
    }
    @Override
    @Deprecated
    public boolean isSegment(String url) {
        // The answer comes from the first representation of the first non-empty adaptation set
        // alone, even when that answer is false.
        for (int a = 0; a < this.periods.size(); ++a) {
            DraribexPeriod period = this.periods.get(a);
            for (int b = 0; b < period.adaptationSets.size(); ++b) {
                QuanteecadaptationSet adaptationSet = period.adaptationSets.get(b);
                if (adaptationSet.representation.size() > 0) {
                    return adaptationSet.representation.get(0).representationContainsSegment(url);
                }
            }
        }


        return false;
    }
}
