package com.bralevo.odbms.admin.operation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Compares the actual database against another database according to the given parameters.
 */
public class CompareDB implements UtilityOperation {

    private final String command = "comparedbsadvanced";

    /**
     * name of database which is compared against
     */
    private String fromDatabase = "";

    /**
     * compares the values of the objects
     */
    private boolean compareObjectValues = false;

    /**
     * compare the full objects
     */
    private boolean fullCompare = false;

    /**
     * advanced comparison of the classes
     */
    private boolean advancedClassCompare = false;

    /**
     * name of the classes which are compared against
     */
    private Set classes = new HashSet();

    /**
     * name of the database user - this must be a valid database user
     */
    private String username = System.getProperty("user.name");
    
    /**
     * password of the database user
     */
    private String password = "";
    
    public CompareDB(String fromDatabase,
                     boolean compareObjectValues,
                     boolean fullCompare,
                     boolean advancedClassCompare,
                     Set classes,
                     String username,
                     String password) {
        this.fromDatabase = fromDatabase;
        this.compareObjectValues = compareObjectValues;
        this.fullCompare = fullCompare;
        this.advancedClassCompare = advancedClassCompare;
        this.classes = classes;
        this.username = username;
        this.password = password;
    }
    
    /**
     * Returns the command that will be used to execute this operation
     */
    public String getCommand() {
        // The comparison options are independent flags, and any combination may be set.
        String commandline = command;

        if (compareObjectValues) {
            commandline = commandline + " -value";
        }

        if (fullCompare) {
            commandline = commandline + " -fullcompare";
        }

        if (advancedClassCompare) {
            commandline = commandline + " -advanced";
        }

        // A null or empty set omits -classes entirely. Otherwise every entry follows the flag,
        // space separated, in the set's iteration order, which a HashSet does not fix.
        if (classes != null && !classes.isEmpty()) {
            Iterator iter = classes.iterator();
            commandline = commandline + " -classes";

            while (iter.hasNext()) {
                commandline = commandline + " " + iter.next();
            }
        }

        commandline = commandline + " -username " + username;
        if (password != null && !password.equals("")) {
            commandline = commandline + " -password " + password;
        }
        
        // The other database name goes last, after all flags. For example, "comparedbsadvanced
        // -value -username u db1".
        commandline = commandline + " " + fromDatabase;
        return commandline;
    }
}
