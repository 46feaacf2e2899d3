/*
 * Links the static player to the plugin's buffer tracking. A listener reports buffering to
 * analytics as a stall and ready as a restart. A repeating task on the player's application looper
 * stores the total buffered duration, in seconds, as currentBuffer. release takes off both the
 * listener and the task.
 */
package com.draribex.quanteecexoplugin2_17.exoplayer;

import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.video.VideoSize;
import com.draribex.plugin.adapters.base.DefaultBufferService;
import com.draribex.plugin.utils.CoreFactory;

/**
 * Reports the buffer level and position of the static DraribexExoCore.player, so the player must
 * be set before this is built.
 */
public class BufferService extends DefaultBufferService {

    public final Handler handler;
    /**
     * Read each time the poll reschedules itself, so a change takes effect from the next poll.
     */
    public int bufferPollIntervalMs = 200;
    /** The player, listener and poll task this service added, which release takes off again. */
    private final Player player = DraribexExoCore.player;
    private final Player.Listener listener;
    private final Runnable poll;

    public BufferService(CoreFactory factory){
        super(factory);
        DraribexExoCore.player.addListener(listener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_BUFFERING){
                    // There may be no analytics service; the state change is then dropped.
                    if (factory.getAnalyticsService() != null) factory.getAnalyticsService().manageBufferStall();

                } else if (playbackState == Player.STATE_READY){
                    if (factory.getAnalyticsService() != null) factory.getAnalyticsService().manageBufferRestart();
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                Log.d("TESTAPP", "Quality  :" + videoSize.width + "x" + videoSize.height);
            }
        });

        // The handler uses the player's application looper, so the polls run on the thread that
        // player calls are made from.
        this.handler = new Handler(DraribexExoCore.player.getApplicationLooper());
        this.handler.postDelayed(
                poll = new Runnable() {
                    @Override
                    public void run() {
                        // The player gives milliseconds; for example, 2500 ms is stored as 2.5.
                        BufferService.setCurrentBuffer(BufferService.this, DraribexExoCore.player.getTotalBufferedDuration() / 1000.0);
                        // The task re-posts itself after each run, so polling goes on until
                        // release removes it.
                        handler.postDelayed(this, bufferPollIntervalMs);
                    }
                },
                bufferPollIntervalMs
        );
    }

    public void release() {
        // The same poll instance is removed, whichever run is currently pending.
        handler.removeCallbacks(poll);
        player.removeListener(listener);
    }

    public static Double setCurrentBuffer(BufferService bufferService, Double aDouble){
        bufferService.currentBuffer = aDouble;
        return aDouble;
    }

    @Override
    public double getCurrentBuffer(){
        return this.currentBuffer;
    }

    @Override
    public long getCurrentPlayTimeMs(){
        // Position in milliseconds of whatever player the static field holds now.
        return DraribexExoCore.player.getCurrentPosition();
    }
}
