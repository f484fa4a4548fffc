/*
 * Ant operation that creates a datastore database from a connection URL assembled from its fields,
 * and records whether the database was already there. The create helper returns the failure
 * instead of throwing it, so execute can inspect the error code first. In check-only mode the
 * failure is swallowed and callers read alreadyExisted afterwards.
 */
package com.bralevo.core.vds.tools.ant;

import com.bralevo.admin.ServerAdministration;
import com.bralevo.core.storagemanager.AdministrationFactory;
import com.bralevo.odbms.DatastoreErrorCodes;
import com.bralevo.odbms.DatastoreException;

public class CreateDatabase extends VODOperation {
    String dbName;
    String server;
    String user;
    String pass;
    String params;
    int port;
    boolean checkOnly;

    public void execute() {
        // Example: dbName "db", server "host", port 5019, user "u", pass "p" gives
        // "bralevo:db@host:5019#u:p".
        String url = "bralevo:" + dbName + "@" + server;

        // A port of 0 leaves the port segment out of the URL.
        if (port != 0)
            url += ":" + port;

        // The credentials are appended only when a user is set; a null password is concatenated as
        // the text "null".
        if (user != null)
            url += "#" + user + ":" + pass;

        DatastoreException failure = create(url);

        if (failure != null) {
            // dbExisted is true only for error code UT_ER_DBDIR_EXISTS. Any other failure, or
            // success, leaves it false.
            dbExisted = failure.getDatastoreErrorCode() == DatastoreErrorCodes.UT_ER_DBDIR_EXISTS;
            // With checkOnly, any failure, not only an existing directory, is suppressed and only
            // reflected in dbExisted.
            if (!checkOnly)
                throw failure;
        } else dbExisted = false;
    }

    /**
     * Returns the datastore failure or null, so execute can decide whether to rethrow based on
     * checkOnly.
     */
    private DatastoreException create(String url) {
        ServerAdministration adm = AdministrationFactory.createServerAdministration(url);
        try {
            adm.createDatabase(url);

        } catch (DatastoreException e) {
            return e;

        } finally {
            // Runs on success and on failure, so the administration object is destroyed before any
            // failure is handed back.
            adm.destroy();
        }

        return null;
    }

    void setDatabaseName(String x) {
        dbName = x;
    }

    void setCheckOnly(boolean co) {
        this.checkOnly = co;
    }

    void setUser(String _user) {
        user = _user;
    }

    void setPassword(String _pass) {
        pass = _pass;
    }

    void setServername(String _server) {
        server = _server;
    }

    void setParameters(String _params) {
        params = _params;
    }

    /**
     * Only false is accepted; true always raises an exception.
     */
    void setIntegratedSecurity(boolean integratedSecurity) {
        if (integratedSecurity == true) {
            throw new IllegalArgumentException("Integrated Security is not supported yet.");
        }
    }

    boolean alreadyExisted() {
        return dbExisted;
    }

}
