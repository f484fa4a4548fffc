/*
 * Creates a ServerAdministration for a server URL. It chooses an administration class name from
 * the URL prefix and then calls that class's constructor that takes the URL string. The class is
 * loaded through ClassHelper with the system class loader. Failures are either rethrown unchanged
 * or wrapped by BindingSupportImpl.internal.
 */
package com.bralevo.core.storagemanager;

import com.bralevo.admin.ServerAdministration;
import com.bralevo.core.common.BindingSupportImpl;
import com.bralevo.core.util.classhelper.ClassHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class AdministrationFactory {


	private static final String vdsServerAdministration = "com.bralevo.core.vds.admin.VdsServerAdministration";

	public static final String VOD_PREFIX = "bralevo:";
	public static final String JDBC_PREFIX = "jdbc:";
	
	private static ClassLoader getClassLoader() {
		ClassLoader classLoader = null;
	    if (classLoader == null)
	    	classLoader = ClassLoader.getSystemClassLoader();
	    return classLoader;
	}

	/**
	 * Any URL not starting with jdbc: falls back to the VDS administration class, not only
	 * bralevo: URLs.
	 */
	private static String getAdministrationClass(String server) {
		// A URL starting with bralevo: gets the VDS class directly, and any URL matching neither
		// prefix gets it too.
		if (server.startsWith(VOD_PREFIX)) {
			return vdsServerAdministration;
		} else if (server.startsWith(JDBC_PREFIX)) {
			BindingSupportImpl.getInstance().notImplemented("ServerAdministration is not yet implemented");
			return null;
		}
		return vdsServerAdministration;
	}

	public static ServerAdministration createServerAdministration(String url) {
		ServerAdministration admin = null;
		String className = getAdministrationClass(url);
		try {
			// The constructor looked up takes a single String, so every administration class must
			// declare a public constructor of that shape.
			Constructor cons = ClassHelper.get().classForName(className, true,
					getClassLoader()).getConstructor( new Class[]{String.class});
			admin = (ServerAdministration) cons.newInstance(new Object[]{url});
			return admin;
		} catch (Throwable e) {
			// errors other than OutOfMemoryError are rethrown unchanged
			if	(!BindingSupportImpl.getInstance().isError(e) || BindingSupportImpl.getInstance().isOutOfMemoryError(e) ) {
				// Reached for non-errors and for OutOfMemoryError. The library's own exceptions
				// are rethrown as they are, and anything else falls through to be wrapped below.
				if (BindingSupportImpl.getInstance().isOwnException(e))
					throw (RuntimeException) e;				
			} else {
				throw (Error) e;
			}
			// Constructor.newInstance wraps anything the constructor throws in an
			// InvocationTargetException. Unwrapping it lets the administration class's own
			// exceptions reach the caller unchanged.
			if (e instanceof InvocationTargetException && ((InvocationTargetException) e).getTargetException()!=null) {
				Throwable inner = ((InvocationTargetException) e).getTargetException();
				if (BindingSupportImpl.getInstance().isOwnException(inner)) {
					throw (RuntimeException)inner;
				} else {
					throw BindingSupportImpl.getInstance().internal(inner.toString(), inner).Throw();
				}
			} else {
				throw BindingSupportImpl.getInstance().internal(e.toString(), e).Throw();
			}
		}
	}
}
