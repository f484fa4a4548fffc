package com.bralevo.odbms.admin.operation;

/**
 * Enables the replication polling.
 */
public class EnableDBReplicationPolling implements UtilityOperation {
    
    private final String command = "ftstool -p 0";

    /**
     * name of the database user - this must be a valid database user
     */
    private String username = System.getProperty("user.name");
    
    /**
     * password of the database user
     */
    private String password = "";

    public EnableDBReplicationPolling(String username, String password) {
        this.username = username;
        this.password = password;
    }
    
    /**
     * Returns the command that will be used to execute this operation
     */
    public String getCommand() {
        // The polling argument is fixed in the base command. Only the credentials are appended,
        // the password only when non-empty.
        String commandline = command;

        commandline = commandline + " -username " + username;
        if (password != null && !password.equals("")) {
            commandline = commandline + " -password " + password;
        }

        return commandline;
    }

}
