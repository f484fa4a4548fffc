package com.bralevo.odbms.admin.operation;

/**
 * Disables the replication feature of a database. You can either disable only or disable forced.
 */
public class DisableDBReplication implements UtilityOperation {
    
    /**
     * command to disable the db replication
     */
    private final String command = "ftstool";
    
    /**
     * if disable is forced
     */
    private boolean forceDisable = false;

    /**
     * name of the database user - this must be a valid database user
     */
    private String username = System.getProperty("user.name");
    
    /**
     * password of the database user
     */
    private String password = "";
    
    public DisableDBReplication(boolean forceDisable,
                                String username,
                                String password) {
        this.username = username;
        this.password = password;
        this.forceDisable = forceDisable;
    }

    /**
     * Returns the command that will be used to execute this operation
     */
    public String getCommand() {
        String commandline = command;
        
        // Exactly one of -forcedisable and -disable is always sent, so the command never lacks a
        // disable flag.
        if (forceDisable) {
            commandline = commandline + " -forcedisable";
        } else {
            commandline = commandline + " -disable";
        }


        // The password flag is added only when the password is non-null and non-empty.
        commandline = commandline + " -username " + username;
        if (password != null && !password.equals("")) {
            commandline = commandline + " -password " + password;
        }
        return commandline;
    }
}
