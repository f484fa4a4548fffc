/*
 * Builds the dbinfo command line that switches a database's operation mode. The constructor sets
 * the mode and credentials, and getCommand appends one mode flag, then the user name, then the
 * password when it is not empty.
 */
package com.bralevo.odbms.admin.operation;

import com.bralevo.odbms.DatastoreMode;

/**
 * Changes the operation mode of the database.
 */
public class ChangeDBMode implements UtilityOperation {
    
    final String command = "dbinfo";
    
    /**
     * The only constructor overwrites this default, so a null mode argument leaves the command
     * with no mode flag.
     */
    private DatastoreMode mode = DatastoreMode.MULTIUSER;
    
    /**
     * name of the database user - this must be a valid database user
     */
    private String username = System.getProperty("user.name");
    
    /**
     * password of the database user
     */
    private String password = "";
    
    public ChangeDBMode(DatastoreMode mode, String username, String password) {
        this.mode = mode;
        this.username = username;
        this.password = password;
    }
    
    public String getCommand() {
        String commandline = command;
        
        // For example, MULTIUSER with user dba and an empty password gives "dbinfo -m -username
        // dba".
        if (mode == DatastoreMode.MULTIUSER) {
            commandline = commandline + " -m";
        } else if (mode == DatastoreMode.UNSTARTABLE) {
            commandline = commandline + " -0";
        } else if (mode == DatastoreMode.DBAONLY_SINGLE) {
            commandline = commandline + " -1";
        } else if (mode == DatastoreMode.DBAONLY_MULTI) {
            commandline = commandline + " -d";
        } else if (mode == DatastoreMode.READ_ONLY) {
            commandline = commandline + " -r";
        }
        commandline = commandline + " -username " + username;
        // An empty password is left out, so no -password option is sent.
        if (!"".equals(password)) {
            commandline = commandline + " -password " + password;
        }
        
        return commandline;
    }
}
