package com.bralevo.admin;

import com.bralevo.odbms.Database;
import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.DatastoreType;
import com.bralevo.odbms.util.DatabaseURLParser;

/**
 * Administrator API which provides functions for creating and removing database.
 * <p>
 * The Bralevo data server has to be running before this API can be used to create or remove databases.
 * <p><i>Database usernames</i>: Is necessary to specify the user login name when administrating databases. Instead of 
 * specifying a username when calling the methods in this class you can specify it in the JVM system properties. 
 * Use <code>System.getProperties().put("user.name", "someuser");</code> to set the username. 
 * <p>
 * It is also necessary to specify the <STRONG>host</STRONG> and <STRONG>port</STRONG> of the machine running the Bralevo 
 * Database Server when connecting to a database. If no host is given, "localhost" is used.
 * 
 */
public class ServerAdministration {

    /**
     * Programmatically create a new Bralevo database.
     * @param databaseName The name of the database to be created.
     * @param host The host name to connect to in order to administrate databases. It is recommended to set this
     * to "localhost" when creating personal databases since personal databases configuration files are only 
     * saved on the the host computer where the administrator running the create statement is operating.
     * @param port The port number of the Bralevo Database Server is running on.
     * @param databaseType The type of the database to create. If null, a group database is created.
     * @param initDatabase If this is set the database is automatically initialized with the schema meta objects used for dynamic schema changes.
     * @param initLogVolumes Whether the log volumes should be initialized.
     * @param ownername The name of the owner of the database. If null or empty the user.name system property is used.
     * @param userpassword The password of the owner.
     * @throws ServerAdministrationException Thrown if the creation of the Bralevo database failed.
     */
    public static void createDatabase(String databaseName, String host, int port, DatabaseType databaseType, boolean initDatabase, boolean initLogVolumes, String ownername, String userpassword) throws ServerAdministrationException {
        // makeDB runs first and must succeed before createDB; a failure here aborts without
        // attempting createDB, so no half-created database is initialized.
        try {
            // A null databaseType becomes a group database through convert; an empty host becomes
            // "localhost" and an empty owner falls back to the user.name system property.
            admin.makeDB(databaseName, convert(databaseType), host(host), port, ownername(ownername), userpassword);
        } catch (DatastoreException e) {
            throw new ServerAdministrationException(e);
        }
        // createDB is a second step after makeDB; if it fails, the database made by makeDB is not
        // removed here.
        try {
            admin.createDB(databaseName, host(host), port, initDatabase, initLogVolumes, ownername(ownername), userpassword);
        } catch (DatastoreException e) {
            throw new ServerAdministrationException(e);
        }
    }

    /**
    * Programmatically create a new Bralevo database.
    * <p>The database <STRONG>URL</STRONG> specifies the name of the datastore source you want to create. The following 
    * <STRONG>URL</STRONG> formats for the data source is supported:
    * <ul><li>Personal Databases: <i>protocol:odb://host:port/databasename [ ; username= ; password= ]</i>
    * <li>Server Databases: <i>protocol:odb://host:port/databasename [ ; username= ; password= ]</i></ul>
    * for example
    * <ul><li><i>protocol:odb://localhost:5019/testdb</i>
    * <li><i>bralevo:odb://myserver:5019/demodb;username=letmein;password=secret</i>
    * </ul>
    * @param url The url to the database that is to be created.
    * @param type The type of the database to create.
    * @param initDatabase Should the database be initialized directly or not.
    * @param initLogVolumes Whether the log volumes should be initialized.
    * @throws ServerAdministrationException Thrown if the creation of the Bralevo database failed.
    */
    public static void createDatabase(String url, DatabaseType type, boolean initDatabase, boolean initLogVolumes) throws ServerAdministrationException {
       // The URL is parsed twice, once for name, host and port and once for the optional username
       // and password pair.
       Database db = DatabaseURLParser.parseURL(url);
       DatabaseURLParser.UsernamePasswordPair pair = DatabaseURLParser.parseUsernamePasswordPairFromURL(url);
        // An absent username in the URL resolves to the user.name system property before
        // delegating, so the overload below receives an already resolved owner.
        createDatabase(db.getName(), db.getHost(), db.getPort(), type, initDatabase, initLogVolumes, ownername(pair.username), pair.password);
    }

   /**
    * Short cut for programmatically create a new group/ multi-user database.
    * <p>Short hand for the {@link ServerAdministration#createDatabase(String, String, int, DatabaseType, boolean, boolean, String, String)}
    * @param url The url to the database that is to be created.
    * @throws ServerAdministrationException Thrown if the creation of the Bralevo database failed.
    */
    public static void createDatabase(String url) throws ServerAdministrationException {
        Database db = DatabaseURLParser.parseURL(url);
        DatabaseURLParser.UsernamePasswordPair pair = DatabaseURLParser.parseUsernamePasswordPairFromURL(url);
        // This shortcut always creates a group database, with neither schema initialization nor
        // log volume initialization.
        createDatabase(db.getName(), db.getHost(), db.getPort(), DatabaseType.GROUP, false, false, ownername(pair.username), pair.password);
    }
    
   /**
    * Programmatically remove a Bralevo database.
    * <p>Removing a database will also remove all files belonging to the database. Personal Database! The process of removing datasource can be interrupted by catching the 
    * exception thrown. Can also be done by ending the process that is running the JVM if you specified the forceRemoveIfinUse to be false. It can happen that a Bralevo Personal 
    * Database configuration file still exists after removal of the database, but is of size 0 bytes. This is only the skeleton of the file and can be ignored and will not lock 
    * the host name when trying to create the same database again.
    * @param databasename The name of the database to remove.
    * @param host The host running the Bralevo Database Server.
    * @param port The port the Bralevo Database Server is running on.
    * @param forceRemoveIfinUse Remove even if the specified Bralevo data source is in use by other users.
    * @param ownername The name of the owner of the database. If null or empty the user.name system property is used.
    * @param userpassword The password of the owner.
    * @throws ServerAdministrationException Thrown if the removal of the Bralevo database failed.
    */
    public static void removeDatabase (String databasename, String host, int port, boolean forceRemoveIfinUse, String ownername, String userpassword) throws ServerAdministrationException {
        try {
            // The fourth argument is always true here; only the in-use behaviour is left to the
            // caller.
            admin.removeDB(databasename, host(host), port, true, forceRemoveIfinUse, ownername(ownername), userpassword);
        } catch (DatastoreException e) {
            throw new ServerAdministrationException(e);
        }
    }
    
   /**
    * Remove a Bralevo database.
    * <p>If the database specified is a Bralevo Personal Database the configuration files of the database will also be deleted.
    * The process of removing datasource can be interrupted by catching the exception thrown. Can also be done by ending the 
    * process that is running the JVM if you specified the forceRemoveIfinUse to be false. It can happen that a Bralevo Personal 
    * Database configuration file still exists after removal of the database, but is of size 0 bytes. This is only the skeleton of 
    * the file and can be ignored and will not lock the host name when trying to create the same database again.
    * @param url The url to the database that is to be deleted. If the database specified is a Bralevo Personal Database 
    * the configuration files of the database will also be deleted.
    * @param forceRemoveIfinUse Remove even if the specified Bralevo data source is in use by other users.
    * @throws ServerAdministrationException Thrown if the removal of the Bralevo database failed.
    */
    public static void removeDatabase(String url, boolean forceRemoveIfinUse) throws ServerAdministrationException {
       Database db = DatabaseURLParser.parseURL(url);
       DatabaseURLParser.UsernamePasswordPair pair = DatabaseURLParser.parseUsernamePasswordPairFromURL(url);
        removeDatabase(db.getName(), db.getHost(), db.getPort(), forceRemoveIfinUse, ownername(pair.username), pair.password);
    }
    
   /**
    * Remove a Bralevo database.
    * <p>If the database specified is a Bralevo Personal Database the configuration files of the database will also be deleted.
    * The process of removing datasource can be interrupted by catching the exception thrown. It can happen that a Bralevo Personal 
    * Database configuration file still exists after removal of the database, but is of size 0 bytes. This is only the skeleton of 
    * the file and can be ignored and will not lock the host name when trying to create the same database again.
    * @param url The url to the database that is to be deleted. If the database specified is a Bralevo Personal Database 
    * the configuration files of the database will also be deleted.
    * @throws ServerAdministrationException Thrown if the removal of the Bralevo database failed.
    */
    public static void removeDatabase(String url) throws ServerAdministrationException {
       Database db = DatabaseURLParser.parseURL(url);
       DatabaseURLParser.UsernamePasswordPair pair=DatabaseURLParser.parseUsernamePasswordPairFromURL(url);
       // This overload always forces removal, even if the database is in use by other users.
       removeDatabase(db.getName(), db.getHost(), db.getPort(), true, ownername(pair.username), pair.password);
    }

    /**
     * Convenience method that verifies if the database exists via name, host and port.
     * @param databasename The name of the database to check existence for.
     * @param host The host running the Bralevo Database Server.
     * @param port The port the Bralevo Database Server is running on.
     * @return Returns true if the database can be found.
     */
    public static boolean verifyDatabaseExists(String databasename, String host, int port) {
        // Unlike create and remove, this does not declare ServerAdministrationException, and the
        // host still defaults to "localhost" when null or empty.
        return admin.checkDBExists(databasename, host(host), port);
    }

    /**
     * Convenience method that verifies if the database exists via a url.
     * @param url The url to the database to check existence for.
     * @return Returns true if the database name specified by the url can be found.
     */
    public static boolean verifyDatabaseExists(String url) {
       // Only name, host and port are taken from the URL; any username or password in it is
       // ignored for the existence check.
       Database db = DatabaseURLParser.parseURL(url);
        // The host from the URL is passed straight through, without the "localhost" fallback that
        // the other overload applies.
        return admin.checkDBExists(db.getName(), db.getHost(), db.getPort());
    }
    
    /**
     * Null and empty both fall back to the JVM user.name property; a non-empty value is returned
     * unchanged.
     */
    private static String ownername(String ownername) {
        return (ownername == null || ownername.length() == 0) ? System.getProperty(USER_NAME) : ownername;
    }
    
    /**
     * Null and empty both map to "localhost", matching the class documentation.
     */
    private static String host(String host) {
        return (host == null || host.length() == 0) ?  LOCAL_HOST : host;
    }

    /**
     * Maps the public enum onto the datastore enum, so callers of this API never depend on
     * DatastoreType directly.
     */
    private static com.bralevo.odbms.DatastoreType convert(DatabaseType type) {
        // A null type is treated as a group database, as documented on createDatabase.
        if(type == null){
            return DatastoreType.GROUP;
        }
        switch (type) {
        case PERSONAL:
            return com.bralevo.odbms.DatastoreType.PERSONAL;
        case GROUP:
            return com.bralevo.odbms.DatastoreType.GROUP;
        default:
            // Only reachable if a new DatabaseType constant is added without a matching case here.
            return null;
        }
    }
    
    /**
     * Private so the class acts only as a holder of static methods.
     */
    private ServerAdministration() {
    }
    
    /**
     * One shared administration instance serves every static call in this class.
     */
    private static com.bralevo.odbms.admin.ServerAdministration admin = new com.bralevo.odbms.admin.ServerAdministration(null);
    private static String LOCAL_HOST = "localhost";
    private static String USER_NAME = "user.name";
}
