/*
 * Defines one request exchange with the server: it is set up by initialize, run by execute or by
 * send then receive, and read back through the getters afterwards. Extending Callable lets a
 * request be submitted to an executor as a task.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.info.DBActivityInfo;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Callable;

public interface IRequest extends Callable {

    void initialize(RPC rpc1, RPC rpc2, RPC substituteRPC, Runnable substituteRPCinitialize);

    void initialize(RPC rpc1, RPC rpc2, boolean serialize);

    String getRpcClassName();

    int getError();

    IOException getException();

    IRequestOwner getRequestOwner();

    /**
     * Returns zero on success or a server error code, which getError then also reports.
     */
    int execute() throws IOException;

    void send() throws IOException;

    int receive() throws IOException;

    ErrorStackEntry[] getErrorStack();

    void finish();
    
    long[] getFailedObjects();

    long[] getObjectsNotFoundLoids();

    long[] getResultObjects();

    Set getObjectsNotFound();

    NetObject getNetObject();

    NetObject[] getNetObjects();

    int isRecoveryPending();

    int[] getColumnDescriptions();

    int[] getRepFactors();

    Object[] getProjectionResults();

    int getNumOfColumns();

    int[] getTypeIds();
    
    int[] getProperties();
    
    int[] getResultId();

    DBActivityInfo getActivityInfo();

    IndexDescription[] getIndexes();

    long getLOID();

    int getSchemaVersion();
    
}
