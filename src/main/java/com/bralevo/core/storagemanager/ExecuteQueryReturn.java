/*
 * Query result wrapper that exposes both the compiled query and the running query of an execution.
 */
package com.bralevo.core.storagemanager;

import com.bralevo.core.server.CompiledQuery;
import com.bralevo.core.server.QueryResultWrapper;

/**
 * Return from a StorageManager.executeQuery(...).
 */
public interface ExecuteQueryReturn extends QueryResultWrapper {

    public CompiledQuery getCompiledQuery();
    
    public RunningQuery getRunningQuery();

}
