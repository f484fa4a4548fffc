package com.bralevo.admin;

/**
 * Specify the type of license to create a Bralevo Database with.
 * 
 */
public enum DatabaseType {

    /**
     * Individual/ Development Licence.  Only one user can connect to this database at any one time.
     * 
     */
    PERSONAL,
    
    /**
     * Multi User Licence.  This database can be shared by multiple clients.
     */
    GROUP;
}
