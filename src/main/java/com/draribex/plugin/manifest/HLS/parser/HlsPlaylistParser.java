package com.draribex.plugin.manifest.HLS.parser;

import android.net.Uri;

import com.draribex.plugin.manifest.DASH.parser.Format;
import com.draribex.plugin.manifest.DASH.parser.ParserException;
import com.draribex.plugin.utils.UriUtil;
import com.draribex.plugin.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import io.lindstrom.m3u8.model.AlternativeRendition;
import io.lindstrom.m3u8.model.MasterPlaylist;
import io.lindstrom.m3u8.model.MediaPlaylist;
import io.lindstrom.m3u8.model.MediaSegment;
import io.lindstrom.m3u8.model.MediaType;
import io.lindstrom.m3u8.parser.MasterPlaylistParser;
import io.lindstrom.m3u8.parser.MediaPlaylistParser;
import io.lindstrom.m3u8.parser.ParsingMode;

/**
 * Parses an HLS playlist with m3u8-parser: one holding EXT-X-STREAM-INF is multivariant, any
 * other a media playlist. A playlist that can't be parsed is a {@link ParserException}.
 */
public class HlsPlaylistParser {

    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        String text = new String(Util.toByteArray(inputStream), StandardCharsets.UTF_8);
        String baseUri = uri.toString();
        try {
            if (text.contains("#EXT-X-STREAM-INF")) {
                MasterPlaylist playlist = new MasterPlaylistParser(ParsingMode.LENIENT).readPlaylist(text);
                List<HlsMultivariantPlaylist.Variant> variants = new ArrayList<>();
                for (io.lindstrom.m3u8.model.Variant variant : playlist.variants()) {
                    variants.add(new HlsMultivariantPlaylist.Variant(UriUtil.resolveToUri(baseUri, variant.uri()),
                            new Format((int) variant.bandwidth(), variant.resolution().map(r -> r.width()).orElse(-1),
                                    variant.resolution().map(r -> r.height()).orElse(-1))));
                }
                List<HlsMultivariantPlaylist.Rendition> videos = new ArrayList<>();
                List<HlsMultivariantPlaylist.Rendition> audios = new ArrayList<>();
                for (AlternativeRendition rendition : playlist.alternativeRenditions()) {
                    HlsMultivariantPlaylist.Rendition entry = new HlsMultivariantPlaylist.Rendition(
                            rendition.uri().map(u -> UriUtil.resolveToUri(baseUri, u)).orElse(null), new Format(-1, -1, -1));
                    if (rendition.type() == MediaType.VIDEO) {
                        videos.add(entry);
                    } else if (rendition.type() == MediaType.AUDIO) {
                        audios.add(entry);
                    }
                }
                return new HlsMultivariantPlaylist(baseUri, variants, videos, audios);
            }
            MediaPlaylist playlist = new MediaPlaylistParser(ParsingMode.LENIENT).readPlaylist(text);
            List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
            for (MediaSegment segment : playlist.mediaSegments()) {
                segments.add(new HlsMediaPlaylist.Segment(segment.uri(), Math.round(segment.duration() * 1_000_000)));
            }
            return new HlsMediaPlaylist(baseUri, playlist.mediaSequence(), !playlist.ongoing(), segments);
        } catch (RuntimeException e) {
            throw ParserException.createForMalformedManifest(e.getMessage(), e);
        }
    }
}
