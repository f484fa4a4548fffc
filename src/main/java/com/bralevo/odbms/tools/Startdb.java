/*
 * Starts a database through ServerAdministration.startDB, taking the database from a single
 * command-line argument. The argument is split into name, host and port as in the other tools. A
 * connection for the current OS user with an empty password is built first.
 */
package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.Database;
import com.bralevo.odbms.DatabaseFactoryImpl;
import com.bralevo.odbms.admin.ServerAdministration;
import com.bralevo.odbms.net.Constants;

public class Startdb {

    private static int defaultPort = (System.getenv("BRALEVO_SERVICE_PORT") != null ? Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")) : Constants.DEFAULT_OSCSSD_PORT);

    private static void printHeader() {
        System.out.println("BRALEVO Utility startdb for Java");
        System.out.println("Copyright by Bralevo Corp. 2011");
    }

    private static void printUsage() {
        System.out.println("Usage startdb [options] <databaseName>");
    }

    public static void main(String[] args) {

        printHeader();

        // Exactly one argument is required, so any option before the name, or no argument at all,
        // shows usage and exits with status 1.
        if ( args.length != 1 ) {
            printUsage();
            System.exit(1);
        }

        String databaseURL = args[args.length - 1];
        String databaseName = null;
        String hostName = null;
        int port = defaultPort;

        if ( !databaseURL.contains("@") ) {
            databaseName = databaseURL;
        } else if ( !databaseURL.contains(":") ) {
            String[] databaseNameAndHost = databaseURL.split("@");
            databaseName = databaseNameAndHost[0];
            hostName = databaseNameAndHost[1];
        } else {
            String[] databaseNameAndHostAndPort = databaseURL.split("@");
            databaseName = databaseNameAndHostAndPort[0];
            String[] hostNameAndPort = databaseNameAndHostAndPort[1].split(":");
            hostName = hostNameAndPort[0];
            // A non-numeric port throws NumberFormatException here, so startDB is never reached.
            port = Integer.parseInt(hostNameAndPort[1]);
        }

        Database db = new DatabaseFactoryImpl().newDatabaseInstance("", hostName, port);
        ConnectionInfo info = new ConnectionInfo(db, System.getProperty("user.name"), "");
        ServerAdministration admin = new ServerAdministration(info);

        // Only the name goes to startDB, because host and port were already given to the Database
        // handle.
        admin.startDB(databaseName);
    }
}
