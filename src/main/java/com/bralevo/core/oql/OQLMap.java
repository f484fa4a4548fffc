/*
 * HashMap subtype that returns its keys and its values as arrays.
 */
package com.bralevo.core.oql;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

final class OQLMap
        extends HashMap {

    public Object[] getKeys() {
        Set c = keySet();
        Object[] ret = c.toArray();

        return ret;
    }

    public Object[] getValues() {
        Collection c = values();
        Object[] ret = c.toArray();

        return ret;
    } // getValues

    /**
     * Sorts the given array in place by natural order, so its elements must be mutually
     * Comparable. The map's own entries are not read.
     */
    public void sortParamsByPosition(Object[] params) {
        Arrays.sort(params);
    }
}
