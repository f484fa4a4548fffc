package com.bralevo.core.server;

import com.bralevo.core.common.OID;
import com.bralevo.core.common.State;

/**
 * Interface for a StateCollection with some additional states attached to it. 
 */
public interface StateContainer extends StateReceiver {

	/**
	 * Is called when oid was visited. It may add this oid to set of visited OIDs
	 */
	void visited (OID oid);
	
	/**
	 * Returns true if the container contains OID-state with given OID
	 */
	boolean containsKey(Object key);
	
	/**
	 * Takes an OID, while containsKey and get accept any Object key.
	 */
	State add(OID oid, State state);

	/**
	 * Looks up by the same Object key type as containsKey.
	 */
	State get(Object key);
	
}
