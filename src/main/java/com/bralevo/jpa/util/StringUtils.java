package com.bralevo.jpa.util;

/**
 * String helpers for Java bean naming.
 */
public class StringUtils {

    /**
     * True for "getX" and "isX" where X starts with an upper case letter.
     */
    public static boolean isBeanGetterMethod(String name) {
        // get and is cannot both match, so checking get first changes nothing.
        return hasBeanPrefix(name, "get") || hasBeanPrefix(name, "is");
    }

    /**
     * True for "setX" where X starts with an upper case letter.
     */
    public static boolean isBeanSetterMethod(String name) {
        return hasBeanPrefix(name, "set");
    }

    public static boolean isBeanMethod(String name) {
        return isBeanGetterMethod(name) || isBeanSetterMethod(name);
    }

    /**
     * "getFirstName" gives "firstName", "isValid" gives "valid". A name without a bean prefix is
     * returned unchanged.
     */
    public static String removeBeanPrefix(String name) {
        String base;
        if (hasBeanPrefix(name, "get") || hasBeanPrefix(name, "set")) {
            // "setURL" gives "URL" and "setName" gives "name".
            base = name.substring(3);
        } else if (hasBeanPrefix(name, "is")) {
            base = name.substring(2);
        } else {
            return name;
        }
        return toCamelCase(base);
    }

    /**
     * "firstName" gives "FirstName".
     */
    public static String toPascalCase(String name) {
        // null and "" are returned as given.
        if (name == null || name.length() == 0) {
            return name;
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * "FirstName" gives "firstName"; a name that starts with two upper case letters, such as
     * "URL", is kept as it is (java.beans.Introspector.decapitalize rule).
     */
    private static String toCamelCase(String name) {
        // "URL" stays "URL", while "Url" becomes "url".
        if (name.length() > 1 && Character.isUpperCase(name.charAt(1)) && Character.isUpperCase(name.charAt(0))) {
            return name;
        }
        // name is never empty here, because hasBeanPrefix requires a letter after the prefix.
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static boolean hasBeanPrefix(String name, String prefix) {
        // The prefix alone ("get"), or a prefix followed by a lower-case letter ("getaway",
        // "island"), does not count.
        return name.length() > prefix.length() && name.startsWith(prefix)
                && Character.isUpperCase(name.charAt(prefix.length()));
    }
}
