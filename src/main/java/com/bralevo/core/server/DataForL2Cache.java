/*
 * Holds a batch of OIDs and states, chained to further batches through next.
 */
package com.bralevo.core.server;

import com.bralevo.core.common.OID;
import com.bralevo.core.common.State;

public class DataForL2Cache {
	
	public OID[] oids;
	public State[] states;
	
	public DataForL2Cache next;

}
