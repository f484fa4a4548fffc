package com.bralevo.odbms;

import com.bralevo.odbms.common.Logger;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * <code>ConnectionInfo</code> is an object containing all
 * information to connect to a database. To use this class for a given
 * connect string :
 * <pre>
 *      Database database = Database.create(host,dbname);
 *      ConnectionInfo info = new ConnectionInfo(database,name,password);
 * </pre>
 */
public final class ConnectionInfo implements Serializable, Cloneable {

    /**
     * Used when no batch size is given. Zero passes validation; only negative sizes are rejected.
     */
    public static final int DEFAULT_LOID_BATCH_SIZE = 1024;
    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = ConnectionInfo.class.getName();
    private final String name;
    private final String coordinatorName;
    private final Database database;
    private final String userName;
    private final String password;
    private final Database secondaryDatabase;
    private final String secondaryUserName;
    private final String secondaryPassword;
    private int loidBatchSize;
    private String sessionName;
    private int clientPID = 0;
    private int connectionIndex = -1;

    /**
     * Creates an <code>ConnectionInfo</code> instance for a normal connection.
     *
     * @param database ODB database instance.
     * @param user user name for login on odb database. Only supports up to 255 chars.
     * @param password password for login. Only supports up to 255 chars.
     * @exception DatastoreException
     */
    public ConnectionInfo(Database database, String user, String password) {
        this(database, user, password, DEFAULT_LOID_BATCH_SIZE);
    }

    /**
     * Creates an <code>ConnectionInfo</code> instance for a normal connection.
     *
     * @param database ODB database instance.
     * @param user user name for login on odb database. Only supports up to 255 chars.
     * @param password password for login. Only supports up to 255 chars.
     * @param loidBatchSize size for LOID allocation batches.
     * @exception DatastoreException
     */
    public ConnectionInfo(Database database, String user, String password, int loidBatchSize) {
        this.database = database;
        this.secondaryDatabase = null;
        this.secondaryUserName = null;
        this.secondaryPassword = null;

        // The database name is limited to MAX_NAME_LENGTH (255). A null database is rejected
        // before any field that depends on it is derived.
        if ((database == null) || (database.getName().length() > 255)) {
            throw PackageHelper.logException(LOGNAME, "ConnectionInfo",
                    new DatastoreException("INVALID_CONNECTION_PARAMETER",
                            new Object[]{"database", database}));
        }

        // A null user is allowed here, but an empty user is rejected. equals and hashCode
        // treat a null user as a regular value.
        if (user != null) {
            if ((user.length() == 0) || (user.length() > 255)) {
                throw PackageHelper.logException(LOGNAME, "ConnectionInfo",
                        new DatastoreException("INVALID_CONNECTION_PARAMETER",
                                new Object[]{"user", user}));
            }
        }

        // A null or empty password is accepted; only length is limited.
        if (password != null) {
            if (password.length() > 255) {
                throw PackageHelper.logException(LOGNAME, "ConnectionInfo",
                        new DatastoreException("INVALID_CONNECTION_PARAMETER",
                                new Object[]{"password", password}));
            }
        }

        if (loidBatchSize < 0) {
            throw PackageHelper.logException(LOGNAME, "ConnectionInfo",
                    new DatastoreException("INVALID_CONNECTION_PARAMETER",
                            new Object[]{"loidBatchSize", new Integer(loidBatchSize)}));
        }
        // The coordinator name has the form "name@host", for example "db1@hostA". For a normal
        // connection it is also the connection name.
        coordinatorName = this.database.getName() + "@" + database.getHost();
        this.name = coordinatorName;
        this.userName = user;
        this.password = password;
        this.loidBatchSize = loidBatchSize;
    }

    /**
     * Creates an <code>ConnectionInfo</code> instance for a FT connection.
     *
     * @param coordinatorDatabase ODB coordinator database instance.
     * @param userName user name for login on ODB coordinator database. Only supports up to 255 chars
     * @param password password for login. Only supports up to 255 chars
     * @param secondaryDatabase ODB secondary database instance
     * @param secondaryUserName user name for login on ODB secondary database.
     * @param secondaryPassword password for login on ODB secondary database.
     * @exception DatastoreException
     */
    public ConnectionInfo(Database coordinatorDatabase, String userName, String password,
                          int loidBatchSize, String sessionName, Database secondaryDatabase,
                          String secondaryUserName, String secondaryPassword, int clientPID) {


        // The fault-tolerant variant applies the same limits to the coordinator credentials. The
        // secondary credentials are not validated.
        if ((coordinatorDatabase == null) || (coordinatorDatabase.getName().length() > 255)) {
            throw PackageHelper.logException(LOGNAME, "ConnectionInfo",
                    new DatastoreException("INVALID_CONNECTION_PARAMETER",
                            new Object[]{"database", coordinatorDatabase}));
        }

        if (userName != null) {
            if ((userName.length() == 0) || (userName.length() > 255)) {
                throw PackageHelper.logException(LOGNAME, "ConnectionInfo",
                        new DatastoreException("INVALID_CONNECTION_PARAMETER",
                                new Object[]{"user", userName}));
            }
        }

        if (password != null) {
            if (password.length() > 255) {
                throw PackageHelper.logException(LOGNAME, "ConnectionInfo",
                        new DatastoreException("INVALID_CONNECTION_PARAMETER",
                                new Object[]{"password", password}));
            }
        }

        if (loidBatchSize < 0) {
            throw PackageHelper.logException(LOGNAME, "ConnectionInfo",
                    new DatastoreException("INVALID_CONNECTION_PARAMETER",
                            new Object[]{"loidBatchSize", new Integer(loidBatchSize)}));
        }

        this.database = coordinatorDatabase;
        this.secondaryDatabase = secondaryDatabase;
        this.secondaryPassword = secondaryPassword;

        this.coordinatorName = this.database.getName() + "@" + this.database.getHost();
        // A fault-tolerant name is produced only when a secondary database with a non-empty name
        // exists, for example "FTS[db1@hostA:db1@hostB]". Otherwise the name falls back to the
        // coordinator name.
        if (secondaryDatabase != null && secondaryDatabase.getName().length() > 0) {
            this.name = "FTS[" + coordinatorName + ":" + this.secondaryDatabase.getName() + "@" + this.secondaryDatabase.getHost() + "]";
        } else {
            this.name = coordinatorName;
        }
        this.userName = userName;
        this.secondaryUserName = secondaryUserName;
        this.password = password;
        this.loidBatchSize = loidBatchSize;
        this.sessionName = sessionName;
        this.clientPID = clientPID;
    }

    /**
     *
     * @return the connection name
     */
    public String getName() {
        return name;
    }

    public String getCoordinatorName() {
        return coordinatorName;
    }

    public String getPartnerName() {
        // Throws NullPointerException when there is no secondary database. The first part
        // concatenates the Database object itself, not its name.
        return this.secondaryDatabase + "@" + secondaryDatabase.getHost();
    }

    /**
     * Passing false returns null for a connection that is not fault-tolerant.
     */
    public Database getDatabase(boolean primary) {
        return primary ? database : secondaryDatabase;
    }

    public String getPassword(boolean primary) {
        return primary ? this.password : this.secondaryPassword;
    }

    public String getUserName(boolean primary) {
        return primary ? this.userName : this.secondaryUserName;
    }

    /**
     * @return size for loid allocation batches.
     */
    public int getLoidBatchSize() {
        return loidBatchSize;
    }

    public void setLoidBatchSize(int loidBatchSize) {
        this.loidBatchSize = loidBatchSize;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(name);
        buf.append(':');
        buf.append(userName);
        return buf.toString();
    }

    public String getSessionName() {
        return sessionName;
    }

    @Override
    public boolean equals(Object obj) {
        boolean res = false;
        if (obj instanceof ConnectionInfo) {
            ConnectionInfo ci = (ConnectionInfo) obj;
            if (ci.database.equals(this.database)
                    && ((ci.userName == null) ? (this.userName == null) : ci.userName.equals(this.userName))) {
                res = ((ci.password == null) ? (this.password == null) : ci.password
                        .equals(this.password))
                        && ((ci.sessionName == null) ? (this.sessionName == null) : ci.sessionName
                        .equals(this.sessionName));
            }
        }
        return res;
    }

    public boolean equalsWithoutSessionName(Object obj) {
        boolean res = false;
        if (obj instanceof ConnectionInfo) {
            ConnectionInfo ci = (ConnectionInfo) obj;
            if (ci.database.equals(this.database)
                    && ((ci.userName == null) ? (this.userName == null) : ci.userName.equals(this.userName))) {
                res = ((ci.password == null) ? (this.password == null) : ci.password
                        .equals(this.password));
            }
        }
        return res;
    }

    @Override
    public int hashCode() {
        // Mixes only database, host and user, all of which equals also compares. This keeps equal
        // instances hashing alike even when their session names differ.
        return this.database.hashCode() ^ this.database.getHost().hashCode() ^ ((this.userName == null) ? 0 : this.userName.hashCode());
    }

    /**
     * Clone "this" to a new ConnectionInfo object
     * @return ConnectionInfo object the clone.
     */
    public Object cloneMe() {
        ConnectionInfo c = new ConnectionInfo(database, userName, password, loidBatchSize, sessionName, secondaryDatabase, secondaryUserName, secondaryPassword, clientPID);
        c.connectionIndex = this.connectionIndex;
        return c;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    /**
     * Reports true whenever a secondary database is set, even one with an empty name that did not
     * produce an FTS-style name.
     */
    public boolean isFTS() {

        return (secondaryDatabase != null ? true : false);
    }

    /**
     * Falls back to "localhost" when the local host cannot be resolved. The failure is only
     * logged.
     */
    public static String resolveCanonicalLocalhost() {
        String localhost = "localhost";
        try {
            localhost = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            if (LOGGING) {
                LOGGER.severe("Can't get localhost name");
            }
        }
        return localhost;
    }

    public int getClientPID() {
        return clientPID;
    }

    public int getConnectionIndex() {
        return connectionIndex;
    }

    public void setConnectionIndex(int connectionIndex) {
        this.connectionIndex = connectionIndex;
    }

    public static final int MAX_NAME_LENGTH = 255;

}
