/*
 * Abstract base for parsed manifests. It gives subclasses the shared CoreFactory and declares the
 * bitrate, type, segment and live-state queries that each format answers.
 */
package com.draribex.plugin.manifest;

import android.net.Uri;

import com.draribex.plugin.utils.CoreFactory;

public abstract class DraribexManifest {
    protected CoreFactory factory;

    public DraribexManifest(CoreFactory factory) {
        this.factory = factory;
    }

    /**
     * Does nothing here. Subclasses that can match a URL against their raw manifest override it.
     */
    public void createSegmentFromURL(Uri uri) {

    }

    public abstract long getBitrate(long periodStartMs, int adaptationSet, int representation, String mediaType);
    public abstract String getManifestType();
    public abstract DraribexSegment getSegment(String breakdownKey, String mediaType);
    public abstract Boolean isLive();
    public abstract boolean isSegment(final String url);
}
