package com.draribex.plugin.core.models;

import com.draribex.plugin.core.net.InvalidHTTPResponseException;

import java.util.Date;

public class DraribexRequestResult {

    public boolean success;

    public Date startDate;

    public Date endDate;

    public long bytesLoaded;

    public long totalBytes;

    public byte[] data;

    public InvalidHTTPResponseException httpException;


    /**
     * bytesLoaded and totalBytes come in as int and are widened to long.
     */
    public DraribexRequestResult(boolean success, Date startDate, Date endDate, int bytesLoaded, int totalBytes, byte[] data) {
        this.success = success;
        this.startDate = startDate;
        this.endDate = endDate;
        this.bytesLoaded = bytesLoaded;
        this.totalBytes = totalBytes;
        this.data = data;
    }

    /**
     * Failure result: dates, data and byte counts are left at null or 0.
     */
    public DraribexRequestResult(InvalidHTTPResponseException httpException) {
        this.success = false;
        this.httpException = httpException;

    }

    /**
     * Returns bits per second. A result with no endDate is measured up to now, and one with no
     * startDate gives 0. For example, 125000 bytes in 1000 ms gives 1000 bits/ms, rounded, then
     * times 1000 = 1000000. Rounding happens before the ×1000, so steps are 1000. A result that
     * ends within the millisecond it starts in counts as taking 1 ms.
     */
    public double estimatedBandwidth() {
        Date currentEndDate = endDate;

        if(currentEndDate == null) {
            currentEndDate = new Date();
        }

        long estimatedBandwidth = 0;

        if(startDate != null) {
            estimatedBandwidth =  Math.round((bytesLoaded * 8 * 1f / (Math.max(1, currentEndDate.getTime() - startDate.getTime()) * 1f))) * 1000L;
        }

        return estimatedBandwidth;
    }

    public long getBytesLoaded() {
        return bytesLoaded;
    }

    public byte[] getData() {
        return data;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
