/*
 * Implements every Logger method with an empty body, so any message, level or argument passed in
 * is discarded and nothing is written.
 */
package com.bralevo.odbms.common;

/**
 * Holds no state, so one instance can be shared freely, and null arguments cause no error because
 * no parameter is ever read.
 */
public final class NullLogger implements Logger {

	public void entering(String sourceClass, String sourceMethod, Object param) {
	}

	public void entering(String sourceClass, String sourceMethod, Object[] params) {
	}

	public void entering(String sourceClass, String sourceMethod) {
	}

	public void exiting(String sourceClass, String sourceMethod, Object result) {
	}

	public void exiting(String sourceClass, String sourceMethod) {
	}

	public void fine(String msg) {
	}

	public void finer(String msg) {
	}

	public void finest(String msg) {
	}

	public void info(String msg) {
	}

	public void severe(String msg) {
	}

	public void warning(String msg) {
	}

	public void log(Level level, String msg, Object param) {
	}

	public void log(Level level, String msg, Object[] params) {
	}

	/**
	 * The throwable is neither recorded nor rethrown, so errors passed here disappear silently.
	 */
	public void log(Level level, String msg, Throwable thrown) {
	}

	public void log(Level level, String msg) {
	}

	public void throwing(String sourceClass, String sourceMethod, Throwable thrown) {
	}

}
