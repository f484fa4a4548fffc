package com.bralevo.odbms.admin.operation;

import com.bralevo.odbms.DatastoreUserPrivileg;
import com.bralevo.odbms.DatastoreUserRole;

/**
 * Add a new user to a database. The user gets a password, a privileg and a role.
 */
public class AddDBUser implements UtilityOperation {

    private final String command = "dbuser -add";

    /**
     * the name of the new user
     */
    private String newUserName = "";

    /**
     * password to access the database as this user
     */
    private String newUserPassword = "";

    /**
     * role of this user in the database
     */
    private DatastoreUserRole role = DatastoreUserRole.NORMAL;

    /**
     * access privileg for this user
     */
    private DatastoreUserPrivileg privileg = DatastoreUserPrivileg.READ_WRITE;

    /**
     * name of the database user - this must be a valid database user
     */
    private String username = System.getProperty("user.name");
    
    /**
     * password of the database user
     */
    private String password = "";
    
    public AddDBUser() {
        
    }
    
    public AddDBUser(String newUserName,
                     String newUserPassword,
                     DatastoreUserRole role,
                     DatastoreUserPrivileg privileg,
                     String username,
                     String password) {
        this.newUserName = newUserName;
        this.newUserPassword = newUserPassword;
        this.role = role;
        this.privileg = privileg;
        this.username = username;
        this.password = password;
    }
    /**
     * Returns the command that will be used to execute this operation
     */
    public String getCommand() {
        String commandline = command;
        // Flags follow a fixed order: name, new password, mode, role, then the caller's
        // credentials.
        commandline = commandline + " -n " + newUserName;

        // A null or empty new password is sent as a quoted empty value, so -passwd always carries
        // an argument.
        if (newUserPassword == null || newUserPassword.equals("")) {
            commandline = commandline + " -passwd \"\"";
        } else {
            commandline = commandline + " -passwd " + newUserPassword;
        }

        // A privileg other than READ or READ_WRITE, including null, adds no -m flag. A role other
        // than NORMAL or DBA likewise adds no -role flag.
        if (privileg == DatastoreUserPrivileg.READ) {
            commandline = commandline + " -m r";
        } else if (privileg == DatastoreUserPrivileg.READ_WRITE) {
            commandline = commandline + " -m rw";
        }

        if (role == DatastoreUserRole.NORMAL) {
            commandline = commandline + " -role NORMAL";
        } else if (role == DatastoreUserRole.DBA) {
            commandline = commandline + " -role DBA";
        }

        commandline = commandline + " -username " + username;
        // Here -password is always sent. A null or empty password is sent as a quoted empty value.
        commandline = commandline + " -password " + (password == null || password.equals("") ? "\"\"" : password);

        return commandline;
    }
}
