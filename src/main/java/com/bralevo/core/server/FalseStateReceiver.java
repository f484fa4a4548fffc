package com.bralevo.core.server;

import com.bralevo.core.common.OID;
import com.bralevo.core.common.State;
import com.bralevo.core.metadata.FetchPlanIF;

/**
 * StateReceiver implementation that always returns false on 
 * isStateRequired() and ignores all calls to addState(...).
 */
public class FalseStateReceiver implements StateReceiver {
		
	/**
	 * Answering false means callers that check this first never hand over a state, so addState can
	 * drop everything.
	 */
	public boolean isStateRequired(OID oid, FetchPlanIF fPlan) {
		return false;
	}
	
	public void addState(OID oid, State state) {
	}

}
