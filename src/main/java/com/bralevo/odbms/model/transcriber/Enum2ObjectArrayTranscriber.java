/*
 * Stores arrays of enum constants as arrays of their ordinals and rebuilds them on read. On write,
 * each element becomes its ordinal Integer, nulls are kept, and the result goes to the superclass.
 * On read, a typed enum array is built from the stored ints, and null slots come back from a
 * null-elements field when the schema has one. init must run before readObject, because it fills
 * the ordinal lookup and sets the component type; without it elements read as null or array
 * allocation fails.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Stores OrdinalEnum[].
 */
public class Enum2ObjectArrayTranscriber
    extends AbstractObjectArrayTranscriber {

    /**
     * Filled by init from the enum's values(). A stored ordinal with no entry here reads back as
     * null.
     */
    private HashMap<Integer, Enum> ordinal2value =
        new HashMap<Integer, Enum>();

    /**
     * Component type for the arrays that readObject allocates. It stays null until init sets it.
     */
    private Class type;

    public Enum2ObjectArrayTranscriber(boolean hasNullSyntheticField,
                                       boolean hasNullElementsSyntheticField,
                                       boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField,
            useDefaultAsNull, (byte) 6, Constants.QUERY_LITERAL_TYPE_COLLECTION, Constants.QUERY_LITERAL_TYPE_LONG);
        // Only equals and not-equals are allowed in queries on this field.
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    public void init(Class enumType) {
        this.type = enumType;
        try {
            // Every enum type declares a static values() method, which is why invoke gets a null
            // receiver.
            Method mtd = enumType.getMethod("values");
            mtd.setAccessible(true);
            Object[] result = (Object[])mtd.invoke(null);
            for (int i = 0; i < result.length; i++) {
                Enum e = (Enum)result[i];
                ordinal2value.put(new Integer(e.ordinal()), e);
            }
        }
        catch (Exception exc) {
            // Any reflection failure is rethrown unchecked, including a class with no public
            // values() method.
            throw new RuntimeException(exc);
        }
    }

    @Override
    public void writeObject(DatastoreObject obj, DatastoreSchemaField field,
                            Object value) {
        // The superclass receives ordinals, not constants: with RED=0 and BLUE=2, {RED, null,
        // BLUE} becomes {0, null, 2}.
        Integer[] ordinals = convertToOrdinalsArray(value);
        super.writeObject(obj, field, ordinals);
    }

    private Integer[] convertToOrdinalsArray(Object value) {
        Integer[] ordinals = null;

        if (value != null) {
            Enum[] enums = (Enum[])value;
            ordinals = new Integer[enums.length];
            for (int i = 0; i < enums.length; i++) {
                // A null element stays null instead of taking an ordinal.
                ordinals[i] = enums[i] == null ? null : new Integer(enums[i].ordinal());
            }
            return ordinals;
        }

        // Reached only when value is null, so a null array is passed on as null.
        return ordinals;
    }

    @Override
    public final Object readObject(DatastoreObject obj,
                                   DatastoreSchemaField field) {

        // A null for the whole array is kept in its own synthetic field, separate from null
        // elements.
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }

        DynamicType dyna = obj.readDynamicType(field);
        DynamicType nulls = _hasNullElementsSyntheticField ? obj
            .readNullElementsField(field) : DynamicType.NULL;
        int len = dyna.size(_typeCode);
        // With no null-elements field, nulls is DynamicType.NULL. Slots at or past nlen count as
        // non-null, so len 3 with nlen 0 looks up all three ordinals.
        int nlen = nulls.size((byte) 11);
        // Array.newInstance builds an array of the actual enum type, so callers can cast it to
        // that array type.
        Object[] enums = (Object[]) Array.newInstance(type, len);
        for (int i = 0; i < len; i++) {
            enums[i] = i < nlen && nulls.getBoolean(i) ?
                null : ordinal2value.get(Integer.valueOf(dyna.getInt(i)));
        }
        return enums;
    }

}
