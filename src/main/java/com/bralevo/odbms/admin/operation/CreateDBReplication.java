package com.bralevo.odbms.admin.operation;

/**
 * Creates a replica of the database specified by fromDatabase.
 */
public class CreateDBReplication implements UtilityOperation {

    private final String command = "createreplica";
    
    /**
     * name of database from which the data will be copied
     */
    private String fromDatabase = "";
    
    /**
     * don't create a target database
     */
    private boolean dontCreateTargetDatabase = false;

    /**
     * don't copy the data to the target database
     */
    private boolean dontCopyToTargetDatabase = false;
    
    /**
     * initalization of the target database
     */
    private boolean initDatabase = false;
    
    /**
     * use optimized copy for the replication
     */
    private boolean optimizeCopy = false;
    
    /**
     * don't use lock for the source database
     */
    private boolean noLocking = false;
    
    /**
     * number of threads for the database optimization operation
     */
    private Integer threads = null;

    /**
     * batchsize for the database optimization operation
     */
    private Integer batchsize = null;
    
    /**
     * name of the database user - this must be a valid database user
     */
    private String username = System.getProperty("user.name");
    
    /**
     * password of the database user
     */
    private String password = "";
    
    public CreateDBReplication(String fromDatabase,
                               boolean initDatabase,
                               boolean optimizeCopy,
                               boolean noLocking,
                               Integer threads,
                               Integer batchsize,
                               boolean dontCreateTargetDatabase,
                               boolean dontCopyToTargetDatabase,
                               String username,
                               String password) {
        this.fromDatabase = fromDatabase;
        this.initDatabase = initDatabase;
        this.optimizeCopy = optimizeCopy;
        this.noLocking = noLocking;
        this.threads = threads;
        this.batchsize = batchsize;
        this.dontCreateTargetDatabase = dontCreateTargetDatabase;
        this.dontCopyToTargetDatabase = dontCopyToTargetDatabase;
        this.username = username;
        this.password = password;
    }

    /**
     * Returns the command that will be used to execute this operation
     */
    public String getCommand() {
        // Flags follow the same order as the copy operation, with -nocopy added after -nocreate.
        String commandline = command;
        
        if (initDatabase) {
            commandline = commandline + " -i";
        }
        
        if (optimizeCopy) {
            commandline = commandline + " -optimize";
        }
        
        if (noLocking) {
            commandline = commandline + " -nolock";
        }

        // A null threads or batchsize leaves its flag out. Values are passed unchecked, so threads
        // 2 gives " -threads 2".
        if (threads != null) {
            commandline = commandline + " -threads " + threads.intValue();
        }
        
        if (batchsize != null) {
            commandline = commandline + " -batchsize " + batchsize.intValue();
        }
        
        if (dontCreateTargetDatabase) {
            commandline = commandline + " -nocreate";
        }

        // The -nocreate and -nocopy flags are independent, and setting both is not rejected here.
        if (dontCopyToTargetDatabase) {
            commandline = commandline + " -nocopy";
        }

        // The user flag is always added. The password flag is added only when the password is
        // non-empty.
        commandline = commandline + " -username " + username;
        if (password != null && !password.equals("")) {
            commandline = commandline + " -password " + password;
        }

        // The source database goes last, as a positional argument. For example, "createreplica
        // -optimize -threads 2 -username u db1".
        commandline = commandline + " " + fromDatabase;
        
        return commandline;
    }

}
