package com.draribex.plugin.p2pcom.models.storage;

/**
 * Describes one sub-range of a segment by its start, end and byte size, with optional bytes, and
 * orders ranges by ascending start.
 */
public class SubVideoData implements Comparable<SubVideoData> {
    public Long start;
    public Long end;
    public long size;
    public byte[] data;

    public SubVideoData(long start, long end, long size) {
        this.start = start;
        this.end = end;
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    public Long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }

    @Override
    public int compareTo(SubVideoData o) {
        // Compares the boxed start values, so ranges starting at 0 and 500 sort with 0 first, and
        // equal starts compare as 0.
        return this.start.compareTo(o.getStart());
    }
}
