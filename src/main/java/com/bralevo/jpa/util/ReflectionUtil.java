package com.bralevo.jpa.util;

import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
public class ReflectionUtil {

    /**
     * Finds a method with the given name and parameter types declared in the class or one of its
     * superclasses, whatever its visibility, and makes it accessible. A missing method throws
     * IllegalArgumentException.
     */
    public static Method method(Class<?> clazz, String name, Class<?>... parameterTypes) {
        // Only superclasses are searched, not interfaces, so an interface default method is not
        // found.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                // Parameter types must match exactly. A subclass of a declared parameter type does
                // not match.
                Method m = c.getDeclaredMethod(name, parameterTypes);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("method '" + name + "' not found in " + clazz.getName());
    }
}
