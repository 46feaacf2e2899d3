package com.draribex.plugin.core.decision.decisionimpl;

import com.draribex.plugin.core.decision.Decision;
import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.utils.CoreFactory;

import java.util.ArrayList;

import java9.util.concurrent.CompletableFuture;

/**
 * Basic starter decision lifecycle
 */
public abstract class StartDecision extends Decision {

	/**
	 * This method is call when a request come
	 * @param request received from hls or dash
	 * @param factory has instance of service
	 * @return resolve with decisionDto list
	 */
	public abstract CompletableFuture<ArrayList<DraribexRequest>> startDecision(InputRequest request, CoreFactory factory);

}
