package com.bralevo.core.storagemanager;

import com.bralevo.core.common.OID;
import com.bralevo.core.metadata.FetchPlanIF;

/**
 * A shared stateless context that answers true for every OID and fetch plan, so each state is
 * treated as still needed.
 */
public class DummyApplicationContext implements ApplicationContext {

	public static final DummyApplicationContext INSTANCE = new DummyApplicationContext();
	
	
	public boolean isStateRequired(OID oid, FetchPlanIF fPlan) {
		return true;
	}

}
