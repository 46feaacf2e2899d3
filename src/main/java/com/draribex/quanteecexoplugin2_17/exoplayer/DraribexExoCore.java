/*
 * Keeps one ExoPlayer in a static field that every core shares. setPlayer stops any earlier buffer
 * service and builds a new one for the new player. release also stops the buffer service.
 */
package com.draribex.quanteecexoplugin2_17.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.draribex.plugin.core.DraribexCore;
import com.draribex.plugin.settings.DraribexConfig;

public class DraribexExoCore extends DraribexCore {
    public static ExoPlayer player;

    public DraribexExoCore(Context context, DraribexConfig settings) {
        super(context, settings);
    }

    public void setPlayer(ExoPlayer player){
        // A buffer service set before stops, so its polling and listener do not pile up.
        if (this.factory.getBufferService() != null) ((BufferService) this.factory.getBufferService()).release();
        // Set before the new BufferService is built, because its constructor reads this static
        // field.
        DraribexExoCore.player = player;
        this.factory.setBufferService(new BufferService(this.factory));
    }

    @Override
    public void release() {
        super.release();
        // Runs after the core's own release, and only when a buffer service was ever set.
        if (this.factory.getBufferService() != null) ((BufferService) this.factory.getBufferService()).release();
    }
}
