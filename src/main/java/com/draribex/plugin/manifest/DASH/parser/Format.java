package com.draribex.plugin.manifest.DASH.parser;

/**
 * What a representation or variant carries: bitrate (bits per second), width and height
 * (pixels), each -1 when unknown.
 */
public final class Format {
    public final int bitrate;
    public final int width;
    public final int height;

    public Format(int bitrate, int width, int height) {
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }
}
