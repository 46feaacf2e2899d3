/*
 * Progress decision that logs the input request's URL when it starts and again when it ends. It
 * ignores the reporting request's ID and the factory, and returns null, so progress updates add no
 * follow-up requests.
 */
package com.draribex.plugin.core.decision.progressdecisionimpl;

import com.draribex.plugin.core.models.CurrentRequestsProgress;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;

import java.util.ArrayList;

public class PassthroughProgressDecision extends ProgressDecision {

    @Override
    public ArrayList<DraribexRequest> startDecision(CurrentRequestsProgress currentRequestsProgress, int requestId, CoreFactory factory) {
        MyLogger.trace(C.DECISION,
                "Beginning Passthrough progress decision for request " + currentRequestsProgress.getInputRequest().getUrl());

        MyLogger.trace(C.DECISION,
                "Ending Passthrough progress decision for request " + currentRequestsProgress.getInputRequest().getUrl());
        return null;
    }
}
