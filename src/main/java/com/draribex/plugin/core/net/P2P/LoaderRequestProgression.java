package com.draribex.plugin.core.net.P2P;

import java.util.Date;

/**
 * Snapshot of a P2P download's progress. bytesLoaded = 1 and totalBytes = 2 are the "nothing known
 * yet" defaults, so values at or below them are read as no data.
 */
public class LoaderRequestProgression {

    public Date startDate; // Time when the request was started
    public Date firstByteDate; // Time of first byte reception

    public long bytesLoaded = 1; // Bytes loaded until now
    public long totalBytes = 2; // Total bytes if they are known

    public String reason = ""; // Only used when request cancelled (invalid identification for example)

    public int depth = 1; // Confidence of this

    public Date updateDate; // include current time for convenience

    public long getBytesLoaded() {
        return bytesLoaded;
    }

    /**
     * Returns -1 while either value is still at its default. Otherwise the remaining time is
     * extrapolated at the current rate and rounded to 3 decimals. For example, 250 of 1000 bytes
     * after 2 s gives 1000*2/250 - 2 = 6 s left.
     */
    public double timeLeft() {
        if (totalBytes <= 2 || bytesLoaded <= 1) return -1;
        double secondsLeft = (totalBytes * elapsedSeconds() / bytesLoaded - elapsedSeconds());
        return Math.round(secondsLeft * 1000.0) / 1000.0;
    }

    /**
     * Measured from the first byte when known, otherwise from the start. startDate must be set if
     * firstByteDate is null.
     */
    public final double elapsedSeconds() {
        Date currentTime = new Date();
        Date reference = firstByteDate != null ? firstByteDate : startDate;
        return (currentTime.getTime() - reference.getTime()) / 1000.0f;
    }

    public double duration(){
        Date currentTime = new Date();
        return (currentTime.getTime() - startDate.getTime()) / 1000.0;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Returns 0 until both the start and the first-byte time are known.
     */
    public long ttfb() {
        if (firstByteDate == null || startDate == null) return 0;
        return firstByteDate.getTime() - startDate.getTime();
    }

    public Date getStartDate() {
        return startDate;
    }
}
