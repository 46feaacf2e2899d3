package com.draribex.plugin.core.decision.progressdecisionimpl;

import com.draribex.plugin.core.decision.Decision;
import com.draribex.plugin.core.models.CurrentRequestsProgress;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.utils.CoreFactory;

import java.util.ArrayList;

/**
 * Decision invoked while the requests for one input request progress. It receives the ID of the
 * request that reported progress instead of a data selection result.
 */
public abstract class ProgressDecision extends Decision {

    /**
     * Called while the requests of an input request progress.
     *
     * @param currentRequestsProgress The current progress of the request (response+errors)
     * @param requestId               ID of the request that reported progress
     * @param factory                 Factory giving access to the plugin services
     * @return ArrayList<DraribexRequest> new requests
     */
    public abstract ArrayList<DraribexRequest> startDecision(CurrentRequestsProgress currentRequestsProgress, int requestId, CoreFactory factory);

}
