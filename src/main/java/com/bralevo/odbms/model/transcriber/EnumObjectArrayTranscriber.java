/*
 * Stores arrays of enum constants as lists of strings, each string being the constant's toString.
 * The overrides here supply the two type-specific steps for the string-array superclass: turning a
 * stored string back into a constant, and allocating a result array of the real enum type. init
 * must run first to fill the lookup and set that type.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.net.Constants;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashMap;

public final class EnumObjectArrayTranscriber
        extends AbstractStringObjectArrayTranscriber {

    /**
     * Keyed by toString. If two constants share a toString, put keeps only the later one.
     */
    private HashMap<String, Enum> string2value =
            new HashMap<String, Enum>();

    /**
     * Null until init sets it; allocate depends on it.
     */
    Class type;

    public EnumObjectArrayTranscriber(boolean hasNullSyntheticField,
                                      boolean hasNullElementsSyntheticField,
                                      boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField,
              useDefaultAsNull);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    public void init(Class enumType) {
        this.type = enumType;
        try {
            Method mtd = enumType.getMethod("values");
            mtd.setAccessible(true);
            Object[] result = (Object[])mtd.invoke(null);
            for (int i = 0; i < result.length; i++) {
                Enum e = (Enum)result[i];
                string2value.put(e.toString(), e);
            }
        }
        catch (Exception exc) {
            throw new RuntimeException(exc);
        }
    }


    @Override
    final Object convert(String string) {
        if (string == null) {
            return null;
        }
        // A string that matches no constant gives null, just like a stored null.
        return string2value.get(string);
    }

    @Override
    final Object[] allocate(int len) {
        // Gives an array of the enum type itself rather than Object[], so callers can cast it.
        return (Object[]) Array.newInstance(type, len);
    }

}
