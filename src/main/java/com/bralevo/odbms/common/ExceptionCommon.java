package com.bralevo.odbms.common;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message lookup for the coded exceptions. A class registers the name of its
 * resource bundle, which lies in the class's own package; a code is looked up
 * in the bundle of the class, then in those of its superclasses.
 */
public final class ExceptionCommon {

    /** Class to the base name of its bundle. */
    private static final Map BUNDLES = new HashMap();

    private ExceptionCommon() {
    }

    public static void addExceptionResource(Class clazz, String bundleName) {
        // Every access to BUNDLES holds its lock, because HashMap is not safe for concurrent use.
        // A second registration for the same class replaces the first.
        synchronized (BUNDLES) {
            BUNDLES.put(clazz, bundleName);
        }
    }

    public static String getMessage(Class clazz, String key) {
        return getMessage(clazz, key, null);
    }

    /**
     * Returns the formatted message for the key, or null when no registered
     * bundle of the class or its superclasses holds it.
     */
    public static String getMessage(Class clazz, String key, Object[] args) {
        if (key == null) {
            return null;
        }
        // The first bundle that holds the key wins, so a subclass's bundle overrides its
        // superclass's. Interfaces are not searched.
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            String bundleName;
            // The lock is held only for the map lookup, not while the bundle loads.
            synchronized (BUNDLES) {
                bundleName = (String) BUNDLES.get(c);
            }
            if (bundleName == null) {
                continue;
            }
            // This is the package with its trailing dot: a.b.FooException with "Messages" gives
            // "a.b.Messages". A class in the default package gets an empty prefix.
            String pkg = c.getName().substring(0, c.getName().lastIndexOf('.') + 1);
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(pkg + bundleName,
                        java.util.Locale.getDefault(), c.getClassLoader());
                if (bundle.containsKey(key)) {
                    String pattern = bundle.getString(key);
                    // Without args the pattern is returned as written, so MessageFormat does not
                    // process its quotes and braces.
                    return args == null ? pattern : MessageFormat.format(pattern, args);
                }
            } catch (MissingResourceException e) {
                // no bundle for this class: try its superclass
            }
        }
        return null;
    }
}
