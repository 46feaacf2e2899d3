/*
 * Callbacks for one data transfer's lifecycle, from initializing and start through per-chunk byte
 * counts to end, each naming the source, its spec and whether it is networked.
 */
package com.draribex.plugin.manifest.DASH.parser.dataSource;

public interface TransferListener {
    void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork);
    void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork);
    void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred);
    void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork);
}
