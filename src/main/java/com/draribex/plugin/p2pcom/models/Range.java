/*
 * Inclusive span from start to end whose size is end - start + 1, or null while end is unknown;
 * ranges order by start.
 */
package com.draribex.plugin.p2pcom.models;

public class Range implements Comparable<Range> {
    public Long start;
    public Long end;
    public Long size;

    public Range(Long start, Long end) {
        this.start = start;
        this.end = end;

        if(end != null) {
            // Example: start 0 and end 999 give size 1000. A null start with a non-null end throws
            // NullPointerException on unboxing.
            this.size = end - start + 1;
        } else {
            this.size = null;
        }
    }
    public Long getEnd() {
        return end;
    }

    public Long getSize(){
        return this.size;
    }

    public Long getStart() {
        return this.start;
    }

    public void setEnd(Long end) {
        this.end = end;

        // size is filled in only while it is still null, so a later end leaves an existing size
        // unchanged.
        if(this.size == null && end != null && this.start != null) {
            this.size = end - this.start + 1;
        }
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    @Override
    public int compareTo(Range other) {
        return this.start.compareTo(other.getStart());
    }
}
