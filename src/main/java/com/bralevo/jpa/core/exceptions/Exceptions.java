package com.bralevo.jpa.core.exceptions;

import javax.persistence.PersistenceException;

/**
 * Static utility class with common exceptions.
 */
public class Exceptions {
    /**
     * Always throws, so callers never see it return normally; the declared void return only lets
     * it be used as a statement.
     */
    public static void throwTryingToRegisterNotEnhancedClass(Class<?> clazz) {
        throw new PersistenceException("Trying to load an non-enhanced class: " + clazz.getName());
    }

    /**
     * throws an exception with the following message:
     * "Attribute '<attributeName>' found in a mapping file for class
     * '<definingclassName>' is not defined in that class."
     */
    public static void throwMappedAttributeNotFound(String definingclassName, String attributeName) {
        // Throws a plain RuntimeException rather than a PersistenceException, so handlers that
        // catch only PersistenceException will not see it.
        throw new RuntimeException(getMappedAttributeNotFoundMessage(definingclassName, attributeName));
    }

    /**
     * Null names are rendered as the text "null" by string concatenation rather than causing a
     * failure.
     */
    private static String getMappedAttributeNotFoundMessage(String definingclassName, String attributeName) {
        String msg = "Attribute " +
                "'" + attributeName + "'" +
                " " +
                "found in a mapping file for class" +
                " " +
                "'" + definingclassName + "'" +
                " " +
                "is not defined in that class.";
        return msg;
    }
}
