package com.bralevo.odbms.common;

/**
 * Predefined message logging levels.
 * 
 * @see Logger
 */
public class Level {

	/**
	 * Level for generic information.
	 */
	public static final Level INFO = new Level(LogManager.getLevel("INFO"));

	/**
	 * Level for the most critical messages.
	 */
	public static final Level SEVERE = new Level(LogManager.getLevel("SEVERE"));

	/**
	 * Level for warning messages.
	 */
	public static final Level WARNING = new Level(LogManager.getLevel("WARNING"));

	/**
	 * See {@link Logger#fine}
	 */
	public static final Level FINE = new Level(LogManager.getLevel("FINE"));

	/**
	 * See {@link Logger#finer}
	 */
	public static final Level FINER = new Level(LogManager.getLevel("FINER"));

	/**
	 * See {@link Logger#finest}
	 */
	public static final Level FINEST = new Level(LogManager.getLevel("FINEST"));

	private final Object _obj;

	/**
	 * The private constructor keeps the set of levels fixed to the constants above.
	 */
	private Level(final Object obj) {
		_obj = obj;
	}

	/**
	 * Returns the logging level.
	 * 
	 * @return the logging level.
	 */
	public Object getLevel() {
		return _obj;
	}

}
