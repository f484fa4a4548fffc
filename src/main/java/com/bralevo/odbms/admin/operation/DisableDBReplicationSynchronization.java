package com.bralevo.odbms.admin.operation;

/**
 * Stops the replication synchronization.
 */
public class DisableDBReplicationSynchronization implements UtilityOperation {

    private final String command = "ftstool -stopsync";
    
    /**
     * name of the database user - this must be a valid database user
     */
    private String username = System.getProperty("user.name");
    
    /**
     * password of the database user
     */
    private String password = "";
    
    public DisableDBReplicationSynchronization(String username, String password) {
        this.username = username;
        this.password = password;
    }
    /**
     * Builds the fixed stop-sync command followed by the credentials. The password is added only
     * when non-null and non-empty.
     */
    public String getCommand() {
        String commandline = command;

        commandline = commandline + " -username " + username;
        if (password != null && !password.equals("")) {
            commandline = commandline + " -password " + password;
        }

        return commandline;
    }
}
