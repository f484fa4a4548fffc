/*
 * Keeps one shared connection info and turns utility operations into RPC_UTILITY requests, runs
 * them and converts both I/O failures and nonzero server error codes into DatastoreException.
 * Subclasses build a request with one of the getUtilityRPC overloads and then pass it to send;
 * receive wraps rpc.receive with the same I/O handling.
 */
package com.bralevo.odbms.admin;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.admin.operation.UtilityOperation;
import com.bralevo.odbms.net.RPC_UTILITY;

import java.io.IOException;

public abstract class Administration {

    /**
     * Package-visible so subclasses read it directly; the default-target getUtilityRPC overload
     * reads host, port, user and password from it on each call, so later calls see its current
     * values.
     */
    ConnectionInfo connectInfo;

    public Administration(ConnectionInfo connectionInfo) {
        this.connectInfo = connectionInfo;
    }

    /**
     * Any error code other than 0 counts as failure, so callers return normally only when the
     * server reported 0; an IOException is wrapped together with the RPC's database name.
     */
    protected void send(RPC_UTILITY rpc) {
        try {
            rpc.execute();
            if (rpc.getError() != 0) {
                handleException(rpc);
            }
        } catch (IOException e) {
            throw new DatastoreException(e, rpc.get_database());
        }
    }

    protected int receive(RPC_UTILITY rpc) {
        try {
            return rpc.receive();
        } catch (IOException e) {
            throw new DatastoreException(e, rpc.get_database());
        }
    }

    /**
     * Always throws, carrying the error code, the RPC class name, the database and the server
     * error stack; it is public, so other callers can raise the same exception for an RPC they ran
     * themselves.
     */
    public void handleException(RPC_UTILITY rpc) {
        DatastoreException e = new DatastoreException(rpc.getError(), rpc.getClass()
                .getName(), rpc.get_database(), null, rpc.getErrorStack());
        throw e;
    }

    /**
     * Host, port and credentials come from the shared connection info, so the command targets
     * whichever server that info points at; a database without a host is on localhost.
     */
    protected RPC_UTILITY getUtilityRPC(UtilityOperation utilityOperation, String database) {
        final String host = connectInfo.getDatabase(true).getHost();
        return new RPC_UTILITY(database, host == null ? "localhost" : host,
                connectInfo.getDatabase(true).getPort(),
                connectInfo.getUserName(true), connectInfo.getPassword(true),
                utilityOperation.getCommand());
    }

    /**
     * Unlike the overload above, the host is used as given with no localhost fallback, and the
     * given owner credentials replace the connection info's.
     */
    protected RPC_UTILITY getUtilityRPC(UtilityOperation utilityOperation, String databasename,
                                        String host, int port, String ownername, String ownerpassword) {
        return new RPC_UTILITY(databasename, host, port, ownername, ownerpassword,
                utilityOperation.getCommand());
    }
}
