package com.bralevo.odbms;

import com.bralevo.admin.DatabaseType;
import com.bralevo.admin.ServerAdministration;
import stubs.dbserver.Server;

/** Test helper: the database server stand-in, started in-process on a free port. */
public final class StandIn {

    public static final String USER = System.getProperty("user.name");

    private StandIn() {
    }

    public static Server start() throws Exception {
        // Port 0 lets the system pick a free port; callers read the chosen one back with
        // getPort().
        return Server.start(0);
    }

    /** Makes and creates a group database owned by the current user. */
    public static void create(Server server, String name) throws Exception {
        ServerAdministration.createDatabase(name, "localhost", server.getPort(), DatabaseType.GROUP,
                false, false, USER, "");
    }

    public static ConnectionInfo info(Server server, String name, String user, String password) {
        Database db = new DatabaseFactoryImpl().newDatabaseInstance(name, "localhost", server.getPort());
        return new ConnectionInfo(db, user, password);
    }

    /** The datastore error code of a failure, or -1. */
    public static int code(Throwable t) {
        // Walks the whole cause chain, so a DatastoreException wrapped in other exceptions still
        // yields its code; the outermost one wins.
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof DatastoreException) {
                return ((DatastoreException) c).getDatastoreErrorCode();
            }
        }
        return -1;
    }
}
