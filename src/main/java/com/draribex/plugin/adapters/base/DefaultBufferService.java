/*
 * Reports whether playback is in a low-buffer state from a shared buffer level and the factory's
 * low-latency buffer limit; subclasses supply the play time and the buffer readings.
 */
package com.draribex.plugin.adapters.base;

import com.draribex.plugin.utils.CoreFactory;

public abstract class DefaultBufferService {
    protected volatile long currentPositionUs = 0;
    protected volatile Double currentBuffer = 0.0;

    protected CoreFactory factory;


    public DefaultBufferService(CoreFactory factory){
        this.factory = factory;
    }

    public abstract long getCurrentPlayTimeMs();
    public abstract double getCurrentBuffer();

    public int getBufferState() {
        double threshold = factory.getGeneralSettings().getLowLatencyBufferLimit();
        // Scales the buffer by 1000 before comparing: 0.5 becomes 500, which gives -1 against a
        // limit of 500.
        if (currentBuffer * 1000 <= threshold ) {
            return -1;
        } else {
            return 0;
        }
    }
}
