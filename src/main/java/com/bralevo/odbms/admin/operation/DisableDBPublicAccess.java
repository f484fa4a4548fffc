package com.bralevo.odbms.admin.operation;

/**
 * Disables the public access to a database.
 */
public class DisableDBPublicAccess implements UtilityOperation {

    private final String command = "dbuser -delete -P";
    
    /**
     * name of the database user - this must be a valid database user
     */
    private String username = System.getProperty("user.name");
    
    /**
     * password of the database user
     */
    private String password = "";
    
    public DisableDBPublicAccess() {
        
    }

    public DisableDBPublicAccess(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Returns the command that will be used to execute this operation
     */
    public String getCommand() {
        // The base command already carries all of its flags. Only the credentials are appended,
        // and a null or empty password is left out.
        String commandline = command;

        commandline = commandline + " -username " + username;
        if (password != null && password.length() > 0) {
            commandline = commandline + " -password " + password;
        }
        
        return commandline;
    }

}
