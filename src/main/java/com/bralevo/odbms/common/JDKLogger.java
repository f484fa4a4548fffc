/*
 * Adapts java.util.logging to the package's Logger interface. Each instance is a
 * java.util.logging.Logger whose parent is the JDK logger of the same name, so its records reach
 * that logger's handlers. log(LogRecord) sets the record's source class and method to the first
 * caller outside the logging classes before passing it on. The Level overloads unwrap the JDK
 * level that the package's Level holds.
 */
package com.bralevo.odbms.common;

import java.lang.reflect.Field;
import java.util.logging.LogRecord;

final class JDKLogger extends java.util.logging.Logger implements Logger {

    public final static java.util.logging.Level INFO;
    public final static java.util.logging.Level SEVERE;
    public final static java.util.logging.Level WARNING;
    public final static java.util.logging.Level FINE;
    public final static java.util.logging.Level FINER;
    public final static java.util.logging.Level FINEST;

    static {
        INFO = java.util.logging.Level.INFO;
        SEVERE = java.util.logging.Level.SEVERE;
        WARNING = java.util.logging.Level.WARNING;
        FINE = java.util.logging.Level.FINE;
        FINER = java.util.logging.Level.FINER;
        FINEST = java.util.logging.Level.FINEST;
    }

    private final static String JAVA_UTIL_LOGGING_LOGGER_CLASS = java.util.logging.Logger.class.getName();
    private final static String JDK_LOGGER_CLASS = JDKLogger.class.getName();

    public JDKLogger(String name) {
        // Built with the constructor rather than getLogger, so this instance is not registered by
        // name; setParent links it to the registered logger.
        super(name, null);
        setParent(java.util.logging.Logger.getLogger(name));
    }

    /**
     * Looks up a static field of java.util.logging.Level by name: "FINE" returns Level.FINE, while
     * an unknown name or any reflection failure returns null.
     */
    public static Object getLevel(String name) {
        try {
            Class levelClass = Class.forName("java.util.logging.Level");
            Field field = levelClass.getDeclaredField(name);
            return field.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    public void log(LogRecord record) {
        // The first loop skips frames until it reaches a logging-class frame. The second skips
        // past the logging frames, and the first frame after them is taken as the caller.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int i;
        for (i = 0; i < stack.length; ++i) {
            StackTraceElement element = stack[i];
            String name = element.getClassName();
            if (name.equals(JAVA_UTIL_LOGGING_LOGGER_CLASS) || name.equals(JDK_LOGGER_CLASS))
                break;
        }
        for (; i < stack.length; ++i) {
            StackTraceElement element = stack[i];
            String name = element.getClassName();
            if (!name.equals(JAVA_UTIL_LOGGING_LOGGER_CLASS)
                    && !name.equals(JDK_LOGGER_CLASS)) {
                record.setSourceClassName(name);
                record.setSourceMethodName(stack[i].getMethodName());
                // super.log is only reached inside this loop, so if no caller frame is found the
                // record is not logged.
                super.log(record);
                break;
            }
        }
    }

    public void log(Level level, String message, Object obj) {
        // The cast throws ClassCastException if getLevel returns anything other than a
        // java.util.logging.Level.
        log((java.util.logging.Level)level.getLevel(), message, obj);
    }

    public void log(Level level, String message, Object[] params) {
        log((java.util.logging.Level)level.getLevel(), message, params);
    }

    public void log(Level level, String message, Throwable thrown) {
        log((java.util.logging.Level)level.getLevel(), message, thrown);
    }

    public void log(Level level, String message) {
        log((java.util.logging.Level)level.getLevel(), message);
    }

}
