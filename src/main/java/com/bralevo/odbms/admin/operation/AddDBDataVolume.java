package com.bralevo.odbms.admin.operation;

import com.bralevo.odbms.DatastoreException;

/**
 * Add a new DataVolume to a database.
 */
public class AddDBDataVolume implements UtilityOperation {

    private final String command = "addvol";
    
    /**
     * name of the volume
     */
    private String volumeName;

    /**
     * path of the volume; defaults to the volume name if not set
     */
    private String volumePath;

    /**
     * size of the extents of the new volume
     */
    private Integer extentSize;

    /**
     * size of the volume in mb
     */
    private Long volumeSize;

    /**
     * if the new volume should be initialized
     */
    private boolean initVolume;

    /**
     * name of the database user - this must be a valid database user
     */
    private String username = System.getProperty("user.name");
    
    /**
     * password of the database user
     */
    private String password = "";
    
    public AddDBDataVolume() {
        
    }
    
    public AddDBDataVolume(String volumeName,
                           String volumePath,
                           Long volumeSize,
                           Integer extentSize,
                           boolean initVolume,
                           String username,
                           String password) {
        this.volumeName = volumeName;
        this.volumePath = volumePath;
        this.extentSize = extentSize;
        this.volumeSize = volumeSize;
        this.initVolume = initVolume;
        this.username = username;
        this.password = password;
    }

    /**
     * Returns the command that will be used to execute this operation
     */
    public String getCommand() {
        // The volume name is required. Without it no flags are built and the call fails with a
        // datastore error.
        String commandline = command;

        if (volumeName != null && !volumeName.equals("")) {
            commandline = commandline + " -n " + volumeName;

            // A null or empty path falls back to the volume name. That value is written back into
            // the field, so later calls build the same path.
            if (volumePath == null || volumePath.equals("")) {
                volumePath = volumeName;
            }
            commandline = commandline + " -p " + volumePath;

            if (volumeSize != null) {
                // The size is given in megabytes: a volumeSize of 500 yields " -s 500M".
                commandline = commandline + " -s " + volumeSize + "M";
            }

            // A null extent size or volume size leaves its flag out. Neither value is
            // range-checked here.
            if (extentSize != null) {
                commandline = commandline + " -e " + extentSize;
            }

            if (initVolume) {
                commandline = commandline + " -i";
            }

            // The user flag is always added. The password flag is added only when the password is
            // non-empty.
            commandline = commandline + " -username " + username;
            if (password != null && !password.equals("")) {
                commandline = commandline + " -password " + password;
            }
        } else {
            throw new DatastoreException("7012");
        }

        return commandline;
    }

}
