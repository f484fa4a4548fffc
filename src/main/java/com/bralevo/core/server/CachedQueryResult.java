/*
 * Holds a cached query's result list and its indirect OIDs. A null list counts as size zero.
 */
package com.bralevo.core.server;

import com.bralevo.core.common.OIDArray;

import java.util.ArrayList;

public class CachedQueryResult {

	public ArrayList results;
	public OIDArray indirectOIDs;

	public int getResultSize() {
		if (results == null)
			return 0;

		return results.size();
	}

}
