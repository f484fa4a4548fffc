package com.bralevo.odbms.admin.operation;

import com.bralevo.odbms.DatastoreType;

/**
 * Creates a new database of the given type, owned by ownername.
 */
public class MakeDB implements UtilityOperation {

    private final String command = "makedb";
    
    /**
     * type of the database to create
     */
    private DatastoreType type = DatastoreType.GROUP;
    
    /**
     * the name of the owner of the database
     */
    private String ownername = System.getProperty("user.name");
    
    /**
     * the password of the owner of the database
     */
    private String ownerpassword = "";

    /**
     * This constructor keeps the default GROUP type, so the command carries "-g".
     */
    public MakeDB(String ownername, String ownerpassword) {
        this.ownername = ownername;
        this.ownerpassword = ownerpassword;
    }
    
    public MakeDB(DatastoreType type, String ownername, String ownerpassword) {
        this.type = type;
        this.ownername = ownername;
        this.ownerpassword = ownerpassword;
    }

    /**
     * Returns the command that will be used to execute this operation
     */
    public String getCommand() {
        String commandline = command;

        // A type other than GROUP or PERSONAL, including null, adds no type flag.
        if (type == DatastoreType.GROUP) {
            commandline = commandline + " -g";
        } else if (type == DatastoreType.PERSONAL) {
            commandline = commandline + " -p";
        }

        // This command names the owner with -owner rather than -username. The owner password is
        // sent only when non-empty.
        commandline = commandline + " -owner " + ownername;

        if (ownerpassword != null && !ownerpassword.equals("")) { 
            commandline = commandline + " -password " + ownerpassword;
        }
        return commandline;
    }

}
