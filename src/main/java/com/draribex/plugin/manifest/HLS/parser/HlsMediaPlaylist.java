package com.draribex.plugin.manifest.HLS.parser;

import java.util.List;

/**
 * A media playlist: its segments from mediaSequence on; hasEndTag is false while it is live
 * (no EXT-X-ENDLIST).
 */
public final class HlsMediaPlaylist extends HlsPlaylist {
    public final long mediaSequence;
    public final boolean hasEndTag;
    public final List<Segment> segments;

    public HlsMediaPlaylist(String baseUri, long mediaSequence, boolean hasEndTag, List<Segment> segments) {
        super(baseUri);
        this.mediaSequence = mediaSequence;
        this.hasEndTag = hasEndTag;
        this.segments = segments;
    }

    /** A segment with its URL as the playlist writes it. */
    public static final class Segment {
        public final String url;
        public final long durationUs;

        public Segment(String url, long durationUs) {
            this.url = url;
            this.durationUs = durationUs;
        }
    }
}
