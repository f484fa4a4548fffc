package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

/**
 * Single Character field; it supports the full comparison operator set, unlike the array
 * transcribers.
 */
final class CharacterTranscriber extends AbstractTranscriber {

    public CharacterTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull, 1);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
        SUPPORTED_QUERY_OPERATORS.set(4);
        SUPPORTED_QUERY_OPERATORS.set(5);
        SUPPORTED_QUERY_OPERATORS.set(2);
        SUPPORTED_QUERY_OPERATORS.set(3);
        SUPPORTED_QUERY_OPERATORS.set(1003);
        SUPPORTED_QUERY_OPERATORS.set(1004);
        SUPPORTED_QUERY_OPERATORS.set(1005);
        SUPPORTED_QUERY_OPERATORS.set(1002);
        SUPPORTED_QUERY_OPERATORS.set(1001);
        SUPPORTED_QUERY_OPERATORS.set(2001);
        SUPPORTED_QUERY_OPERATORS.set(2002);
        SUPPORTED_QUERY_OPERATORS.set(2003);
        SUPPORTED_QUERY_OPERATORS.set(2004);
        SUPPORTED_QUERY_OPERATORS.set(2005);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        return new Character(obj.readChar(field));
    }

    @Override
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Character.class);
        // Null is stored as '\0', so without a null field a null and a real '\0' read back the
        // same.
        obj.writeChar(field, value == null ? '\0' : ((Character) value).charValue());
    }

    /**
     * Identity hook; toBytes and toQueryLiteral both pass values through it before the type check.
     */
    private Object toJava(Object x) {
        return x;
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        value = toJava(value);
        check(value, Character.class);
        return value != null ?
            NetObject.toBytes(((Character) value).charValue()) : DynamicType.EMPTY_BYTE_ARRAY;
    }

    @Override
    public byte[] toQueryLiteral(Object value, boolean utf8) {
        value = toJava(value);
        check(value, Character.class);
        // query literals carry the character code widened to a long
        return value != null ?
            NetObject.toBytes((long) ((Character) value).charValue()) : DynamicType.EMPTY_BYTE_ARRAY;
    }

}
