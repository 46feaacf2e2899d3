/*
 * Sends every request straight to the origin server: it builds a one-element list with a server
 * request whose two URL fields both hold the origin URL. It records the index under
 * lastDecisionIndexMPD and returns a future that is already completed.
 */
package com.draribex.plugin.core.decision.decisionimpl;

import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.storage.StorageCustomDecision;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;

import java.util.ArrayList;

import java9.util.concurrent.CompletableFuture;

public class PassthroughDecision extends StartDecision {

    @Override
    public CompletableFuture<ArrayList<DraribexRequest>> startDecision(InputRequest request, CoreFactory factory) {
        MyLogger.debug(C.DECISION, "Start Passthrough Decision for request " + request.getUrl());
        CompletableFuture<ArrayList<DraribexRequest>> future = new CompletableFuture<ArrayList<DraribexRequest>>();
        StorageCustomDecision customDecision = factory.getCustomDecision();
        // A fresh list per call, so results from earlier requests never accumulate.
        ArrayList<DraribexRequest> list = new ArrayList<DraribexRequest>();
        list.add(new DraribexRequest(request.getMediaType(), "server", request.getIndex(), request.getQuality(), request.getOriginUrl().toString(), request.getOriginUrl().toString(), request.getResponseType()));
        // Stored as a string, not as the numeric index.
        customDecision.setData("lastDecisionIndexMPD", String.valueOf(request.getIndex()));
        MyLogger.debug(C.DECISION, "Ending Passthrough Decision for request " + request.getUrl());
        // Completed before it is returned, so stages the caller chains on it run at once on the
        // caller's thread.
        future.complete(list);

        return future;
    }
}
