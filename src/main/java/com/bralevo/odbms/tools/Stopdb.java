/*
 * Stops a database from the command line through ServerAdministration.stopDB. The last argument is
 * the database spec, split into name, host and port as in the other tools. Earlier arguments may
 * be -f, -s and -st, which set three independent flags passed together to stopDB.
 */
package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.Database;
import com.bralevo.odbms.DatabaseFactoryImpl;
import com.bralevo.odbms.admin.ServerAdministration;
import com.bralevo.odbms.net.Constants;

public class Stopdb {

    private static int defaultPort = (System.getenv("BRALEVO_SERVICE_PORT") != null ? Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")) : Constants.DEFAULT_OSCSSD_PORT);

    private static void printHeader() {
        System.out.println("BRALEVO Utility stopdb for Java");
        System.out.println("Copyright by Bralevo Corp. 2011");
    }

    private static void printUsage() {
        System.out.println("Usage stopdb [options] <databaseName>");
        System.out.println("options:");
        System.out.println("        [ -f | -s | -st ]");
        System.out.println("        -f              force killing all active transcations");
        System.out.println("        -s              wait for update RPC's to be done");
        System.out.println("        -st             wait for all active transactions to be done");
    }

    public static void main(String[] args) {

        printHeader();

        // Only an empty list shows usage, and the header is printed even then.
        if ( args.length < 1 ) {
            printUsage();
            System.exit(1);
        }

        // The spec is always the last argument, so options must come before it.
        String databaseURL = args[args.length - 1];
        boolean forceKillActiveTransactions = false;
        boolean waitForUpdateRPC = false;
        boolean waitForAllTransactions = false;

        // The flags are not checked against each other here, so "-f -st db" sends both the force
        // flag and the wait flag as true and leaves the combination to stopDB. An unknown option
        // exits with status 1.
        for ( int i = 0; i < (args.length - 1); i++ ) {
            if ( args[i].equals("-f") ) {
                forceKillActiveTransactions = true;
            } else if ( args[i].equals("-s") ) {
                waitForUpdateRPC = true;
            } else if ( args[i].equals("-st") ) {
            	waitForAllTransactions = true;
            } else {
                System.out.println("Invalid Parameter " + args[i]);
                System.exit(1);
            }
        }

        String databaseName = null;
        String hostName = null;
        int port = defaultPort;

        // For "db@srv1:5019" the name is "db", the host "srv1" and the port 5019; "db@srv1" keeps
        // defaultPort.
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

        // The flags go in the order force, update-RPC wait, all-transactions wait, matching -f, -s
        // and -st.
        admin.stopDB(databaseName, forceKillActiveTransactions, waitForUpdateRPC, waitForAllTransactions);
    }
}
