/*
 * Picks and runs a decision strategy for each phase of a request: before download, during progress
 * and after the end. Each phase chooses between a Draribex strategy and a passthrough one by
 * request type. startDecision waits on the strategy's future and wraps interruption or execution
 * failure in an unchecked RuntimeException. The other two phases call their strategy directly. The
 * enums name the request types and phases, and their all() methods return fresh arrays in
 * declaration order.
 */
package com.draribex.plugin.core.decision;

import com.draribex.plugin.core.Download.DataSelectionResult;
import com.draribex.plugin.core.decision.decisionimpl.PassthroughDecision;
import com.draribex.plugin.core.decision.decisionimpl.DraribexDecision;
import com.draribex.plugin.core.decision.decisionimpl.StartDecision;
import com.draribex.plugin.core.decision.enddecisionimpl.PassthroughEndDecision;
import com.draribex.plugin.core.decision.enddecisionimpl.DraribexEndDecision;
import com.draribex.plugin.core.decision.progressdecisionimpl.PassthroughProgressDecision;
import com.draribex.plugin.core.decision.progressdecisionimpl.DraribexProgressDecision;
import com.draribex.plugin.core.models.CurrentRequestsProgress;
import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.utils.C;
import com.draribex.plugin.utils.CoreFactory;
import com.draribex.plugin.utils.MyLogger;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class DecisionManager {

    public enum DecisionType{
        SEGMENT,
        MANIFEST,
        DATA,
        INIT;

        /**
         * Builds a new array on each call, so a caller can change it without affecting anyone
         * else.
         */
        public static DecisionType[] all() {
            return new DecisionType[]{SEGMENT, MANIFEST, DATA, INIT};
        }
    }

    public enum DecisionCategory {
        BEFORE,
        PROGRESS,
        AFTER;

        public static DecisionCategory[] all() {
                return new DecisionCategory[]{BEFORE, PROGRESS, AFTER};
        }
    }

    /**
     * Passed to strategies by startDecision and startProgressDecision; startEndDecision uses its
     * own factory argument instead.
     */
    public CoreFactory factory;

    public DecisionManager(CoreFactory factory) {
        this.factory = factory;
    }

    /**
     * Only SEGMENT uses DraribexDecision; every other type passes through. Blocks until the
     * decision future completes.
     */
    public ArrayList<DraribexRequest> startDecision(DecisionType type, InputRequest inputRequest){
        MyLogger.debug(C.DECISION,"Beginning Start Decision for " + type);

        StartDecision decision = null;
        ArrayList<DraribexRequest> requests = null;

        if (type == DecisionType.MANIFEST) {
            decision = new PassthroughDecision();
        } else if (type == DecisionType.SEGMENT) {
            decision = new DraribexDecision();
        } else if (type == DecisionType.INIT) {
            decision = new PassthroughDecision();
        } else if (type == DecisionType.DATA) {
            decision = new PassthroughDecision();
        } else {
            decision = new PassthroughDecision();
        }

        try {
            // get() blocks the calling thread until the strategy finishes.
            requests = decision.startDecision(inputRequest, this.factory).get(); // Get result from the future
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }

        MyLogger.debug(C.DECISION,"Ending Start Decision for " + type );
        // At log level 4 the whole request list is also printed through the trace helper.
        if(MyLogger.logLevel == 4){
            MyLogger.printArrayListTrace(C.DECISION,requests);
        }

        return requests;
    }

    /**
     * Uses the factory argument rather than the stored field and returns nothing to the caller.
     */
    public void startEndDecision(DecisionType type, CurrentRequestsProgress progress,DataSelectionResult result, CoreFactory factory){
        MyLogger.debug(C.DECISION,"Beginning End Decision for " + type );

        // Only segments use the Draribex decision, every other type passes through
        if (type == DecisionType.SEGMENT) {
            new DraribexEndDecision().startDecision(progress,result,factory);
        } else {
            new PassthroughEndDecision().startDecision(progress,result,factory);
        }
        MyLogger.debug(C.DECISION,"Ending End Decision for " + type);
    }

    /**
     * Returns the strategy's request list for the given request ID, logging it when non-empty;
     * size() is called on it, so a strategy must not return null.
     */
    public ArrayList<DraribexRequest> startProgressDecision(DecisionType type, CurrentRequestsProgress progress,int requestId){
        ArrayList<DraribexRequest> output;

        // Only segments use the Draribex decision, every other type passes through
        if (type == DecisionType.SEGMENT) {
            output = new DraribexProgressDecision().startDecision(progress,requestId,factory);
        } else {
            output = new PassthroughProgressDecision().startDecision(progress,requestId,factory);
        }
        if(output.size() > 0){
            MyLogger.debug(C.DECISION,"Progress decision trigger change for " + type);
            MyLogger.printArrayListTrace(C.DECISION,output);
        }
        return output;
    }


}
