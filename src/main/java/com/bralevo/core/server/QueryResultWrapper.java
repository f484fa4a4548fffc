package com.bralevo.core.server;

/**
 * Marker interface for the wrapper of a query result.
 */
public interface QueryResultWrapper {
}
