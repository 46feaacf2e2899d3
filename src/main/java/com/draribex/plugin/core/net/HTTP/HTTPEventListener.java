package com.draribex.plugin.core.net.HTTP;

import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;

import java.util.Date;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp makes one instance for each call of the client, so requestHeadersEndMs holds the time
 * that call last finished sending its headers.
 */
public class HTTPEventListener extends EventListener {

    public CoreFactory coreFactory;

    public long requestHeadersEndMs;

    public HTTPEventListener(CoreFactory coreFactory) {
        this.coreFactory = coreFactory;
    }

    @Override
    public void requestHeadersEnd (Call call, Request request) {
        requestHeadersEndMs = new Date().getTime();

        super.requestHeadersEnd(call, request);
    }

    @Override
    public void requestHeadersStart (Call call) {

        super.requestHeadersStart(call);
    }

    @Override
    public void responseBodyEnd (Call call, long byteCount) {

        super.responseBodyEnd(call, byteCount);
    }

    @Override
    public void responseBodyStart (Call call) {

        super.responseBodyStart(call);
    }

    @Override
    public void responseHeadersEnd (Call call, Response response) {

        super.responseHeadersEnd(call, response);
    }

    @Override
    public void responseHeadersStart (Call call) {
        // Time to first byte since the request headers were sent
        long ttfb = new Date().getTime() - requestHeadersEndMs;

        MyLogger.trace("[HTTP]", "TTFB from server : " + ttfb);

        // Reported for every response, including error statuses.
        coreFactory.getAnalyticsService().addTTFBServer(ttfb);

        super.responseHeadersStart(call);
    }
}
