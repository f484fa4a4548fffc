package com.bralevo.jpa.util;

import com.bralevo.jpa.foundation.Function;

import java.lang.reflect.Array;
import java.util.List;

/**
 * List helpers for query parameters.
 */
public class ListUtil {

    /**
     * The class of the list's first non-null element, or Object.class when there is none.
     */
    public static Class<?> type(List<?> list) {
        for (Object o : list) {
            if (o != null) {
                // Uses the class of the first element, not a common supertype. An Integer followed
                // by a Long gives Integer[], and Array.set then throws IllegalArgumentException
                // for the Long.
                return o.getClass();
            }
        }
        // An empty list, or one that holds only nulls, gives Object[].
        return Object.class;
    }

    /**
     * An array typed by the list's element class, for example a String[] for a list of strings.
     */
    public static Object toArray(List<?> list) {
        // The result is never a primitive array, because getClass returns the wrapper class: a
        // list of ints gives Integer[].
        Object array = Array.newInstance(type(list), list.size());
        for (int i = 0; i < list.size(); i++) {
            Array.set(array, i, list.get(i));
        }
        return array;
    }

    /**
     * Maps each element with f, then builds the array as toArray(List) does.
     */
    public static <P, R> Object toArray(List<P> list, Function<? super P, R> f) {
        java.util.ArrayList<R> mapped = new java.util.ArrayList<R>(list.size());
        for (P p : list) {
            mapped.add(f.apply(p));
        }
        return toArray(mapped);
    }
}
