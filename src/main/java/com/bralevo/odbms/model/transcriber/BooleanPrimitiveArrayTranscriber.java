/*
 * Stores boolean[] fields as one dynamic type, with an optional null synthetic field for the whole
 * array, and encodes them for equals and not-equals queries against a boolean collection literal.
 * Elements cannot be null, so no per-element flags are read.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

/**
 * Transcriber for <code>boolean[]</code> fields.
 *
 */
public final class BooleanPrimitiveArrayTranscriber extends AbstractTranscriber {

    final DynamicType NULL = new DynamicType(null,
            (byte) 11);

    public BooleanPrimitiveArrayTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull,
                Constants.QUERY_LITERAL_TYPE_COLLECTION,
                Constants.QUERY_LITERAL_TYPE_BOOLEAN);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        return obj.readDynamicTypeAsBooleanArray(field);
    }

    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field,
            Object value) {
        // The array stored is the one the inherited writeObject returns, so any substitution it
        // makes for the argument is what reaches the slot.
        value = writeObject(obj, field, value, boolean[].class);
        obj.writeDynamicType(field, (boolean[]) value);
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, boolean[].class);
        // A null array gives the shared empty byte array instead of an encoded empty one.
        return (value != null) ? DynamicType.toBytes((boolean[]) value)
                : DynamicType.EMPTY_BYTE_ARRAY;
    }

}
