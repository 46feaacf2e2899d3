package com.draribex.plugin.core.decision.enddecisionimpl;

import com.draribex.plugin.core.Download.DataSelectionResult;
import com.draribex.plugin.core.decision.Decision;
import com.draribex.plugin.core.models.CurrentRequestsProgress;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.utils.CoreFactory;

import java.util.ArrayList;

/**
 * Decision run once the requests serving an input request have finished. Implementations may
 * return follow-up requests; both implementations here return null.
 */
public abstract class EndDecision extends Decision {

    /**
     * Called when the progress for the response is finished.
     *
     * @param currentRequestsProgress The current progress of the request (response+errors)
     * @param dataSelectionResult     The result of the data selection
     * @param factory                 Factory giving access to the plugin services
     * @return ArrayList<DraribexRequest> new requests
     */
    public abstract ArrayList<DraribexRequest> startDecision(CurrentRequestsProgress currentRequestsProgress, DataSelectionResult dataSelectionResult, CoreFactory factory);

}
