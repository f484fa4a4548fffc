/*
 * Prints product version and environment details for each option, in argument order and with no
 * header. -l prints number.patch.build, -v prints just the number, and -i prints a block of fixed
 * lines plus the BRALEVO_ROOT, BRALEVO_DB and BRALEVO_DBID environment variables. The other
 * letters in the usage end the run with status -1. Arguments starting with "@" are echoed as
 * ignored, and anything else ends the run with status 1.
 */
package com.bralevo.odbms.tools;

import com.bralevo.core.version.Version;
import com.bralevo.odbms.net.Constants;

public class Oscp {

    /**
     * Read at class load like the other tools, so a bad BRALEVO_SERVICE_PORT fails here too, even
     * though this tool never uses the port.
     */
    private static int defaultPort = (System.getenv("BRALEVO_SERVICE_PORT") != null ? Integer.parseInt(System.getenv("BRALEVO_SERVICE_PORT")) : Constants.DEFAULT_OSCSSD_PORT);

    private static void printHeader() {
        System.out.println("BRALEVO Utility oscp for Java");
        System.out.println("Copyright by Bralevo Corp. 2011");
    }

    private static void printUsage() {
        System.out.println("Usage oscp [options] ");
        System.out.println("options:");
        System.out.println("        -d              database path ( not implemented )");
        System.out.println("        -i              environment information ( partial implemented");
        System.out.println("        -l              product version number with patch and build number");
        System.out.println("        -n              dbid node name ( not implemented )");
        System.out.println("        -o              osc-dbid path ( not implemented )");
        System.out.println("        -p              Bralevo Runtime path ( not implemented )");
        System.out.println("        -r              Bralevo root path ( not implemented )");
        System.out.println("        -v              product version number");
        System.out.println("        -b              ODBMS and cxx patch informations ( not implemented )");
    }

    public static void main(String[] args) {
        // Usage is shown only for an empty argument list; any non-empty list is handled option by
        // option below.
        if ( args.length < 1 ) {
            printUsage();
            System.exit(1);
        }

        // Every argument is an option here, with no trailing name. Output from earlier options is
        // already printed when a later one exits, so "-v -d" prints the version and then exits
        // with -1. Repeating an option repeats its output.
        for ( int i = 0; i < args.length; i++ ) {
            if ( args[i].equals("-l") ) {
                // Joins the three version parts with dots, so number 4, patch 1 and build 12 print
                // as "4.1.12".
                System.out.println(Version.get().getNumber() + "." + Version.get().getPatchNumber() + "." + Version.get().getBuildNumber());
            } else if ( args[i].equals("-v") ) {
                System.out.println(Version.get().getNumber());
            } else if ( args[i].equals("-d") ) {
                System.out.println("-d not implemented");
                System.exit(-1);
            } else if ( args[i].equals("-i") ) {
                System.out.println("Bralevo Product Version: " + Version.get().getNumber());
                System.out.println("Bralevo Root Path: not implemented");
                System.out.println("Bralevo Runtime Path: not implemented");
                System.out.println("Bralevo DB Directory: not implemented");
                System.out.println("Bralevo osc-dbid node name: not implemented");
                System.out.println("Bralevo osc-dbid path: not implemented");
                // An unset variable prints as "null", because string concatenation turns a null
                // reference into that text.
                System.out.println("BRALEVO_ROOT: " + System.getenv("BRALEVO_ROOT"));
                System.out.println("BRALEVO_DB: " + System.getenv("BRALEVO_DB"));
                System.out.println("BRALEVO_DBID: " + System.getenv("BRALEVO_DBID"));
            } else if ( args[i].equals("-n") ) {
                System.out.println("-n not implemented");
                System.exit(-1);
            } else if ( args[i].equals("-o") ) {
                System.out.println("-o not implemented");
                System.exit(-1);
            } else if ( args[i].equals("-p") ) {
                System.out.println("-p not implemented");
                System.exit(-1);
            } else if ( args[i].equals("-r") ) {
                System.out.println("-r not implemented");
                System.exit(-1);
            } else if ( args[i].equals("-b") ) {
                System.out.println("-b not implemented");
                System.exit(-1);
            } else if (args[i].startsWith("@")) {
            	System.out.println(args[i] + " ignored");
            } else {
                System.out.println("Invalid Parameter " + args[i]);
                System.exit(1);
            }
        }
    }
}
