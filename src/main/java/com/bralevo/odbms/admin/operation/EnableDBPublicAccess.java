package com.bralevo.odbms.admin.operation;

import com.bralevo.odbms.DatastoreUserPrivileg;

/**
 * Enables the public access to a database with the given privileg.
 */
public class EnableDBPublicAccess implements UtilityOperation {

    private final String command = "dbuser -add -P";
    
    private DatastoreUserPrivileg privileg = DatastoreUserPrivileg.READ_WRITE;

    /**
     * name of the database user - this must be a valid database user
     */
    private String username = System.getProperty("user.name");
    
    /**
     * password of the database user
     */
    private String password = "";
    
    public EnableDBPublicAccess() {
        
    }
    
    public EnableDBPublicAccess(DatastoreUserPrivileg privileg,
                                String username,
                                String password) {
        this.privileg = privileg;
        this.username = username;
        this.password = password;
    }
    
    /**
     * This constructor keeps the default READ_WRITE privileg, so the command carries "-m rw".
     */
    public EnableDBPublicAccess(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Returns the command that will be used to execute this operation
     */
    public String getCommand() {
        String commandline = command;
        
        // A privileg other than READ or READ_WRITE, including null, adds no -m flag.
        if (privileg == DatastoreUserPrivileg.READ) {
            commandline = commandline + " -m r";
        } else if (privileg == DatastoreUserPrivileg.READ_WRITE) {
            commandline = commandline + " -m rw";
        }

        commandline = commandline + " -username " + username;
        // Only an empty string leaves out the password flag.
        if (!"".equals(password)) {
            commandline = commandline + " -password " + password;
        }
        
        return commandline;
    }
}
