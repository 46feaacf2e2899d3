/*
 * Value holder for one upload record: a segment name, a size and start and end dates, all set by
 * the constructor and each replaceable through a setter.
 */
package com.draribex.plugin.p2pcom.storage;

import java.util.Date;

class DraribexUpload {
    public String segmentName;
    public Date startDate;
    public long size;
    public Date endDate;
    
    /**
     * Arguments come in the order name, size, start, end, which differs from the field order;
     * PeerInfosStorage.addLastUpload passes them in this order.
     */
    public DraribexUpload(String segmentName, long size, Date startDate, Date endDate) {
        this.segmentName = segmentName;
        this.size = size;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public void setSegmentName(String segmentName) {
        this.segmentName = segmentName;
    }

    public String getSegmentName() {
        return segmentName;
    }

    public Date getStartDate() {
        return startDate;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
