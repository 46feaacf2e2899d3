/*
 * Describes one intercepted request, and its constructor classifies it as a manifest, a known
 * media segment, a live broadcast segment or plain data. Classification first tests the URL path
 * without its query. When a manifest is present, it then asks that manifest to match the URL to a
 * DASH or HLS segment and copies duration, quality, period, adaptation, index and media type from
 * the match. The remaining fields are filled later through setters. The progress stream methods
 * forward bytes to an optional output stream and keep a running count of bytes written.
 */
package com.draribex.plugin.core.models;

import android.net.Uri;

import com.google.common.base.MoreObjects;
import com.draribex.plugin.manifest.DASH.DraribexDASHSegment;
import com.draribex.plugin.manifest.DASH.DraribexDashManifest;
import com.draribex.plugin.manifest.HLS.DraribexHLSSegment;
import com.draribex.plugin.manifest.DraribexManifest;
import com.draribex.plugin.p2pcom.models.Range;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;

import java.io.IOException;
import java.io.OutputStream;

public class InputRequest {
    /**
     * True only for URLs whose query-free path ends in .mpd or .m3u8.
     */
    public boolean manifest;
    public String manifestType;
    /**
     * The constructor sets exactly one of manifest, segment and data to true and always leaves
     * init false.
     */
    public boolean init;
    public boolean data;
    public boolean segment;
    public String name;
    public int quality;
    public String mediaType;
    public String responseType;
    public Uri url;
    public Uri originUrl;
    /**
     * Taken from the matched manifest segment, 7.0 for broadcast, and left at 0 for manifests and
     * data.
     */
    public double duration;
    public long period;
    public int adaptation;
    public boolean broadcast = false;
    public String defaultValue = "";
    public double realNumber;
    /**
     * Holds the segment number, the range start when one is given, or the URL hash for broadcast
     * requests.
     */
    public double index;
    public String storageUrl;
    public OutputStream progressOutputStream;
    public long progressSent;

    public boolean forceHTTP = false;

    public Range range;

    /**
     * A negative rangeStart or rangeLength means no range. The broadcast argument only steers
     * classification; the broadcast field stays false until setBroadcast is called.
     */
    public InputRequest(Uri url, DraribexManifest manifest, long rangeStart, long rangeLength, boolean broadcast, CoreFactory factory) {

        MyLogger.trace("MODELS", "Creating new input request");

        // Only originUrl is set here; the url field stays null until setUrl, so getUrl and
        // toString show null before then.
        this.originUrl = url;
        // Built from scheme, authority and path only, so a query string does not hide the .mpd or
        // .m3u8 suffix.
        String urlWithoutQuery =  url.getScheme()+"://"+url.getAuthority()+url.getPath();
        System.out.println("Creating Input Request");
        System.out.println(url);
        System.out.println(url.toString().matches(".mpd"));

        // The end is inclusive: start 100 with length 50 gives 100 to 149, and a length of 0 gives
        // an end one below the start.
        if (rangeStart > -1 && rangeLength > -1) {
            range = new Range(rangeStart, ((rangeStart + rangeLength) - 1));
        }
        // Manifests are recognized by suffix alone, before any segment lookup; .mpd maps to MPD
        // and .m3u8 to M3U8.
        if (urlWithoutQuery.endsWith(".mpd") || urlWithoutQuery.endsWith(".m3u8")) {
            this.manifest = true;
            this.init = false;
            this.data = false;
            this.segment = false;
            if (urlWithoutQuery.endsWith(".mpd")){
                this.manifestType = "MPD";
            } else {
                this.manifestType = "M3U8";
            }
            this.mediaType = "manifest";
        } else if (manifest != null || broadcast) {
            DraribexDASHSegment dashSegment = null;
            DraribexHLSSegment hlsSegment = null;
            if (manifest != null) {
                // The manifest's own type is compared as lowercase "mpd"; any other type is looked
                // up as HLS.
                if (manifest.getManifestType().equals("mpd")) {
                    // The lookup gets the full URL and its last path segment; if neither lookup
                    // returns a segment, the broadcast or data branch below applies.
                    dashSegment = (DraribexDASHSegment) manifest.getSegment(url.toString(), url.getLastPathSegment());
                } else {
                    hlsSegment = (DraribexHLSSegment) manifest.getSegment(url.toString(), url.getLastPathSegment());
                }
            }

            this.manifest = false;
            if(dashSegment != null || hlsSegment!=null) {
                this.segment = true;
                this.init = false;
                this.data = false;

                if (dashSegment != null) {
                    this.duration = dashSegment.getDuration();
                    this.quality = dashSegment.getQuality();
                    this.period = dashSegment.getPeriod();
                    this.adaptation = dashSegment.getAdaptationSet();
                    // A given range start wins over the segment number: rangeStart 2048 gives
                    // index 2048 whatever the segment number. realNumber copies the index.
                    this.index = rangeStart > -1 ? rangeStart : dashSegment.getSegmentNum();
                    this.realNumber = this.index;
                    this.mediaType = dashSegment.getMediaType();

                    // Every video segment classified increments the manifest's count. The cast
                    // assumes an "mpd" manifest is a DraribexDashManifest.
                    if (this.mediaType.equals("video")) {
                        ((DraribexDashManifest) manifest).addOneSegmentToManifest();
                    }

                } else {
                    this.duration = hlsSegment.getDuration();
                    this.quality = hlsSegment.getQuality();
                    // HLS segments carry no period or adaptation set, so both are -1.
                    this.period = -1;
                    this.adaptation = -1;
                    this.index = rangeStart > -1 ? rangeStart : hlsSegment.getSegmentNum();
                    this.realNumber = this.index;
                    this.mediaType = hlsSegment.getMediaType();
                }
            } else if(broadcast){
                this.segment = true;
                this.init = false;
                this.data = false;

                this.duration = 7.0; // By default for live
                this.quality = 0; // By default for live
                // Hash of the URL with its query cleared, so the same path with different queries
                // gets the same index; String.hashCode can be negative.
                this.index = url.buildUpon().clearQuery().build().toString().hashCode();
                this.realNumber = this.index;
                MyLogger.infos("NMM", "Index hash : " + index + " for URL : " + url.toString());
                // Broadcast segments are classed as video, the one media type whose group logic
                // runs in the end decision.
                this.mediaType = "video";
            } else {
                // A manifest that matches nothing, outside broadcast, leaves plain data with media
                // type "unknow"; comparisons must use that exact spelling.
                this.segment = false;
                this.init = false;
                this.data = true;
                this.mediaType = "unknow";
            }
        } else {
            // No manifest and no broadcast: plain data, same as the unmatched case.
            this.manifest = false;
            this.init = false;
            this.data = true;
            this.segment = false;
            this.mediaType = "unknow";
        }

        MyLogger.trace("MODELS", "New input request : " + this.toString());
    }

    public int getAdaptation() {
        return adaptation;
    }

    public double getDuration() {
        return duration;
    }

    public double getIndex() {
        return index;
    }

    public String getManifestType() {
        return manifestType;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getName() {
        return name;
    }

    public Uri getOriginUrl() {
        return originUrl;
    }

    public long getPeriod() {
        return period;
    }

    public OutputStream getProgressOutputStream() {
        return progressOutputStream;
    }

    public long getProgressSent() {
        return progressSent;
    }

    public int getQuality() {
        return quality;
    }

    public Range getRange() {
        return range;
    }

    public double getRealNumber() {
        return realNumber;
    }

    public String getResponseType() {
        return responseType;
    }

    public String getStorageUrl() {
        return storageUrl;
    }

    public Uri getUrl() {
        return url;
    }

    public boolean isBroadcast() {
        return broadcast;
    }

    public boolean isData() {
        return data;
    }

    public boolean isInit() {
        return init;
    }

    public boolean isManifest() {
        return manifest;
    }

    public boolean isSegment() {
        return segment;
    }

    public void setBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    public void setData(boolean data) {
        this.data = data;
    }

    /**
     * Takes an int although the field is a double, so durations set here are whole numbers.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setIndex(double index) {
        this.index = index;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public void setManifest(boolean manifest) {
        this.manifest = manifest;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Takes an int although the field is a long.
     */
    public void setPeriod(int period) {
        this.period = period;
    }

    public void setProgressOutputStream(OutputStream progressOutputStream) {
        this.progressOutputStream = progressOutputStream;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public void setSegment(boolean segment) {
        this.segment = segment;
    }

    public void setStorageUrl(String storageUrl) {
        this.storageUrl = storageUrl;
    }

    public void setUrl(Uri url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // Uses Guava's MoreObjects.toStringHelper with fields in a fixed order; broadcast,
        // defaultValue, forceHTTP and range are left out.
        return MoreObjects.toStringHelper(this)
                .add("index", index)
                .add("realNumber", realNumber)
                .add("name", name)
                .add("quality", quality)
                .add("mediaType", mediaType)
                .add("responseType", responseType)
                .add("url", url)
                .add("originUrl", originUrl)
                .add("isManifest", manifest)
                .add("manifestType", manifestType)
                .add("isInit", init)
                .add("isData", data)
                .add("isSegment", segment)
                .add("duration", duration)
                .add("period", period)
                .add("adaptation", adaptation)
                .add("storageUrl", storageUrl)
                .add("progressSent", progressSent)
                .add("progressOutputStream", progressOutputStream)
                .toString();
    }

    /**
     * Writes only when a progress stream is set. progressSent grows after the write returns, so an
     * IOException, which is swallowed, leaves the count unchanged.
     */
    public void writeToProgressOutputStream(byte[] data) {
        try {
            if (progressOutputStream != null) {
                progressOutputStream.write(data);
                progressSent += data.length;
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Same for a slice: off 10 with len 20 writes bytes 10 to 29 and adds 20 to progressSent.
     */
    public void writeToProgressOutputStream(byte[] b, int off, int len) {
        try {
            if (progressOutputStream != null) {
                progressOutputStream.write(b, off, len);
                progressSent += len;
            }
        } catch (IOException ignored) {
        }
    }
}
