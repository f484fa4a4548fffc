package com.bralevo.odbms;

import com.bralevo.odbms.common.LogManager;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.IRequest;
import com.bralevo.odbms.net.LoidUtil;
import com.bralevo.odbms.net.RPC;

import java.util.List;

/**
 * This class provides various helper functions for code in this package.
 */

final class PackageHelper {
	
	/**
	 * Fixed at class load; every class in this package takes its logging flag from here.
	 */
	private static final boolean LOGGING = LogManager.isLogging();
    private static final Logger LOGGER = LogManager.getLogger("com.bralevo.odbms");

	/**
	 * Tells you if logging is configured.
	 * 
	 * @return true if logging is configured.
	 */
    static boolean isLogging() {
		return LOGGING;
	}

	/**
	 * Gets the package logger, this should only be called after checking if logging has
	 * been configured.
	 * 
	 * @return The package logger.
	 */
	static Logger getLogger() {
		return LOGGER;
	}
	
    /**
     * When a completed <code>RPC</code> object indicates a error this
     * method constructs an <code>DatastoreException</code> using the information
     * in the class name, error code and error stack of rpc. If no error was reported
     * then no excpetion is thrown.
     * @param source The calling source name.
     * @param method The calling method name.
     * @param rpc The completed <code>RPC</code>.
     * @param info ConnectionInfo for exception.
     * @param dInfo DatastoreInfo for exception.
     */
     static void throwIfDatastoreError(String source, final String method, RPC rpc, ConnectionInfo info, DatastoreInfo dInfo) {
        if (rpc.getError() != 0) {
           DatastoreException e = new DatastoreException(rpc.getError(), rpc.getClass().getName(), info.getName(), dInfo, rpc.getErrorStack());
		   if (LOGGING) {
				LOGGER.throwing(source, method, e);
		   }
           throw e;
        }
     }
     
     /**
      * When a completed <code>IRequest</code> object indicates a error this
      * method constructs an <code>DatastoreException</code> using the information
      * in the class name, error code and error stack of rpc. If no error was reported
      * then no excpetion is thrown.
      * @param source The calling source name.
      * @param method The calling method name.
      * @param request Completed request.
      * @param info ConnectionInfo for exception.
      * @param dInfo DatastoreInfo for exception.
      */
     static void throwIfDatastoreError(final String source, final String method, final IRequest request, ConnectionInfo info, final DatastoreInfo dInfo) {
        if (request.getError() != 0) {
           DatastoreException e = new DatastoreException(request.getError(), request.getRpcClassName(), info.getName(), dInfo, request.getErrorStack());
		   if (LOGGING) {
				LOGGER.throwing(source, method, e);
		   }
           throw e;
        }
     }     
     
     /**
      * When a collection of exceptions have occurred this method wraps them up as a
      * multiple exception or throws the single exception if there is only one exception in the list.
      * If the list is empty nothing is thrown.
      * @param source The calling source class.
      * @param method The calling method name.
      * @param exceptions The <code>List</code> of exceptions.
      */
     static void throwIfNestedExceptions(final String source, final String method, final List exceptions) {
     	DatastoreException e;
		// An empty list throws nothing; one entry is thrown as it stands rather than wrapped.
		if (!exceptions.isEmpty()) {
			if (exceptions.size() > 1) {
			   // Each entry must be a DatastoreException, otherwise the array store or cast fails.
			   e = new DatastoreException((DatastoreException[]) exceptions.toArray(new DatastoreException[exceptions.size()]));
			   if (LOGGING) {
				    LOGGER.throwing(source, method, e);
			   }
			   throw e;
			} else {
			   if (LOGGING) {
			   		LOGGER.throwing(source, method, (DatastoreException) exceptions.get(0));
			   }
			   throw (DatastoreException) exceptions.get(0);
			}
		}
     }
     
     /**
      * Logs the given runtime exception as a throwing message when a callsite throws an exception.
      * 
      * @param method The calling method name.
      * @param source The calling source name.
      * @param e The runtime exception.
      * @return The exception as given by <code>e</code>
      */
	static RuntimeException logException(final String source, final String method, final RuntimeException e) {
		if (LOGGING) {
			LOGGER.throwing(source, method, e);
		}
		// Returned so call sites can write throw logException(...).
		return e;
	}
	
	/**
	 * Formats a loid into a string format for the call site.
	 * 
	 * @param loid The loid.
	 * @return The string format.
	 */
	static String asString(final long loid) {
		return LoidUtil.asString(loid);
	}

}
