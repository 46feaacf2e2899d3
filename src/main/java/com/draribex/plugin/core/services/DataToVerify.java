/*
 * Start and end byte offsets, sent as an inclusive HTTP Range.
 */
package com.draribex.plugin.core.services;

class DataToVerify{
    public DataToVerify(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long start;
    public long end;

}
