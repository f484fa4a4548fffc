package com.bralevo.odbms;

import java.util.concurrent.ExecutorService;

/**
 * <code>ConnectionFactory</code> is a factory that creates
 * Connections, pooling them where necessary.
 * 
 * <p>The following properties will be used in configure() :
 * <table>
 * <tr><td><b>MaxActive</b></td><td>Obj db connection/session pooling property</td></tr>
 * <tr><td><b>MsWait</b></td><td>Obj db connection/session pooling property</td></tr>
 * <tr><td><b>ConnectTimeout</b></td><td>Obj db socket connection property</td></tr>
 * <tr><td><b>NetworkTimeout</b></td><td>Obj db socket read/write property</td></tr>
 * <tr><td><b>ConnectRetryCount</b></td><td>Obj db socket connection property</td></tr>
 * <tr><td><b>ConnectRetryWait</b></td><td>Obj db socket connection property</td></tr>
 * </table>
 * </p>
 */

public interface ConnectionFactory {

    /**
     * Do whatever is required to configure a connection to the database
     * described by the info object. If the correct DatastoreInfo for the
     * desired database is already configured. Then it should be returned.
     */
    public DatastoreInfo configure(ConnectionInfo info,
            ConnectionProperties props);

    /**
     * Configure and return DatastoreInfo for the database described by
     * info without opening a connection.
     */
    public DatastoreInfo getDatastoreInfo(ConnectionInfo info);

    /**
     * Release any resources like sockets, threads etc.
     */
    public void close();

    /**
     * Allocate a <code>Connection</code> to the database described by the
     * <code>ConnectionInfo</code> object.The created memory
     * management object can used any number of times and passed to other
     * methods. But, when the transaction is done the connection
     * must be released using
     * {@link  #releaseConnection releaseConnection(Connection con) }
     * or by {@link #close close()} and {@link #allocateConnection}
     * called again.<i>configure</i> must be called before
     * the first call to <code>allocateConnection</code>.
     * @param info object describing the database to connect to
     * @return Connection created
     * @see #configure
     * @see #releaseConnection
     * @see #close
     */
    public Connection allocateConnection(ConnectionInfo info);

    /**
     * Returns a <code>Connection</code> which is allocated with
     * {@link #allocateConnection allocateConnection}. It may store the
     * connection back to the pool or close it. Any pending transaction
     * will be rolled back and the session reset before the connection
     * is put into the pool.
     *
     * @param   con object corresponding to the database this method frees to
     * @see #allocateConnection
     */
    public void releaseConnection(Connection con);

    /**
     * Invalidate a  <code>Connection</code> which is allocated with
     * {@link #allocateConnection allocateConnection}. It should be a
     * <code>Connection</code> which is server instance aware and has
     * received a failover event. Invalidating the connection means that
     * it will be removed by the connection factory implementation to ensure 
     * that this connection will be not issued again.<p>
     * If {@link #invalidateConnection invalidateConnection} is called
     * with a connection, the session with the server is terminated no matter
     * how {@link #releaseConnection releaseConnection} would handle it.
     * 
     * @param   con object corresponding to the database this method frees to
     * @see #allocateConnection
     * @see #releaseConnection
     */
    public void invalidateConnection(Connection con);

    /**
     * Close all allocated resources. Connections must be freed with
     * {@link  #releaseConnection releaseConnection(Connection con) }
     * before this method call.
     */
    public void close(ConnectionInfo info, boolean unsharedOnly);

    /**
     * Generate statistics about allocated Connections at the moment.
     */
    ConnectionStatistics[] getConnectionStatistics();

    /**
     * Returns the executor used for asynchronous execution.
     */
    ExecutorService getExecutor();
}
