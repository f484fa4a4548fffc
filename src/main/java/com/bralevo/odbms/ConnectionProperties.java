package com.bralevo.odbms;

import java.io.Serializable;
import java.util.Properties;

public final class ConnectionProperties implements Serializable, Cloneable {

    /**
     * A shared, mutable instance: its setters change the defaults for everyone who holds it.
     */
    public static final ConnectionProperties DEFAULT_PROPERTIES =
            new ConnectionProperties();
    
    /**
     * Wait forever for connection/session allocation
     */
    public static final int INFINITE_TIMEOUT = -1;
    
    /**
     * Do not wait at all.
     */
    public static final int IMMEDIATE_TIMEOUT = 0;
    
    /** 
     * Property for SocketManager. Max number of connections/session.
     */
    public static final String MAX_ACTIVE = "MaxActive";

    /** 
     * Property for SocketManager. Currently not supported.
     * Minimum number of connections/session.
     */
    public static final String MIN_ACTIVE = "MinActive";
    
    /**
     * Property for SocketManager. Waiting time limit for 
     * connection/session allocation, 
     * {@link ConnectionProperties#INFINITE_TIMEOUT} or {@link ConnectionProperties#IMMEDIATE_TIMEOUT}
     */
    public static final String ALLOCATION_WAIT = "MsWait";

    /**
     * Property for SocketManager. Not currently supported.
     * Threshold in ms to evict idle connection/session objects.
     */
    public static final String IDLE_TIMEOUT = "IdleTimeout";

    /**
     * Property for SocketManager. Timeout in ms for socket connections
     */
    public static final String CONNECT_TIMEOUT = "ConnectTimeout";
    
    /**
     * Property for SocketManager. Timeout in ms for socket reads and writes
     */    
    public static final String NETWORK_TIMEOUT = "NetworkTimeout";

    /**
     * Property for SocketManager. If a socket connection fails for any reason
     * retry as many times as specified. <b>Total</b> waiting time will be
     * {@link ConnectionProperties#CONNECT_RETRY_COUNT} * {@link ConnectionProperties#CONNECT_RETRY_WAIT}
     */    
    public static final String CONNECT_RETRY_COUNT = "ConnectRetryCount";
    
    /**
     * Property for SocketManager. Time to wait between retrying a connection
     * @see {@link ConnectionProperties#CONNECT_RETRY_COUNT}
     */
    public static final String CONNECT_RETRY_WAIT = "ConnectRetryWait";
    
    /**
     * Property for SocketManager. Time to keep idle connections alive
     */
    public static final String ALLOCATED_IDLE_TIMEOUT =
            "AllocatedIdleTimeout";
    
    /**
     * These fields are package-visible so that same-package code can read them directly.
     */
    int _maxActive = 10;
    
    int _maxWait = 0;
    
    int _connectTimeout = 0;
    
    int _networkTimeout = 0;
    
    int _connectRetryCount = 0;
    
    int _connectRetryWait = 100;
    
    int _allocatedIdleTimeout = 0;

    private int threadPoolSize;
    private boolean suppressSchemaModificationDetection;

    public ConnectionProperties() {
    }
    
    /**
     * A missing or null property keeps the field default. A non-numeric value throws
     * NumberFormatException.
     */
    ConnectionProperties(Properties props) {
        if (props == null)
            return;
        String prop = props.getProperty(MAX_ACTIVE);
        if (prop != null) {
            _maxActive = Integer.parseInt(prop);
            // Clamped so the pool always allows at least one connection.
            if (_maxActive < 1)
                _maxActive = 1;
        }

        prop = props.getProperty(ALLOCATION_WAIT);
        if (prop != null) {
            // Values below -1 collapse to INFINITE_TIMEOUT.
            _maxWait = Math.max(-1, Integer.parseInt(prop));
        }

        prop = props.getProperty(CONNECT_TIMEOUT);
        if (prop != null) {
            // Negative values keep the default of 0. This applies to each Math.max below: a parsed
            // value can only raise a field above its default, never lower it.
            _connectTimeout = Math.max(_connectTimeout, Integer.parseInt(prop));
        }

        prop = props.getProperty(NETWORK_TIMEOUT);
        if (prop != null) {
            _networkTimeout = Math.max(_networkTimeout, Integer.parseInt(prop));
        }

        prop = props.getProperty(CONNECT_RETRY_COUNT);
        if (prop != null) {
            _connectRetryCount =
                    Math.max(_connectRetryCount, Integer.parseInt(prop));
        }

        prop = props.getProperty(CONNECT_RETRY_WAIT);
        if (prop != null) {
            // Because the default here is 100, configured retry waits below 100 are raised to 100.
            _connectRetryWait =
                    Math.max(_connectRetryWait, Integer.parseInt(prop));
        }
        prop = props.getProperty(ALLOCATED_IDLE_TIMEOUT);
        if (prop != null) {
            _allocatedIdleTimeout =
                    Math.max(_allocatedIdleTimeout, Integer.parseInt(prop));
        }
    }
    
    public int getAllocatedIdleTimeout() {
        return _allocatedIdleTimeout;
    }

    public int getConnectRetryCount() {
        return _connectRetryCount;
    }

    public int getConnectRetryWait() {
        return _connectRetryWait;
    }

    public int getConnectTimeout() {
        return _connectTimeout;
    }

    public int getMaxActive() {
        return _maxActive;
    }

    public int getMaxWait() {
        return _maxWait;
    }

    public int getNetworkTimeout() {
        return _networkTimeout;
    }

    public void setAllocatedIdleTimeout(int i) {
        _allocatedIdleTimeout = i;
    }

    public void setConnectRetryCount(int i) {
        _connectRetryCount = i;
    }

    public void setConnectRetryWait(int i) {
        _connectRetryWait = i;
    }

    public void setConnectTimeout(int i) {
        _connectTimeout = i;
    }

    /**
     * Setters skip the clamping done when parsing Properties, so out-of-range values are stored as
     * given.
     */
    public void setMaxActive(int i) {
        _maxActive = i;
    }

    public void setMaxWait(int i) {
        _maxWait = i;
    }

    public void setNetworkTimeout(int i) {
        _networkTimeout = i;
    }

    /**
     * The size of the internal thread pool.
     * 
     * @return the number of threads.
     */
    public int getThreadPoolSize() {
        return threadPoolSize;
    }

    /**
     * Sets the size of the internal thread pool (default is 0).
     * 
     * @param threadPoolSize
     *            number of threads to use for asynchronous execution.
     */
    public void setThreadPoolSize(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

    /**
     * Is the schema modification detection related queries suppressed.
     * 
     * @return <code>true</code>
     *         {@link #setSuppressSchemaModificationDetection(boolean)} has
     *         been called with <code>true</code>. Default value is
     *         <code>false</code>.
     */
    public boolean isSuppressSchemaModificationDetection() {
        return suppressSchemaModificationDetection;
    }

    /**
     * If <code>true</code> DO NOT backup and check data schemas in the
     * connected database. Default value is <code>false</code>.
     */
    public void setSuppressSchemaModificationDetection(
            boolean suppressSchemaModificationDetection) {
        this.suppressSchemaModificationDetection = suppressSchemaModificationDetection;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append('[');
        buf.append(MAX_ACTIVE);
        buf.append('=');
        buf.append(_maxActive);
        buf.append("], ");
        
        buf.append('[');
        buf.append(ALLOCATION_WAIT);
        buf.append('=');
        buf.append(_maxWait);
        buf.append("], ");

        buf.append('[');
        buf.append(CONNECT_TIMEOUT);
        buf.append('=');
        buf.append(_connectTimeout);
        buf.append("], ");

        buf.append('[');
        buf.append(NETWORK_TIMEOUT);
        buf.append('=');
        buf.append(_networkTimeout);
        buf.append("], ");

        buf.append('[');
        buf.append(CONNECT_RETRY_COUNT);
        buf.append('=');
        buf.append(_connectRetryCount);
        buf.append("], ");

        buf.append('[');
        buf.append(CONNECT_RETRY_WAIT);
        buf.append('=');
        buf.append(_connectRetryWait);
        buf.append("], ");

        buf.append('[');
        buf.append(ALLOCATED_IDLE_TIMEOUT);
        buf.append('=');
        buf.append(_allocatedIdleTimeout);
        buf.append(']');

        return buf.toString();
    }

    public ConnectionProperties cloneMe() {
        ConnectionProperties cp = new ConnectionProperties();
        cp._allocatedIdleTimeout = _allocatedIdleTimeout;
        cp._connectRetryCount = _connectRetryCount;
        cp._connectRetryWait = _connectRetryWait;
        cp._connectTimeout = _connectTimeout;
        cp._maxActive = _maxActive;
        cp._maxWait = _maxWait;
        cp._networkTimeout = _networkTimeout;
        cp.suppressSchemaModificationDetection = suppressSchemaModificationDetection;
        cp.threadPoolSize = threadPoolSize;
        return cp;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ConnectionProperties) {
            ConnectionProperties d = (ConnectionProperties) obj;
            // Compares only the seven pool and socket settings. The thread pool size and schema
            // flag do not affect equality.
            return (d._allocatedIdleTimeout == _allocatedIdleTimeout)
                    && (d._connectRetryCount == _connectRetryCount)
                    && (d._connectRetryWait == _connectRetryWait)
                    && (d._connectTimeout == _connectTimeout)
                    && (d._maxActive == _maxActive)
                    && (d._maxWait == _maxWait)
                    && (d._networkTimeout == _networkTimeout);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        // A constant hash is consistent with equals because the fields are mutable. All instances
        // share one hash bucket.
        return 0;
    }

}
