/*
 * Allocates datastore managers over one primary datastore plus any extra datastores added before
 * the first manager is handed out. The constructor configures the primary connection through a
 * PooledConnectionFactory, gives it index 0, and records its DatastoreInfo in the URL map, the
 * info list and the schema repository; connect repeats this for each further datastore. Calling
 * getDatastoreManager freezes the set of connections. close shuts the managers held in _allocated
 * and the connection pool, after which allocation throws. connect, close and both
 * getDatastoreManager methods are synchronized on the factory.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.SchemaRepository;
import com.bralevo.odbms.net.NetStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A factory used to allocate new datastore managers. The factory must be closed
 * when it is no longer required to release any resources associated with it.
 */
public final class DatastoreManagerFactory {

    private static final boolean LOGGING =
        PackageHelper.isLogging();
    private static final Logger LOGGER =
        PackageHelper.getLogger();
    private static final String LOGNAME =
        DatastoreManagerFactory.class.getName();


    /**
     * Holds the managers that close() shuts down; it is emptied once they are closed.
     */
    final Set _allocated = new HashSet();

    /** Network statistics. */
    final NetStatistics _statistics;

    /** Bralevo Network Schema Repository models. */
    final SchemaRepository _repository;

    /** Used to allocate and free connections. */
    final PooledConnectionFactory _connectionFactory;

    /** Connection info by connection number. */
    final List _connections = new ArrayList();

    /** Url to info mapping. */
    final HashMap url2DatastoreInfo = new HashMap();

    /**
     * Holds the infos in registration order with the primary first, and backs getAllDatastoreInfo.
     */
    final List datastoreInfos = new ArrayList();

    /**
     * True if this factory is closed and cannot be used to allocate
     * DatastoreManager instances.
     */
    boolean _isClosed;

    /**
     * Connections can only be added until the first DatastoreManager is
     * allocated.
     */
    boolean _isFrozen;

    boolean isFTS;

    /**
     * Null unless the properties ask for a pool of at least one thread; it is passed to the
     * connection factory either way.
     */
    final ExecutorService executor;

    public DatastoreManagerFactory(ConnectionInfo cinfo, ConnectionProperties properties) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "DatastoreManagerFactory", cinfo);
        }

        if (LOGGING) {
            LOGGER.log(Level.INFO, "Connection info for primary datastore is [{0}]", cinfo);
        }

        _connections.add(cinfo);
        if (properties != null) {
            // A requested size of 25 gives 10 core threads and at most 25, with idle ones kept for
            // 10000 seconds; a size of 4 gives 4 core threads and at most 4.
            if (properties.getThreadPoolSize() >= 1) {
                executor = new ThreadPoolExecutor(Math.min(10, properties.getThreadPoolSize()),
                        properties.getThreadPoolSize(), 10000, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(), new DaemonThreadFactory());
            } else {
                executor = null;
            }
        } else {
            executor = null;
        }
        _connectionFactory = new PooledConnectionFactory(executor);

        _repository = new SchemaRepository();

        // The map, list and repository all record the info returned here, so configuration comes
        // before the index is set and the info is registered.
        DatastoreInfo di = _connectionFactory.configure(cinfo, properties);
        cinfo.setConnectionIndex(0);
        di.setConnectionIndex(0);

        url2DatastoreInfo.put(di.getDatabase(), di);
        // The null key also maps to the primary, which lets getDatastoreInfoForDatabase(null)
        // return it without knowing its Database.
        url2DatastoreInfo.put(null, di);
        datastoreInfos.add(di);

        _repository.allocateModel(di);

        // Any value of the bralevo.statistics system property turns statistics on; the value
        // itself is only logged.
        if (System.getProperty("bralevo.statistics") != null) {
            _statistics = new NetStatistics(toString());
            if (LOGGING) {
                LOGGER.log(Level.INFO, "Statistics enabled for [{0}]",
                    System.getProperty("bralevo.statistics"));
            }
        }
        else {
            _statistics = null;
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "DatastoreManagerFactory");
        }
    }

    /**
     * Wraps the default thread factory but marks each thread as daemon, so pool threads do not
     * keep the JVM running.
     */
    private static class DaemonThreadFactory implements ThreadFactory {
        private final ThreadFactory del = Executors.defaultThreadFactory();

        public Thread newThread(final Runnable r) {
            final Thread trd = del.newThread(r);
            trd.setDaemon(true);
            return trd;
        }
    }

    /**
     * Adds another datastore after the primary. It throws once the factory is closed or once any
     * manager has been allocated.
     */
    public synchronized void connect(ConnectionInfo  cinfo, ConnectionProperties properties) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "connect", cinfo);
        }

        if (_isClosed) {
            throw PackageHelper.logException(LOGNAME, "connect",
                new DatastoreException("ALREADY_CLOSED"));
        }

        if (_isFrozen) {
            throw new DatastoreException("FACTORY_FROZEN");
        }

        _connections.add(cinfo);
        DatastoreInfo di = _connectionFactory.configure(cinfo, properties);
        // The index is the list position after adding, so the first call after construction gives
        // 1, the next gives 2, and so on. The same index goes on both the ConnectionInfo and the
        // DatastoreInfo.
        cinfo.setConnectionIndex(_connections.size() - 1);
        di.setConnectionIndex(cinfo.getConnectionIndex());

        // Unlike the primary, later datastores can be reached only by their own Database key.
        url2DatastoreInfo.put(di.getDatabase(), di);
        datastoreInfos.add(di);

        _repository.allocateModel(di);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "connect");
        }
    }

    /**
     * Close this factory and release any resources that it allocated. Any
     * DatastoreManager instances still allocated that were allocated by this
     * factory are closed.
     */
    public synchronized void close() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "close");
        }

        // Guarded by _isClosed, so a second call does nothing.
        if (!_isClosed) {
            for (Iterator iter = _allocated.iterator(); iter.hasNext();) {
                DatastoreManager dm = (DatastoreManager) iter.next();
                dm.close();
            }
            _allocated.clear();

            if (_connectionFactory != null) {
                _connectionFactory.close();
            }

            _isClosed = true;
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "close");
        }
    }

    /**
     * Allocate a new DatastoreManager for this factory.
     */
    public synchronized DatastoreManager getDatastoreManager() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getDatastoreManager");
        }

        if (_isClosed) {
            throw new DatastoreException("ALREADY_CLOSED");
        }

        // From here on connect throws FACTORY_FROZEN.
        _isFrozen = true;

        DatastoreManager dm = new DatastoreManagerImp(this);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getDatastoreManager");
        }
        return dm;
    }

    /**
     * Goes through the same closed check and freeze as the no-argument form before building a
     * DatastoreManagerImp over this factory.
     */
    public synchronized DatastoreManager getDatastoreManager(String sessionName) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getDatastoreManager");
        }

        if (_isClosed) {
            throw new DatastoreException("ALREADY_CLOSED");
        }

        _isFrozen = true;

        DatastoreManager dm = new DatastoreManagerImp(this);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getDatastoreManager");
        }
        return dm;
    }

    /**
     * Delegates to the pooled connection factory, as do addMetrics and sampleMetrics.
     */
    public ConnectionStatistics[] getConnectionStatistics() {
        return _connectionFactory.getConnectionStatistics();
    }

    public void addMetrics(List list, ConnectionInfo ci, boolean usePrefix) {
        _connectionFactory.addMetrics(list, ci, usePrefix);
    }

    public void sampleMetrics(int[][] buf, int pos, ConnectionInfo  ci) {
        _connectionFactory.sampleMetrics(buf, pos, ci);
    }

    /**
     * A null url gives the primary info. Any other url not registered by the constructor or by
     * connect throws DatastoreException rather than returning null.
     */
    public DatastoreInfo getDatastoreInfoForDatabase(Database url) {
        if (url == null) {
            return (DatastoreInfo) url2DatastoreInfo.get(null);
        }
        DatastoreInfo di = (DatastoreInfo) url2DatastoreInfo.get(url);
        if (di == null) {
            throw new DatastoreException("can't find opened database for url: " + url);
        }
        return di;
    }

    /**
     * Copies the list into a new array, so callers cannot change the registered infos through it.
     */
    public DatastoreInfo[] getAllDatastoreInfo() {
        DatastoreInfo[] dia = (DatastoreInfo[])
            datastoreInfos.toArray(new DatastoreInfo[datastoreInfos.size()]);
        return dia;
    }

    public SchemaRepository getSchemaRepository() {
        return _repository;
    }



}
