package com.bralevo.jpa.enhancer.asm.util;

import org.objectweb.asm.Type;

/**
 * Utility functions used by the asm framework.
 */
public class AsmUtils {

    /**
     * Get the ASM type for an ASM internal class name. For example the type of
     * Integer is java/lang/Integer.
     */
    public static Type getTypeForInternalName(String name) {
    	return Type.getObjectType(name);
    }

    /**
     * Converts from dot class names to an internal name. For example
     * {@code getInternalName("java.lang.String")} gives
     * {@code "java/lang/String"}
     */
    public static String getInternalName(String clazz) {
        return clazz.replace('.', '/');
    }

    /**
     * Converts from internal name to a dot class name. For example
     * {@code getClassName("java/lang/String") } gives {@code "java.lang.String"}
     */
    public static String getClassName(String internalName) {
        return internalName.replace('/', '.');
    }

    /**
     * Takes the part after the last '$' (inner class), or else after the last '/';
     * "a/b/Outer$Inner" gives "Inner" and "a/b/C" gives "C". With neither, lastIndexOf gives -1
     * and the whole name is returned.
     */
    public static String getSimpleName(final String internalName) {
        int separator = internalName.lastIndexOf('$');
        if (separator == -1) {
            separator = internalName.lastIndexOf('/');
        }
        return internalName.substring(separator + 1);
    }

}
