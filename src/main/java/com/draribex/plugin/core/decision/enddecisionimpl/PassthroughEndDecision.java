/*
 * End decision that only logs the URL of the finished input request and returns null instead of a
 * list, so it updates no storage and schedules no further requests.
 */
package com.draribex.plugin.core.decision.enddecisionimpl;

import com.draribex.plugin.core.Download.DataSelectionResult;
import com.draribex.plugin.core.models.CurrentRequestsProgress;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;

import java.util.ArrayList;

public class PassthroughEndDecision extends EndDecision {

    @Override
    public ArrayList<DraribexRequest> startDecision(CurrentRequestsProgress currentRequestsProgress, DataSelectionResult dataSelectionResult, CoreFactory factory) {

        MyLogger.trace(C.DECISION, "Passthrough End decision for request " + currentRequestsProgress.getInputRequest().getUrl());

        return null;
    }
}
