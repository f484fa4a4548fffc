package com.bralevo.odbms.admin.operation;

/**
 * Changes the password of certain user entry.
 */
public class ChangeDBUserPassword implements UtilityOperation {

    private final String command = "dbuser -chpasswd";
    
    /**
     * the username to look for
     */
    private String theUserName = "";
    
    /**
     * old password of the user to change
     */
    private String theUserOldPassword = "";

    /**
     * new password for the user to change
     */
    private String theUserNewPassword = "";

    /**
     * name of the database user - this must be a valid database user
     */
    private String username = System.getProperty("user.name");
    
    /**
     * password of the database user
     */
    private String password = "";

    public ChangeDBUserPassword() {
        
    }
    
    public ChangeDBUserPassword(String theUserName,
                                String theUserOldPassword,
                                String theUserNewPassword,
                                String username,
                                String password) {
        this.theUserName = theUserName;
        this.theUserOldPassword = theUserOldPassword;
        this.theUserNewPassword = theUserNewPassword;
        this.username = username;
        this.password = password;
    }
    
    /**
     * Returns the command that will be used to execute this operation
     */
    public String getCommand() {
        String commandline = command;

        // The target user's name comes first, then its old and new passwords, then the credentials
        // of the user running the command.
        commandline = commandline + " -n " + theUserName;
        // A null or empty old password is sent as a quoted empty value, so -opasswd always has an
        // argument. The new password below is handled the same way.
        if (theUserOldPassword == null || theUserOldPassword.equals("")) {
            commandline = commandline + " -opasswd \"\"";
        } else {
            commandline = commandline + " -opasswd " + theUserOldPassword;
        }
        
        if (theUserNewPassword == null || theUserNewPassword.equals("")) {
            commandline = commandline + " -passwd \"\"";
        } else {
            commandline = commandline + " -passwd " + theUserNewPassword;
        }
        
        commandline = commandline + " -username " + username;
        // The caller's own password is left out when null or empty, unlike the target user's
        // passwords above.
        if (password != null && !password.equals("")) {
            commandline = commandline + " -password " + password;
        }

        return commandline;
    }
}
