// Stand-in for ExoPlayer 2.17: BaseDataSource, a DataSource that tells the player's TransferListeners of each
// transfer. The plug-in's player adds none, so there is no one to tell.
package com.google.android.exoplayer2.upstream;

public abstract class BaseDataSource implements DataSource {

    protected BaseDataSource(boolean isNetwork) {
    }

    protected final void transferInitializing(DataSpec dataSpec) {
    }

    protected final void transferStarted(DataSpec dataSpec) {
    }

    protected final void bytesTransferred(int bytesTransferred) {
    }

    protected final void transferEnded() {
    }
}
