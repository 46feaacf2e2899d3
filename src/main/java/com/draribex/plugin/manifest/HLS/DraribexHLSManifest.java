/*
 * Holds the HLS variants added through createVariant and answers lookups by linear scans over them
 * in insertion order. Bitrate and segment-list queries pick a variant by media type and quality,
 * while segment lookup hands the URL match to each variant in turn. The public live flag is what
 * isLive reports.
 */
package com.draribex.plugin.manifest.HLS;

import com.draribex.plugin.manifest.DraribexManifest;
import com.draribex.plugin.manifest.DraribexSegment;
import com.draribex.plugin.utils.CoreFactory;

import java.util.ArrayList;

public class DraribexHLSManifest extends DraribexManifest {
    public boolean live = false;
    public ArrayList<DraribexHLSVariant> variants = new ArrayList<>();

    public DraribexHLSManifest(CoreFactory coreFactory) {
        super(coreFactory);
    }

    public void createVariant(String mediaType, int quality, String url, int bitrate, int height, int width) {
        this.variants.add(new DraribexHLSVariant(quality, mediaType, url, bitrate, height, width));
    }

    @Override
    public long getBitrate(long periodStartMs, int adaptationSet, int quality, String mediaType) {
        // The first variant whose media type and quality both match wins, so a duplicate added
        // later is never reached.
        for (DraribexHLSVariant variant: this.variants) {
            if (variant.getMediaType().equals(mediaType) && variant.getQuality() == quality)
                return variant.getBitrate();
        }
        return 3000000; // No matching variant, fall back to a default bitrate
    }

    @Override
    public String getManifestType() {
        return "m3u8";
    }

    @Override
    public DraribexSegment getSegment(String segmentURL, String mediaType) {
        // Each variant is asked in turn and the first that holds a matching segment wins; the
        // mediaType argument plays no part.
        for (DraribexHLSVariant variant: this.variants) {
            DraribexHLSSegment segment = variant.getSegmentFromUrl(segmentURL);
            if(segment != null) {
                return segment;
            }
        }
        return null;
    }

    /**
     * Hands back the variant's own list rather than a copy, or null when no variant has this media
     * type and quality.
     */
    public ArrayList<DraribexHLSSegment> getSegments(int quality, String mediaType) {
        for (DraribexHLSVariant variant: this.variants) {
            if (variant.getMediaType().equals(mediaType) && variant.getQuality() == quality)
                return variant.getSegments();
        }
        return null;
    }

    public DraribexHLSVariant getVariantFromUrl(String url){
        for (DraribexHLSVariant variant: this.variants) {
            // Exact string equality here, unlike the substring test the variants use for segment
            // URLs.
            if (variant.getUrl().equals(url)) {
                return variant;
            }
        }
        return null;
    }

    public ArrayList<DraribexHLSVariant> getVideoPlaylist(){
        // Builds a fresh list on each call, keeping variants whose media type is exactly "video".
        ArrayList<DraribexHLSVariant> videoVariants = new ArrayList<>();
        for(DraribexHLSVariant variant : this.variants){
            if(variant.getMediaType().equals("video")){
                videoVariants.add(variant);
            }
        }
        return videoVariants;
    }

    @Override
    public Boolean isLive() {
        return this.live;
    }

    @Override
    public boolean isSegment(String mediaUrl) {
        return false;
    }
}
