package com.bralevo.core.storagemanager;

import com.bralevo.core.common.OID;
import com.bralevo.core.metadata.FetchPlanIF;

/**
 * Lets the storage layer skip fetching states. DummyApplicationContext always answers true, so
 * nothing is skipped.
 */
public interface ApplicationContext {

	/**
	 * Returns true if the state for the OID still has to be
	 * fetched for the specified fetchplan.
	 */
	public boolean isStateRequired(OID oid, FetchPlanIF fetchPlan);
}
