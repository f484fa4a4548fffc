/*
 * Removes a database from the command line through ServerAdministration.removeDB. The last
 * argument is the database spec, split into name, host and port as in the other tools. Earlier
 * arguments may only be -f and -rmdir, which set the force flag and the directory flag passed to
 * removeDB.
 */
package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.Database;
import com.bralevo.odbms.DatabaseFactoryImpl;
import com.bralevo.odbms.admin.ServerAdministration;
import com.bralevo.odbms.net.Constants;

public class Removedb {

    private static int defaultPort = (System.getenv("BRALEVO_SERVICE_PORT") != null ? Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")) : Constants.DEFAULT_OSCSSD_PORT);

    private static void printHeader() {
        System.out.println("BRALEVO Utility removedb for Java");
        System.out.println("Copyright by Bralevo Corp. 2011");
    }

    private static void printUsage() {
        System.out.println("Usage removedb [options] <databaseName>");
        System.out.println("options:");
        System.out.println("        [ -f | -rmdir ]");
        System.out.println("        -f              force removing database");
        System.out.println("        -rmdir          remove database directory");
    }

    public static void main(String[] args) {

        printHeader();

        if ( args.length < 1 ) {
            printUsage();
            System.exit(1);
        }

        String databaseURL = args[args.length - 1];
        boolean forceRemoveIfinUse = false;
        boolean removeDatabaseDirectory = false;

        // The flags may come in any order, and repeats are harmless because each one only sets its
        // boolean to true. Anything else exits with status 1 before a connection is made.
        for ( int i = 0; i < (args.length - 1); i++ ) {
            if ( args[i].equals("-f") ) {
                forceRemoveIfinUse = true;
            } else if ( args[i].equals("-rmdir") ) {
                removeDatabaseDirectory = true;
            } else {
                System.out.println("Invalid Parameter " + args[i]);
                System.exit(1);
            }
        }

        String databaseName = null;
        String hostName = null;
        int port = defaultPort;

        // With no "@" the whole argument is the name and the host stays null. A port after ":"
        // overrides defaultPort and must parse as an int, or NumberFormatException ends the run.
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
            port = Integer.parseInt(hostNameAndPort[1]);
        }

        Database db = new DatabaseFactoryImpl().newDatabaseInstance("", hostName, port);
        ConnectionInfo info = new ConnectionInfo(db, System.getProperty("user.name"), "");
        ServerAdministration admin = new ServerAdministration(info);

        // The directory flag comes before the force flag in this call.
        admin.removeDB(databaseName, removeDatabaseDirectory, forceRemoveIfinUse);
    }
}
