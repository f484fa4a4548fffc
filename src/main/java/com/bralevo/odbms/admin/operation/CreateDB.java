package com.bralevo.odbms.admin.operation;

/**
 * Initializes the database by removing the data and the structure of the database. The name
 * of the database doesn't change.
 */
public class CreateDB implements UtilityOperation {

    /**
     * name of the createdb command
     */
    private final String command = "createdb";

    /**
     * whether to (re-)init the database
     */
    private boolean initDatabase = false;

    /**
     * whether to (re-)init the log volumes
     */
    private boolean initLogVolumes = false;
 
    /**
     * name of the database user - this must be a valid database user
     */
    private String username = System.getProperty("user.name");
    
    /**
     * password of the database user
     */
    private String password = "";
     
    /**
     * This constructor leaves both init flags false, so the command carries only the user
     * credentials.
     */
    public CreateDB(String username, String password) {
        this.username = username;
        this.password = password;
    }
    
    public CreateDB(boolean initDatabase, boolean initLogVolumes, String username, String password) {
        this.initDatabase = initDatabase;
        this.initLogVolumes = initLogVolumes;
        this.username = username;
        this.password = password;
    }
    
    /**
     * Returns the command that will be used to execute this operation
     */
    public String getCommand() {
        String commandline = command;
        
        if (initDatabase) {
            commandline = commandline + " -i";
        }
        
        // The -i and -il flags are independent. With both set, the command starts "createdb -i
        // -il".
        if (initLogVolumes) {
            commandline = commandline + " -il";
        }
        
        // The password flag is added only when the password is non-null and non-empty.
        commandline = commandline + " -username " + username;
        if (password != null && !password.equals("")) {
            commandline = commandline + " -password " + password;
        }
        
        return commandline;
    }
}
