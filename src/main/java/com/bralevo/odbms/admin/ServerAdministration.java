/*
 * Offers each server-side administration command as a method that wraps an operation object in an
 * RPC_UTILITY and runs it through the inherited send, so failures reach the caller as
 * DatastoreException. Overloads without host and port go to the server named in the connection
 * info and log in with its user and password. Overloads with host and port never read the
 * connection info: they go to the given server and log in with the given owner credentials.
 * checkDBExists works differently: it opens a plain connection instead of a utility RPC, and it
 * only prints I/O errors instead of throwing them.
 */
package com.bralevo.odbms.admin;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.DatastoreErrorCodes;
import com.bralevo.odbms.DatastoreMode;
import com.bralevo.odbms.DatastoreType;
import com.bralevo.odbms.DatastoreUserPrivileg;
import com.bralevo.odbms.DatastoreUserRole;
import com.bralevo.odbms.admin.operation.AddDBDataVolume;
import com.bralevo.odbms.admin.operation.AddDBUser;
import com.bralevo.odbms.admin.operation.ChangeDBMode;
import com.bralevo.odbms.admin.operation.ChangeDBUserPassword;
import com.bralevo.odbms.admin.operation.CompareDB;
import com.bralevo.odbms.admin.operation.CopyDB;
import com.bralevo.odbms.admin.operation.CreateDB;
import com.bralevo.odbms.admin.operation.CreateDBReplication;
import com.bralevo.odbms.admin.operation.DisableDBPublicAccess;
import com.bralevo.odbms.admin.operation.DisableDBReplication;
import com.bralevo.odbms.admin.operation.DisableDBReplicationPolling;
import com.bralevo.odbms.admin.operation.DisableDBReplicationSynchronization;
import com.bralevo.odbms.admin.operation.EnableDBPublicAccess;
import com.bralevo.odbms.admin.operation.EnableDBReplication;
import com.bralevo.odbms.admin.operation.EnableDBReplicationPolling;
import com.bralevo.odbms.admin.operation.MakeDB;
import com.bralevo.odbms.admin.operation.RemoveDB;
import com.bralevo.odbms.admin.operation.RemoveDBReplication;
import com.bralevo.odbms.admin.operation.RemoveDBUser;
import com.bralevo.odbms.admin.operation.ReorgDB;
import com.bralevo.odbms.admin.operation.StartDB;
import com.bralevo.odbms.admin.operation.StopDB;
import com.bralevo.odbms.net.RPC_CONNECT;
import com.bralevo.odbms.net.RPC_DISCON;
import com.bralevo.odbms.net.RPC_UTILITY;

import java.io.IOException;
import java.util.Set;

public class ServerAdministration extends Administration {

    public ServerAdministration(ConnectionInfo connectionInfo) {
        super(connectionInfo);
    }

    /**
     * Hands the connection's own user name and password to MakeDB; these are the same values the
     * RPC logs in with.
     */
    public void makeDB(String database) {
        RPC_UTILITY rpc = getUtilityRPC(new MakeDB(connectInfo.getUserName(true), connectInfo
                .getPassword(true)), database);
        send(rpc);
    }

    /**
     * The owner credentials go only into the MakeDB operation, while the RPC itself still logs in
     * with the connection info's user and goes to the connection info's host.
     */
    public void makeDB(String database, DatastoreType type, String ownername,
                       String ownerpassword) {
        RPC_UTILITY rpc = getUtilityRPC(new MakeDB(type, ownername, ownerpassword), database);
        send(rpc);
    }

    /**
     * The owner name and password serve both as operation arguments and as the RPC login, and the
     * host and port are used as given with no localhost fallback.
     */
    public void makeDB(String databasename, DatastoreType type, String host, int port,
                       String ownername, String ownerpassword) {
        RPC_UTILITY rpc = getUtilityRPC(new MakeDB(type, ownername, ownerpassword), databasename,
                host, port, ownername, ownerpassword);
        send(rpc);
    }

    /**
     * The init flags are not passed here, so CreateDB's constructor decides them; the two flags
     * can only be set through the overloads below.
     */
    public void createDB(String database) {
        RPC_UTILITY rpc = getUtilityRPC(new CreateDB(connectInfo.getUserName(true), connectInfo
                .getPassword(true)), database);
        send(rpc);

    }

    public void createDB(String database, boolean initDatabase, boolean initLogVolumes) {
        RPC_UTILITY rpc = getUtilityRPC(new CreateDB(initDatabase, initLogVolumes, connectInfo
                .getUserName(true), connectInfo.getPassword(true)), database);
        send(rpc);
    }

    /**
     * As with the addressed makeDB overload, the owner credentials are also the RPC login, and the
     * connection info is not read at all.
     */
    public void createDB(String database, String host, int port, boolean initDatabase,
                         boolean initLogVolumes, String ownername, String ownerpassword) {
        RPC_UTILITY rpc = getUtilityRPC(new CreateDB(initDatabase, initLogVolumes, ownername,
                ownerpassword), database, host, port, ownername, ownerpassword);
        send(rpc);
    }

    public void removeDB(String database) {
        RPC_UTILITY rpc = getUtilityRPC(new RemoveDB(connectInfo.getUserName(true), connectInfo
                .getPassword(true)), database);
        send(rpc);
    }

    /**
     * The two flags arrive in the order removeDatabaseDirectory, forceRemoveIfinUse and are
     * forwarded in that same order to RemoveDB.
     */
    public void removeDB(String database, boolean removeDatabaseDirectory,
                         boolean forceRemoveIfinUse) {
        RPC_UTILITY rpc = getUtilityRPC(new RemoveDB(removeDatabaseDirectory, forceRemoveIfinUse,
                connectInfo.getUserName(true), connectInfo.getPassword(true)), database);
        send(rpc);
    }

    /**
     * Addressed variant: the given host, port and owner credentials replace everything the
     * connection info would supply.
     */
    public void removeDB(String database, String host, int port, boolean removeDatabaseDirectory,
                         boolean forceRemoveIfinUse, String ownername, String ownerpassword) {
        RPC_UTILITY rpc = getUtilityRPC(new RemoveDB(removeDatabaseDirectory, forceRemoveIfinUse,
                ownername, ownerpassword), database, host, port, ownername, ownerpassword);
        send(rpc);
    }

    public void changeDBMode(String database, DatastoreMode mode) {
        RPC_UTILITY rpc = getUtilityRPC(new ChangeDBMode(mode, connectInfo.getUserName(true),
                connectInfo.getPassword(true)), database);
        send(rpc);
    }

    /**
     * The new user's name, password, role and privilege are only operation arguments; the request
     * itself is authorised with the connection's credentials.
     */
    public void addDBUser(String database, String userName, String userPassword,
                          DatastoreUserRole role, DatastoreUserPrivileg privileg) {
        RPC_UTILITY rpc = getUtilityRPC(new AddDBUser(userName, userPassword, role, privileg,
                connectInfo.getUserName(true), connectInfo.getPassword(true)), database);
        send(rpc);
    }

    public void removeDBUser(String database, String userName) {
        RPC_UTILITY rpc = getUtilityRPC(new RemoveDBUser(userName, connectInfo.getUserName(true),
                connectInfo.getPassword(true)), database);
        send(rpc);
    }

    /**
     * Both the old and the new password travel inside the operation. Any rejection by the server
     * comes back as a nonzero error code, and send throws it.
     */
    public void changeDBUserPassword(String database, String userName, String oldPassword,
                                     String newPassword) {
        RPC_UTILITY rpc = getUtilityRPC(new ChangeDBUserPassword(userName, oldPassword,
                newPassword, connectInfo.getUserName(true), connectInfo.getPassword(true)), database);
        send(rpc);
    }

    public void enableDBPublicAccess(String database, DatastoreUserPrivileg privileg) {
        RPC_UTILITY rpc = getUtilityRPC(new EnableDBPublicAccess(privileg, connectInfo
                .getUserName(true), connectInfo.getPassword(true)), database);
        send(rpc);
    }

    /**
     * No privilege is passed, so EnableDBPublicAccess's constructor without one decides what is
     * granted.
     */
    public void enableDBPublicAccess(String database) {
        RPC_UTILITY rpc = getUtilityRPC(new EnableDBPublicAccess(connectInfo.getUserName(true),
                connectInfo.getPassword(true)), database);
        send(rpc);
    }

    public void disableDBPublicAccess(String database) {
        RPC_UTILITY rpc = getUtilityRPC(new DisableDBPublicAccess(connectInfo.getUserName(true),
                connectInfo.getPassword(true)), database);
        send(rpc);
    }

    /**
     * The volume size and extent size are boxed types, so callers can pass null; they reach
     * AddDBDataVolume unchanged.
     */
    public void addDBDataVolume(String database, String volumeName, String volumePath,
                                Long volumeSize, Integer extentSize, boolean initVolume) {
        RPC_UTILITY rpc = getUtilityRPC(new AddDBDataVolume(volumeName, volumePath, volumeSize,
                extentSize, initVolume, connectInfo.getUserName(true), connectInfo
                .getPassword(true)), database);
        send(rpc);
    }

    /**
     * The RPC names toDatabase as its database, while fromDatabase travels inside the CopyDB
     * operation. The thread count and batch size are boxed and are forwarded as given, null
     * included.
     */
    public void copyDB(String fromDatabase, String toDatabase, boolean initDatabase,
                       boolean optimizeCopy, boolean noLocking, Integer threads, Integer batchsize,
                       boolean dontCreateTargetDatabase) {
        RPC_UTILITY rpc = getUtilityRPC(new CopyDB(fromDatabase, initDatabase, optimizeCopy,
                noLocking, threads, batchsize, dontCreateTargetDatabase, connectInfo
                .getUserName(true), connectInfo.getPassword(true)), toDatabase);
        send(rpc);
    }

    public void reorgDB(String database) {
        RPC_UTILITY rpc = getUtilityRPC(new ReorgDB(connectInfo.getUserName(true), connectInfo
                .getPassword(true)), database);
        send(rpc);
    }

    public void startDB(String database) {
        RPC_UTILITY rpc = getUtilityRPC(new StartDB(connectInfo.getUserName(true), connectInfo
                .getPassword(true)), database);
        send(rpc);
    }

    public void stopDB(String database) {
        RPC_UTILITY rpc = getUtilityRPC(new StopDB(connectInfo.getUserName(true), connectInfo
                .getPassword(true)), database);
        send(rpc);
    }

    /**
     * The three wait and force flags go to StopDB in the same order as they are declared here.
     */
    public void stopDB(String database, boolean forceKillActiveTransactions,
                       boolean waitForUpdateRPC, boolean waitForAllTransactions) {
        RPC_UTILITY rpc = getUtilityRPC(new StopDB(forceKillActiveTransactions, waitForUpdateRPC,
                waitForAllTransactions, connectInfo.getUserName(true), connectInfo
                .getPassword(true)), database);
        send(rpc);
    }

    /**
     * Addressed like copyDB: the RPC names toDatabase and the source travels inside the operation.
     * dontCopyToTargetDatabase is the one extra flag compared with copyDB.
     */
    public void createDBReplication(String fromDatabase, String toDatabase, boolean initDatabase,
                                    boolean optimizeCopy, boolean noLocking, Integer threads,
                                    Integer batchsize, boolean dontCreateTargetDatabase,
                                    boolean dontCopyToTargetDatabase) {
        RPC_UTILITY rpc = getUtilityRPC(new CreateDBReplication(fromDatabase, initDatabase,
                optimizeCopy, noLocking, threads, batchsize, dontCreateTargetDatabase,
                dontCopyToTargetDatabase, connectInfo.getUserName(true), connectInfo
                .getPassword(true)), toDatabase);
        send(rpc);
    }

    /**
     * RemoveDBReplication takes forceRemoveIfinUse before removeDatabaseDirectory, matching this
     * signature but the reverse of removeDB's order, so keep the two orders apart when editing
     * either method.
     */
    public void removeDBReplication(String toDatabase, boolean forceRemoveIfinUse,
                                    boolean removeDatabaseDirectory, boolean dontRemoveTargetDatabase) {
        RPC_UTILITY rpc = getUtilityRPC(new RemoveDBReplication(forceRemoveIfinUse,
                removeDatabaseDirectory, dontRemoveTargetDatabase, connectInfo.getUserName(true),
                connectInfo.getPassword(true)), toDatabase);
        send(rpc);
    }

    public void disableDBReplication(String database, boolean forceDisable) {
        RPC_UTILITY rpc = getUtilityRPC(new DisableDBReplication(forceDisable, connectInfo
                .getUserName(true), connectInfo.getPassword(true)), database);
        send(rpc);
    }

    public void enableDBReplication(String database) {
        RPC_UTILITY rpc = getUtilityRPC(new EnableDBReplication(connectInfo.getUserName(true),
                connectInfo.getPassword(true)), database);
        send(rpc);
    }

    public void enableDBReplicationPolling(String database) {
        RPC_UTILITY rpc = getUtilityRPC(new EnableDBReplicationPolling(connectInfo.getUserName(
                true), connectInfo.getPassword(true)), database);
        send(rpc);
    }

    public void disableDBReplicationPolling(String database) {
        RPC_UTILITY rpc = getUtilityRPC(new DisableDBReplicationPolling(connectInfo.getUserName(
                true), connectInfo.getPassword(true)), database);
        send(rpc);
    }

    public void disableDBReplicationSnyhchronization(String database) {
        RPC_UTILITY rpc = getUtilityRPC(new DisableDBReplicationSynchronization(connectInfo
                .getUserName(true), connectInfo.getPassword(true)), database);
        send(rpc);
    }

    /**
     * The raw classes Set is passed unchanged into CompareDB, and as with copyDB the RPC is
     * addressed to toDatabase.
     */
    public void compareDB(String fromDatabase, String toDatabase, boolean compareObjectValues,
                          boolean fullCompare, boolean advancedClassCompare, Set classes) {
        RPC_UTILITY rpc = getUtilityRPC(new CompareDB(fromDatabase, compareObjectValues,
                fullCompare, advancedClassCompare, classes, connectInfo.getUserName(true),
                connectInfo.getPassword(true)), toDatabase);
        send(rpc);
    }

    /**
     * Connects with an empty user name, null credentials and zeroed remaining arguments, then
     * counts the database as existing whenever the returned code is anything but UT_DB_NOT_FOUND.
     * This means other error codes also yield true. An IOException is printed and leaves the
     * result false.
     */
    public boolean checkDBExists(String database, String host, int port) {
        RPC_CONNECT connect = new RPC_CONNECT(database, host, port, "", null, null, 0, 0,
                (short) 0, 0);
        boolean exists = false;
        try {
            int error = connect.execute();
            // Worked cases: a return of 0 gives true, UT_DB_NOT_FOUND gives false, and any other
            // code also gives true.
            if (error != DatastoreErrorCodes.UT_DB_NOT_FOUND) {
                exists = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A disconnect is sent only in the true case, on the connect RPC's socket channel. If that
        // disconnect fails, the error is printed and the result is unchanged.
        if (exists) {
            RPC_DISCON disconnect = new RPC_DISCON(connect.getSocketChannel());
            try {
                disconnect.send();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return exists;
    }
}
