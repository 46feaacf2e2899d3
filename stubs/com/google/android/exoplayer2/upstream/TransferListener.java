// Stand-in for ExoPlayer 2.17: TransferListener, told of each transfer a BaseDataSource makes.
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
    void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork);
    void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork);
    void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred);
    void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork);
}
