/*
 * Creates a database from the command line through ServerAdministration.makeDB. main reads the
 * last argument as the database spec and every earlier argument as an option. -g or -p picks the
 * datastore type, and every other option it recognizes only reports that it is unsupported and
 * exits. The spec is then split into name, host and port, and a Database handle and ConnectionInfo
 * for the current OS user are built before makeDB is called.
 */
package com.bralevo.odbms.tools;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.Database;
import com.bralevo.odbms.DatabaseFactoryImpl;
import com.bralevo.odbms.DatastoreType;
import com.bralevo.odbms.admin.ServerAdministration;
import com.bralevo.odbms.net.Constants;

public class Makedb {

    /**
     * Port used when the database argument carries no ":port"; read once at class load, so a
     * non-numeric BRALEVO_SERVICE_PORT throws NumberFormatException before main runs.
     */
    private static int defaultPort = (System.getenv("BRALEVO_SERVICE_PORT") != null ? Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")) : Constants.DEFAULT_OSCSSD_PORT);

    private static void printHeader() {
        System.out.println("BRALEVO Utility makedb for Java");
        System.out.println("Copyright by Bralevo Corp. 2011");
    }

    private static void printUsage() {
        System.out.println("Usage makedb [options] <databaseName>");
        System.out.println("options:");
        System.out.println("        [ -g | -p ]");
        System.out.println("        -g              group database");
        System.out.println("        -p              personal database");
        System.out.println("        -owner user     make user as owner of database directory ( not implemented )");
        System.out.println("        -cpprofile db   copy profiles from specified database directory ( not implemented )");
        System.out.println("        -nofeprofile    do not create front-end profile ( not implemented )");
        System.out.println("        -logging        turn logging on ( not implemented )");
        System.out.println("        -locking        turn locking on ( not implemented )");
        System.out.println("        -locking        turn locking on ( not implemented )");
        System.out.println("        -sglatch        turn multi latch off ( not implemented )");
        System.out.println("        -promptpasswd   prompt for DBA's password ( not implemented )");
        System.out.println("        -beprofile      copy server profile file from specified localtion ( not implemented )");
        System.out.println("        -feprofile      copy application profile file from specified localtion ( not implemented )");
    }

    public static void main(String[] args) {

        printHeader();

        // Only an empty argument list shows usage, and the header is already printed by then.
        if ( args.length < 1 ) {
            printUsage();
            System.exit(1);
        }

        // The last argument is always the database spec, even if it looks like an option, so
        // "makedb -p" would use "-p" as the name.
        String databaseURL = args[args.length - 1];
        // GROUP is used when neither -g nor -p is given. If both appear, the later one wins
        // because each one simply overwrites type.
        DatastoreType type = DatastoreType.GROUP;

        // Stops before the last index so the spec is never read as an option. An unsupported
        // option ends the run with status -1 before anything is sent, and an unknown one ends it
        // with status 1.
        for ( int i = 0; i < (args.length - 1); i++ ) {

            if ( args[i].equals("-g") ) {
                type = DatastoreType.GROUP;
            } else if ( args[i].equals("-p") ) {
                type = DatastoreType.PERSONAL;
            } else if ( args[i].equals("-owner") ) {
                System.out.println("-owner not implemented");
                System.exit(-1);
            } else if ( args[i].equals("-cpprofile") ) {
                System.out.println("-cpprofile not implemented");
                System.exit(-1);
            } else if ( args[i].equals("-nofeprofile") ) {
                System.out.println("-nofeprofile not implemented");
                System.exit(-1);
            } else if ( args[i].equals("-logging") ) {
                System.out.println("-logging not implemented");
                System.exit(-1);
            } else if ( args[i].equals("-locking") ) {
                System.out.println("-locking not implemented");
                System.exit(-1);
            } else if ( args[i].equals("-sglatch") ) {
                System.out.println("-sglatch not implemented");
                System.exit(-1);
            } else if ( args[i].equals("-promptpasswd") ) {
                System.out.println("-promptpasswd not implemented");
                System.exit(-1);
            } else if ( args[i].equals("-beprofile") ) {
                System.out.println("-beprofile not implemented");
                System.exit(-1);
            } else if ( args[i].equals("-feprofile") ) {
                System.out.println("-feprofile not implemented");
                System.exit(-1);
            } else {
                System.out.println("Invalid Parameter " + args[i]);
                System.exit(1);
            }
        }

        String databaseName = null;
        String hostName = null;
        int port = defaultPort;

        // Splits the spec: "sales" keeps host null and port defaultPort, "sales@srv1" sets host
        // "srv1", and "sales@srv1:5019" also sets port 5019. A spec without "@" is taken whole
        // even if it holds ":".
        if ( !databaseURL.contains("@") ) {
            databaseName = databaseURL;
        } else if ( !databaseURL.contains(":") ) {
            String[] databaseNameAndHost = databaseURL.split("@");
            databaseName = databaseNameAndHost[0];
            hostName = databaseNameAndHost[1];
        } else {
            String[] databaseNameAndHostAndPort = databaseURL.split("@");
            databaseName = databaseNameAndHostAndPort[0];
            // A non-numeric port throws NumberFormatException. An empty one, as in "sales@srv1:",
            // leaves a one-element array, so index 1 throws ArrayIndexOutOfBoundsException.
            String[] hostNameAndPort = databaseNameAndHostAndPort[1].split(":");
            hostName = hostNameAndPort[0];
            port = Integer.parseInt(hostNameAndPort[1]);
        }

        Database db = new DatabaseFactoryImpl().newDatabaseInstance("", hostName, port);
        // Connects as the user from the user.name system property with an empty password, and
        // makeDB gets its credentials back out of this object.
        ConnectionInfo info = new ConnectionInfo(db, System.getProperty("user.name"), "");
        ServerAdministration admin = new ServerAdministration(info);
        admin.makeDB(databaseName, type, info.getUserName(true), info.getPassword(true));
    }
}
