package com.draribex.quanteecexoplugin2_17;

import com.google.android.exoplayer2.upstream.DataSource;
import com.draribex.quanteecexoplugin2_17.exoplayer.DraribexExoCore;

/**
 * Each call returns a new DraribexBaseDataSourceHTTPSimple, and all of them share the one core
 * given here.
 */
public final class HttpSimpleDataSourceFactory implements DataSource.Factory {
    public DraribexExoCore core;

    public HttpSimpleDataSourceFactory(DraribexExoCore core) {
        this.core = core;
    }

    @Override
    public DataSource createDataSource(){
        System.out.println("Creating DraribexDataSource");
        return new DraribexBaseDataSourceHTTPSimple(this.core);
    }
}
