package com.bralevo.odbms.common;

/**
 * Logging interface modelled on java.util.logging, so that the implementation can be swapped
 * through the bralevo.logging.class property.
 */
public interface Logger {

	/**
	 * Log a method entry, with one parameter, if the log level
	 * is such that the entry will actually be logged, otherwise do
	 * nothing.
	 *
	 * @param sourceClass  Name of class that issued the logging request.
	 * @param sourceMethod Name of method that is being entered.
	 * @param param A parameter to the method being entered.
	 */
	void entering(final String sourceClass, final String sourceMethod,
			final Object param);

	/**
	 * Logs a method entry with several parameters.
	 */
	void entering(final String sourceClass, final String sourceMethod, final Object[] params);

	/**
	 * Logs a method entry with no parameters.
	 */
	void entering(final String sourceClass, final String sourceMethod);

	/**
	 * Log a method return, with result object, if the log level is
	 * such that the return will actually be logged, otherwise do
	 * nothing.
	 *
	 * @param sourceClass  name of class that issued the logging request.
	 * @param sourceMethod name of method that is being returned from.
	 * @param result  Object that allows to log the method's result.
	 */
	void exiting(final String sourceClass, final String sourceMethod,
			final Object result);

	/**
	 * Logs a method return with no result.
	 */
	void exiting(final String sourceClass, final String sourceMethod);

	/**
	 * Log messages if the {@code fine} logging level is enabled.
	 * @param msg Message to be logged.
	 */
	void fine(final String msg);

	/**
	 * Log messages if the {@code finer} logging level is enabled.
	 * @param msg Message to be logged.
	 */
	void finer(final String msg);

	/**
	 * Log messages if the {@code finest} logging level is enabled.
	 * @param msg Message to be logged.
	 */
	void finest(final String msg);

	/**
	 * Log messages if the {@code info} logging level is enabled.
	 * @param msg Message to be logged.
	 */
	void info(final String msg);

	/**
	 * Log messages if the {@code severe} logging level is enabled.
	 * @param msg Message to be logged.
	 */
	void severe(final String msg);

	/**
	 * Log messages if the {@code warning} logging level is enabled.
	 * @param msg Message to be logged.
	 */
	void warning(final String msg);

	/**
	 * Log a message, with one object parameter, if the log level is
	 * such that the message will actually be logged, otherwise do
	 * nothing.
	 * <p>
	 * Use the specified argument values in any message parameters:
	 * <p>
	 * <pre>
	 *		{0} is replaced by the first parameter;
	 *		{1} is replaced by the second parameter;
	 *		...
	 * </pre>
	 *
	 * @param level  The logging level.
	 * @param msg  The string message.
	 * @param param The specified argument value.
	 */
	void log(final Level level, final String msg, final Object param);

	/**
	 * Log a message, with an array of object arguments, if the log
	 * level is such that the message will actually be logged,
	 * otherwise do nothing.
	 * <p>
	 * Use the specified argument values in any message parameters:
	 * <p>
	 * <pre>
	 *		{0} is replaced by the first parameter;
	 *		{1} is replaced by the second parameter;
	 *		...
	 * </pre>
	 *
	 * @param level  The logging level.
	 * @param msg  The string message.
	 * @param params The sequence of input arguments.
	 */
	void log(final Level level, final String msg, final Object[] params);

	/**
	 * Log a message, with associated Throwable information.
	 *
	 * @param level  The logging level.
	 * @param msg  The string message.
	 * @param thrown  Throwable associated with log message.
	 */
	void log(final Level level, final String msg, final Throwable thrown);

	/**
	 * Log a message, with no arguments, if the log level is such that
	 * the message will actually be logged, otherwise do nothing.
	 *
	 * @param level  The logging level.
	 * @param msg  the string message.
	 */
	void log(final Level level, final String msg);

	/**
	 * Log that a method is throwing an exception.
	 *
	 * @param sourceClass  Name of calling class
	 * @param sourceMethod  Name of calling method
	 * @param thrown  Throwable to log.
	 */
	void throwing(final String sourceClass, final String sourceMethod,
			final Throwable thrown);
}
