package com.bralevo.odbms;

/**
 * <p>This describes the types of locks that can be held by a
 * transaction</p>
 */

public final class LockMode {

	/**
	 * <p>No lock on instance or instance must be created locked before the
	 * transaction terminates</p>
	 */

	public static final LockMode NOLOCK = new LockMode((short)0,
		"NOLOCK");

	/**
	 * <p>Lock on an instance or instance was created in locked state</p>
	 */

	public static final LockMode WLOCK = new LockMode((short)1,
		"WLOCK");

	/**
	 * <p>Lock on an instance or instance was created in unlocked state</p>
	 */

	public static final LockMode ULOCK = new LockMode((short)2,
		"ULOCK");

	/**
	 * <p>Read lock</p>
	 */

	public static final LockMode RLOCK = new LockMode((short)3,
		"RLOCK");
	/**
	 * <p>lock on an instance to get instance locked by someone else</p>
	 */

	public static final LockMode IWLOCK = new LockMode((short)4,
		"IWLOCK");
	/**
	 * <p>lock on an instance to get instance locked by someone else</p>
	 */

	public static final LockMode IRLOCK = new LockMode((short)5,
		"IRLOCK");
	/**
	 * <p>Read lock that should be released before the transaction
	 * terminates, i.e read lock owned by the client, normally applied to
	 * non-persistent aware clients</p>
	 */

	public static final LockMode RIWLOCK = new LockMode((short)6,
		"RIWLOCK");
					
	/**
	 * <p>Read lock that should be released before the transaction terminates, 
	 * i.e. read lock owned by the client, normally applied to non-persistent 
	 * aware clients</p>
	 */
    public static final LockMode RIRLOCK = new LockMode((short)11,
                "RIRLOCK");

	/**
	 * <p>unknown mode</p>
	 */
	public static final LockMode UNKNOWN = new LockMode((short)12,
		"<unknown>");


	final short LOCK;
	final String NAME;

	private static final LockMode[] LOCKS =
		new LockMode[
		UNKNOWN.LOCK + 1];

	static {
		LOCKS[NOLOCK.LOCK] = NOLOCK;
		LOCKS[RLOCK.LOCK] = RLOCK;
		LOCKS[ULOCK.LOCK] = ULOCK;
		LOCKS[WLOCK.LOCK] = WLOCK;
		LOCKS[IRLOCK.LOCK] = IRLOCK;
		LOCKS[IWLOCK.LOCK] = IWLOCK;
		LOCKS[RIWLOCK.LOCK] = RIWLOCK;
        LOCKS[RIRLOCK.LOCK] = RIRLOCK;
        LOCKS[UNKNOWN.LOCK] = UNKNOWN;
	}

	private LockMode(short lock, String name) {
		LOCK = lock;
		NAME = name;
	}

	public static LockMode getLockMode(short lock) {
		// The upper bound excludes UNKNOWN's own slot, and a code in the gap 7 to 10 returns null
		// rather than UNKNOWN.
		if (lock >= 0 && lock < LOCKS.length - 1)
			return LOCKS[lock];
		return UNKNOWN;
	}

	/**
	 * Equality is by code alone; hashCode is not overridden, so modes are not suitable as hash
	 * keys unless they are the shared constants.
	 */
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj instanceof LockMode) {
			return ((LockMode)obj).LOCK == LOCK;
		}
		return false;
	}

	public String toString() {
		return NAME;
	}

}
