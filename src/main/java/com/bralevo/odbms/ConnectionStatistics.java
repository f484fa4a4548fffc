/*
 * Holds an immutable snapshot of a named connection pool's counters and allocation wait times.
 * Only code in this package can build one, through the package-private constructor. Callers read
 * the values through getters, and diff subtracts one snapshot from another field by field to give
 * the change between two readings. equals compares the name and all eleven numeric fields,
 * toString renders them on one line, and every field is final, so a snapshot never changes after
 * it is built.
 */
package com.bralevo.odbms;

import java.io.Serializable;

/**
 * Statistics for a factory's connection pool.
 */
public final class ConnectionStatistics implements Serializable {

    /**
     * Label that diff copies unchanged from the left-hand snapshot into its result.
     */
    private final String _name;
    private final int _totalActiveConnections;
    private final int _totalAllocatedConnections;
    private final int _totalConnectionFailures;
    private final int _totalInvalidatedConnections;
    private final int _totalConnectionRetries;
    /**
     * Kept separate from _totalConnectionIdleTimeouts; the constructor, diff, equals and toString
     * each treat the two as distinct counters.
     */
    private final int _totalAllocatedConnectionIdleTimeouts;
    private final int _totalConnectionIdleTimeouts;
    /**
     * Filled from the constructor's totalConnectionRefusals parameter and read back by
     * getTotalAllocationTimeouts.
     */
    private final int _totalConnectionAllocationTimeouts;
    private final int _totalConnectionAllocationFailures;
    /**
     * Filled from the constructor's maxConnectionRefusalWaitTime parameter; this and the average
     * are longs, while every counter is an int.
     */
    private final long _maxConnectionAllocationWaitTime;
    private final long _averageConnectionAllocationWaitTime;

    /**
     * Package-private, so only classes in com.bralevo.odbms create snapshots. Arguments are stored
     * as given, in declared order. The three refusal-named parameters fill the allocation timeout
     * count and the maximum and average allocation wait fields.
     */
    ConnectionStatistics(String name,
            int totalActiveConnections,
            int totalAllocatedConnections,
            int totalConnectionFailures,
            int totalInvalidatedConnections,
            int totalConnectionRetries,
            int totalAllocatedConnectionIdleTimeouts,
            int totalConnectionIdleTimeouts,
            int totalConnectionRefusals,
            int totalConnectionAllocationFailures,
            long maxConnectionRefusalWaitTime,
            long averageConnectionRefusalWaitTime) {
        this._name = name;
        this._totalActiveConnections = totalActiveConnections;
        this._totalAllocatedConnections = totalAllocatedConnections;
        this._totalConnectionFailures = totalConnectionFailures;
        this._totalInvalidatedConnections = totalInvalidatedConnections;
        this._totalConnectionRetries = totalConnectionRetries;
        this._totalAllocatedConnectionIdleTimeouts =
                totalAllocatedConnectionIdleTimeouts;
        this._totalConnectionIdleTimeouts = totalConnectionIdleTimeouts;
        this._totalConnectionAllocationTimeouts =
                totalConnectionRefusals;
        this._totalConnectionAllocationFailures =
                totalConnectionAllocationFailures;
        this._maxConnectionAllocationWaitTime =
                maxConnectionRefusalWaitTime;
        this._averageConnectionAllocationWaitTime =
                averageConnectionRefusalWaitTime;
    }

    /**
     * Find the difference between all of the counters. Only the counters are
     * diffed, the name is retained from this object.
     */
    public ConnectionStatistics diff(ConnectionStatistics rhs) {
        // Subtracts rhs from this snapshot field by field, so the earlier reading goes in as rhs:
        // 10 active connections now and 4 before gives 6. A larger rhs value yields a negative
        // result. The maximum and average wait fields are subtracted the same way as the counters.
        // A null rhs throws NullPointerException.
        return new ConnectionStatistics(_name,
                _totalActiveConnections - rhs._totalActiveConnections,
                _totalAllocatedConnections - rhs._totalAllocatedConnections,
                _totalConnectionFailures - rhs._totalConnectionFailures,
                _totalInvalidatedConnections - rhs._totalInvalidatedConnections,
                _totalConnectionRetries - rhs._totalConnectionRetries,
                _totalAllocatedConnectionIdleTimeouts -
                        rhs._totalAllocatedConnectionIdleTimeouts,
                _totalConnectionIdleTimeouts -
                        rhs._totalConnectionIdleTimeouts,
                _totalConnectionAllocationTimeouts -
                        rhs._totalConnectionAllocationTimeouts,
                _totalConnectionAllocationFailures -
                        rhs._totalConnectionAllocationFailures,
                _maxConnectionAllocationWaitTime -
                        rhs._maxConnectionAllocationWaitTime,
                _averageConnectionAllocationWaitTime -
                        rhs._averageConnectionAllocationWaitTime);
    }

    /** Name these statistics belong to. */
    public String getName() {
        return _name;
    }

    /** Total number of active connections. */
    public int getTotalActiveConnections() {
        return _totalActiveConnections;
    }

    /** Total number of allocated connections. */
    public int getTotalAllocatedConnections() {
        return _totalAllocatedConnections;
    }

    /** Total number of invalidated connections. */
    public int getTotalInvalidatedConnections() {
        return _totalInvalidatedConnections;
    }

    /** Total number of connection attempts that were retried. */
    public int getTotalConnectionRetries() {
        return _totalConnectionRetries;
    }

    /** Total number of errors when opening a connection. */
    public int getTotalConnectionFailures() {
        return _totalConnectionFailures;
    }

    /** Maximum wait time for an available connection. */
    public long getMaxAllocationWaitTime() {
        // Returns the value the constructor took from its maxConnectionRefusalWaitTime argument,
        // or a difference of such values when this snapshot came from diff.
        return _maxConnectionAllocationWaitTime;
    }

    /** Average wait time for an available connection. */
    public long getAverageAllocationWaitTime() {
        return _averageConnectionAllocationWaitTime;
    }

    /** Number of connection allocations that timed out. */
    public int getTotalAllocationTimeouts() {
        // Returns the value the constructor took from its totalConnectionRefusals argument.
        return _totalConnectionAllocationTimeouts;
    }

    /** Number of errors while trying to allocate a connection. */
    public int getTotalAllocationFailures() {
        return _totalConnectionAllocationFailures;
    }

    /** Total number of connection idle timeouts. */
    public int getTotalConnectionIdleTimeouts() {
        return _totalConnectionIdleTimeouts;
    }

    /** Total number of allocated connection idle timeouts. */
    public int getTotalAllocatedConnectionIdleTimeouts() {
        return _totalAllocatedConnectionIdleTimeouts;
    }

    public String toString() {
        // Seeds the buffer with the name, then appends each field in declaration order, giving for
        // example "pool: ActiveConnections=3, AllocatedConnections=5, ..., AverageWaitTime=12".
        StringBuffer buffer = new StringBuffer(_name);
        buffer.append(": ");
        buffer.append("ActiveConnections=").append(_totalActiveConnections);
        buffer.append(", AllocatedConnections=").
                append(_totalAllocatedConnections);
        buffer.append(", ConnectionFailures=").
                append(_totalConnectionFailures);
        buffer.append(", InvalidatedConnections=").
                append(_totalInvalidatedConnections);
        buffer.append(", ConnectionRetries=").
                append(_totalConnectionRetries);
        buffer.append(", AllocatedConnectionIdleTimeouts=").
                append(_totalAllocatedConnectionIdleTimeouts);
        buffer.append(", ConnectionIdleTimeouts=").
                append(_totalConnectionIdleTimeouts);
        buffer.append(", AllocationTimeouts=").
                append(_totalConnectionAllocationTimeouts);
        buffer.append(", AllocationFailures=").
                append(_totalConnectionAllocationFailures);
        buffer.append(", MaxWaitTime=").
                append(_maxConnectionAllocationWaitTime);
        buffer.append(", AverageWaitTime=").
                append(_averageConnectionAllocationWaitTime);
        return buffer.toString();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ConnectionStatistics) {
            ConnectionStatistics rhs = (ConnectionStatistics) obj;
            // Equal only when the other object is also a ConnectionStatistics with the same name
            // and the same value in all eleven numeric fields. A snapshot produced by diff equals
            // a directly built one only if every difference matches.
            if (_name.equals(rhs._name) &&
                    _totalActiveConnections == rhs._totalActiveConnections &&
                    _totalAllocatedConnections == rhs._totalAllocatedConnections &&
                    _totalConnectionFailures == rhs._totalConnectionFailures &&
                    _totalInvalidatedConnections == rhs._totalInvalidatedConnections &&
                    _totalConnectionRetries == rhs._totalConnectionRetries &&
                    _totalAllocatedConnectionIdleTimeouts ==
                            rhs._totalAllocatedConnectionIdleTimeouts &&
                    _totalConnectionIdleTimeouts ==
                            rhs._totalConnectionIdleTimeouts &&
                    _totalConnectionAllocationTimeouts ==
                            rhs._totalConnectionAllocationTimeouts &&
                    _totalConnectionAllocationFailures ==
                            rhs._totalConnectionAllocationFailures &&
                    _maxConnectionAllocationWaitTime ==
                            rhs._maxConnectionAllocationWaitTime &&
                    _averageConnectionAllocationWaitTime ==
                            rhs._averageConnectionAllocationWaitTime) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public int hashCode() {
        // A constant hash keeps hashCode consistent with equals for any two snapshots, since equal
        // snapshots always share it.
        return 0;
    }

}
