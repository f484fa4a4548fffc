/*
 * isStateRequired asks whether an OID's state is wanted for a fetch plan, and addState delivers a
 * state.
 */
package com.bralevo.core.server;

import com.bralevo.core.common.OID;
import com.bralevo.core.common.State;
import com.bralevo.core.metadata.FetchPlanIF;

public interface StateReceiver {

	boolean isStateRequired(OID oid, FetchPlanIF fetchPlan);
	
	void addState(OID oid, State state);
	
}
