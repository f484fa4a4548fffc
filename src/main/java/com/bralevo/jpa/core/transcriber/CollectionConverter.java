/*
 * Copies a collection into a new array typed by elementType when that is a Class, otherwise
 * Object[]; null gives null.
 */
package com.bralevo.jpa.core.transcriber;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.Collection;

public class CollectionConverter {

    public static Object convert(Collection<?> col, Type elementType) {
        if(col == null) {
            return null;
        }
        Object retval = Array.newInstance(elementType instanceof Class ? ((Class<?>) elementType) : Object.class, col.size());
        return col.toArray((Object[])retval);
    }
}
