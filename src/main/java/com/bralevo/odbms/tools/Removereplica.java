/*
 * Removes a replica database from the command line through
 * ServerAdministration.removeDBReplication. The last argument is the replica spec, and earlier
 * ones may be -f, -rmdir or -noremove, each only setting one boolean. The spec is split into host
 * and port for the connection, as in the other tools.
 */
package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.Database;
import com.bralevo.odbms.DatabaseFactoryImpl;
import com.bralevo.odbms.admin.ServerAdministration;
import com.bralevo.odbms.net.Constants;

public class Removereplica {

    private static int defaultPort = (System.getenv("BRALEVO_SERVICE_PORT") != null ? Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")) : Constants.DEFAULT_OSCSSD_PORT);

    private static void printHeader() {
        System.out.println("BRALEVO Utility removereplica for Java");
        System.out.println("Copyright by Bralevo Corp. 2011");
    }

    private static void printUsage() {
        System.out.println("Usage removereplica [options] <replicaDatabaseName>");
        System.out.println("options:");
        System.out.println("        [ -f | -rmdir ]");
        System.out.println("        -f              force removing database");
        System.out.println("        -rmdir          remove database directory");
    }

    public static void main(String[] args) {

        printHeader();

        // With a single argument there are no options, and all three flags stay false.
        if ( args.length < 1 ) {
            printUsage();
            System.exit(1);
        }

        String databaseURL = args[args.length - 1];
        boolean forceRemoveIfinUse = false;
        boolean removeDatabaseDirectory = false;
        boolean dontRemoveTargetDatabase = false;

        // Besides -f and -rmdir this accepts -noremove, which sets the flag passed last to
        // removeDBReplication. Any other argument before the spec exits with status 1.
        for ( int i = 0; i < (args.length - 1); i++ ) {
            if ( args[i].equals("-f") ) {
                forceRemoveIfinUse = true;
            } else if ( args[i].equals("-rmdir") ) {
                removeDatabaseDirectory = true;
            } else if ( args[i].equals("-noremove") ) {
            	dontRemoveTargetDatabase = true;
            } else {
                System.out.println("Invalid Parameter " + args[i]);
                System.exit(1);
            }
        }

        String databaseName = null;
        String hostName = null;
        int port = defaultPort;

        // For "rep1@srv1:5019" the connection goes to srv1 on port 5019. Without "@" the host
        // stays null and defaultPort is used.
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

        // Receives the unsplit argument, host and port included. The force flag comes before the
        // directory flag here.
        admin.removeDBReplication(databaseURL, forceRemoveIfinUse, removeDatabaseDirectory, dontRemoveTargetDatabase);
    }
}
