/*
 * Holds a byte buffer of 15900 bytes allocated per instance.
 */
package com.draribex.plugin.p2pcom.models.storage;

public class VideoBlock {
    public byte[] data = new byte[15900];
}
