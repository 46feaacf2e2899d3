// Stand-in for ExoPlayer 2.17: BaseDataSource, a DataSource that tells its TransferListeners of each transfer.
package com.google.android.exoplayer2.upstream;

import java.util.ArrayList;

public abstract class BaseDataSource implements DataSource {
    private final boolean isNetwork;
    private final ArrayList<TransferListener> listeners = new ArrayList<>();
    private DataSpec dataSpec;

    protected BaseDataSource(boolean isNetwork) {
        this.isNetwork = isNetwork;
    }

    public final void addTransferListener(TransferListener transferListener) {
        if (!listeners.contains(transferListener)) {
            listeners.add(transferListener);
        }
    }

    protected final void transferInitializing(DataSpec dataSpec) {
        for (TransferListener listener : listeners) {
            listener.onTransferInitializing(this, dataSpec, isNetwork);
        }
    }

    protected final void transferStarted(DataSpec dataSpec) {
        this.dataSpec = dataSpec;
        for (TransferListener listener : listeners) {
            listener.onTransferStart(this, dataSpec, isNetwork);
        }
    }

    protected final void bytesTransferred(int bytesTransferred) {
        for (TransferListener listener : listeners) {
            listener.onBytesTransferred(this, dataSpec, isNetwork, bytesTransferred);
        }
    }

    protected final void transferEnded() {
        DataSpec ended = dataSpec;
        dataSpec = null;
        if (ended == null) {
            return;
        }
        for (TransferListener listener : listeners) {
            listener.onTransferEnd(this, ended, isNetwork);
        }
    }
}
