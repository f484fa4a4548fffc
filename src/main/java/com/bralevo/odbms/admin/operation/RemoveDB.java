package com.bralevo.odbms.admin.operation;

/**
 * Deletes the specified database.
 */
public class RemoveDB implements UtilityOperation {

    /**
     * name of the removeDB command
     */
    private final String command = "removedb";
    
    /**
     * whether to remove the database directory
     */
    private boolean removeDatabaseDirectory = false;

    /**
     * forces to remove a database which is in use
     */
    private boolean forceRemoveIfinUse = false;
    
    /**
     * name of the database user - this must be a valid database user
     */
    private String username = System.getProperty("user.name");
    
    /**
     * password of the database user
     */
    private String password = "";

    /**
     * This constructor leaves both removal flags false, so the command carries only the user
     * credentials.
     */
    public RemoveDB(String username, String password) {
        this.username = username;
        this.password = password;
    }
    
    public RemoveDB(boolean removeDatabaseDirectory,
                    boolean forceRemoveIfinUse,
                    String username,
                    String password) {
        this.removeDatabaseDirectory = removeDatabaseDirectory;
        this.forceRemoveIfinUse = forceRemoveIfinUse;
        this.username = username;
        this.password = password;
    }

    /**
     * Returns the command that will be used to execute this operation
     */
    public String getCommand() {
        String commandline = command;
        
        // The -rmdir and -f flags are independent. With both set, the command starts "removedb
        // -rmdir -f".
        if (removeDatabaseDirectory) {
            commandline = commandline + " -rmdir";
        }

        if (forceRemoveIfinUse) {
            commandline = commandline + " -f";
        }

        // The user flag is always added. The password flag is added only when the password is
        // non-null and non-empty.
        commandline = commandline + " -username " + username;
        if (password != null && !password.equals("")) {
            commandline = commandline + " -password " + password;
        }

        return commandline;
    }
}
