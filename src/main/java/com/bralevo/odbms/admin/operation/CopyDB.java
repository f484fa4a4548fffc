package com.bralevo.odbms.admin.operation;

/**
 * Copies the data from the database specified by fromDatabase into the target database.
 */
public class CopyDB implements UtilityOperation {

    private final String command = "vcopydb";
    
    /**
     * name of database from which data will be copied
     * target database is provided by the db connect data
     */
    private String fromDatabase = "";
    
    /**
     * don't create the target database
     */
    private boolean dontCreateTargetDatabase = false;

    /**
     * initialize the target database
     */
    private boolean initDatabase = false;
    
    /**
     * use database optimisation for the copy operation
     */
    private boolean optimizeCopy = false;
    
    /**
     * don't use lock for the source database
     */
    private boolean noLocking = false;
    
    /**
     * number of threads for the copy optimisation
     */
    private Integer threads = null;

    /**
     * batchsize for the optimized copy operation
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
    
    public CopyDB(String fromDatabase,
                  boolean initDatabase,
                  boolean optimizeCopy,
                  boolean noLocking,
                  Integer threads,
                  Integer batchsize,
                  boolean dontCreateTargetDatabase,
                  String username,
                  String password) {
        this.fromDatabase = fromDatabase;
        this.initDatabase = initDatabase;
        this.optimizeCopy = optimizeCopy;
        this.noLocking = noLocking;
        this.threads = threads;
        this.batchsize = batchsize;
        this.dontCreateTargetDatabase = dontCreateTargetDatabase;
        this.username = username;
        this.password = password;
    }
    /**
     * Returns the command that will be used to execute this operation
     */
    public String getCommand() {
        // Optional flags are appended in a fixed order. Only true booleans and non-null counts
        // appear.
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

        // Threads and batchsize are passed as given, with no range check. Threads 4 and batchsize
        // 1000 yield " -threads 4 -batchsize 1000".
        if (threads != null) {
            commandline = commandline + " -threads " + threads.intValue();
        }
        
        if (batchsize != null) {
            commandline = commandline + " -batchsize " + batchsize.intValue();
        }
        
        if (dontCreateTargetDatabase) {
            commandline = commandline + " -nocreate";
        }

        // The user flag is always added. The password flag is added only when the password is
        // non-empty.
        commandline = commandline + " -username " + username;
        if (password != null && !password.equals("")) {
            commandline = commandline + " -password " + password;
        }

        // The source database goes last, as a positional argument. The target database is not part
        // of this command line.
        commandline = commandline + " " + fromDatabase;
        
        return commandline;
    }

}
