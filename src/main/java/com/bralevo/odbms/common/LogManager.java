/*
 * Creates loggers by reflection from the class named in the bralevo.logging.class property, which
 * defaults to JDKLogger. This only happens when bralevo.logging was set at class load; otherwise
 * both factory methods return null.
 */
package com.bralevo.odbms.common;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class LogManager {

    /**
     * Read once at class load, so setting bralevo.logging later has no effect.
     */
    private final static boolean LOGGING = isLogging();

    private final static String CLASS = System.getProperty("bralevo.logging.class", "com.bralevo.odbms.common.JDKLogger");

    public static boolean isLogging() {
        if (System.getProperty("bralevo.logging") != null)
            return true;
        return false;
    }

    public static Logger getLogger(String name) {
        if (LOGGING) {
            try {
                Class cls = Class.forName(CLASS);
                Constructor constructor = cls.getConstructor(new Class[]{String.class});
                return (Logger)constructor.newInstance(new Object[]{name});
            } catch (Exception e) {
                // If the class can't be loaded or lacks a String constructor, callers get a
                // NullLogger rather than null.
                return new NullLogger();
            }
        }
        return null;
    }
    
    /**
     * Reads a static field of the configured logger class; INFO on JDKLogger yields Level.INFO. A
     * missing field gives null.
     */
    public static Object getLevel(String name) {
        if (LOGGING) {
            try {
                Class levelClass = Class.forName(CLASS);
                Field field = levelClass.getDeclaredField(name);
                return field.get(null);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

}
