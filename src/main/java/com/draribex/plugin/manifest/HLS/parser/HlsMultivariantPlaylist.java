package com.draribex.plugin.manifest.HLS.parser;

import android.net.Uri;

import com.draribex.plugin.manifest.DASH.parser.Format;

import java.util.List;

/**
 * A multivariant (master) playlist: its variant streams and its alternative video and audio
 * renditions, with absolute URLs.
 */
public final class HlsMultivariantPlaylist extends HlsPlaylist {
    public final List<Variant> variants;
    public final List<Rendition> videos;
    public final List<Rendition> audios;

    public HlsMultivariantPlaylist(String baseUri, List<Variant> variants, List<Rendition> videos, List<Rendition> audios) {
        super(baseUri);
        this.variants = variants;
        this.videos = videos;
        this.audios = audios;
    }

    /** An EXT-X-STREAM-INF entry: bitrate from BANDWIDTH, width and height from RESOLUTION (-1 if absent). */
    public static final class Variant {
        public final Uri url;
        public final Format format;

        public Variant(Uri url, Format format) {
            this.url = url;
            this.format = format;
        }
    }

    /** An EXT-X-MEDIA entry; url is null when it has no URI. Its format has no known values (-1). */
    public static final class Rendition {
        public final Uri url;
        public final Format format;

        public Rendition(Uri url, Format format) {
            this.url = url;
            this.format = format;
        }
    }
}
