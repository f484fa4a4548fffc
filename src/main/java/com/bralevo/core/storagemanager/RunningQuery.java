package com.bralevo.core.storagemanager;

import com.bralevo.core.jdo.QueryDetails;

/**
* This represents a running query.
*/
public interface RunningQuery {

    /**
     * Returns QueryDetails, whereas CompiledQuery.getQueryDetails returns ImmutableQueryDetails.
     */
    public QueryDetails getQueryDetails();

}
