/*
 * Stores a single enum value as one int holding its ordinal, with -1 marking null. readObject
 * depends on init(Class) having filled the ordinal lookup, and the constructor does not fill it.
 * writeObject and toBytes need no lookup, since they take the ordinal straight from the value.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.NetObject;

import java.lang.reflect.Method;
import java.util.HashMap;

public final class Enum2Transcriber extends AbstractNumberTranscriber {

    /**
     * Maps ordinal to constant and is filled by init. A stored ordinal that is missing returns
     * null.
     */
    private HashMap<Integer, Object> ordinal2value =
        new HashMap<Integer, Object>();

    /**
     * Null marker that cannot collide with a constant, since ordinals start at 0.
     */
    private static final int NULL_VALUE = -1;

    public Enum2Transcriber(Class enumType) {
        super(false, false, true);
    }

    public void init(Class enumType) {
        try {
            Method mtd = enumType.getMethod("values");
            mtd.setAccessible(true);
            Object[] result = (Object[])mtd.invoke(null);
            for (int i = 0; i < result.length; i++) {
                ordinal2value.put(new Integer(((Enum)result[i]).ordinal()),
                                  result[i]);
            }
        }
        catch (Exception exc) {
            throw new RuntimeException(exc);
        }
    }


    @Override
    public final Object readObject(DatastoreObject obj,
                                   DatastoreSchemaField field) {

        int val = obj.readInt(field);
        if (val == NULL_VALUE) {
            return null;
        }

        // val is autoboxed to match the Integer keys; a stored 2 returns the third declared
        // constant.
        return ordinal2value.get(val);
    }

    @Override
    public final void writeObject(DatastoreObject obj,
                                  DatastoreSchemaField field, Object value) {
        // A null becomes -1 and a constant with ordinal 1 becomes 1.
        obj.writeInt(field, value == null ? NULL_VALUE : ((Enum)value).ordinal());
    }


    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        // Uses the same encoding as writeObject, so null gives the bytes of -1 rather than an
        // empty array.
        return value != null ? NetObject.toBytes(((Enum)value).ordinal()) :
                               NetObject.toBytes(NULL_VALUE);
    }
}
