/*
 * One piece of a request's payload, tracked with its position, timing and status. A new chunk
 * starts waiting with no data, size 0, a start date of now, no end date and byteStart -1. Callers
 * fill in data, size and byteStart and switch the status; the request counts a chunk as done only
 * when its status equals received.
 */
package com.draribex.plugin.p2pcom.models;

import java.util.Date;

/**
 * One piece of a request's data. It starts as "waiting" with no data. Status strings such as
 * "waiting" and "received" are compared in WebRTCDraribexRequest.
 */
public class WebRTCDraribexChunk {
    public int index;
    public Date startDate;
    public Date endDate;
    public String status;
    public byte[] data;
    public long size;
    /**
     * Stays -1 until set, which sorts an unplaced chunk ahead of any chunk at offset 0 or later.
     */
    public long byteStart;

    public WebRTCDraribexChunk(int index) {
        this.index = index;
        this.startDate = new Date();
        this.endDate = null;
        this.status = "waiting";
        this.data = null;
        this.size = 0;
        this.byteStart = -1L;
    }

    public int getIndex() {
        return index;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getStatus() {
        return status;
    }

    public byte[] getData() {
        return data;
    }

    public long getSize() {
        return size;
    }

    public long getByteStart() {
        return byteStart;
    }

    public void setByteStart(long byteStart) {
        this.byteStart = byteStart;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
