/*
 * Maps a char[] field to a stored dynamic-type value and reads it back directly as a char[]. On
 * write, the value goes through the superclass writeObject check before it is stored. A null array
 * is detected only through the synthetic null field, and toBytes gives the shared empty array for
 * null. Only equality and inequality are allowed in queries.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

public final class CharacterPrimitiveArrayTranscriber extends AbstractTranscriber {

    public CharacterPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull, Constants.QUERY_LITERAL_TYPE_COLLECTION, Constants.QUERY_LITERAL_TYPE_LONG);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        return obj.readDynamicTypeAsCharArray(field);
    }

    @Override
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        // The reassigned result of the superclass writeObject, not the original argument, is the
        // value cast and stored on the next line.
        value = writeObject(obj, field, value, char[].class);
        obj.writeDynamicType(field, (char[]) value);
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, char[].class);
        return value != null ? DynamicType.toBytes((char[]) value) : DynamicType.EMPTY_BYTE_ARRAY;
    }

}
