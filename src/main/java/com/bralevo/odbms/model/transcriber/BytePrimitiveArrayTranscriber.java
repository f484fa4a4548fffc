/*
 * Stores byte[] fields as one dynamic type with an optional whole-array null flag, and builds its
 * own query literal that widens every byte to a long.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

import java.nio.ByteBuffer;

/**
 * Transcriber for <code>byte[]</code> fields.
 *
 */
public final class BytePrimitiveArrayTranscriber extends AbstractTranscriber {

    public BytePrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull, Constants.QUERY_LITERAL_TYPE_UNSUPPORTED);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        return obj.readDynamicType(field).asByteArray();
    }

    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field,
            Object value) {
        // The array stored is the one the inherited writeObject returns.
        value = writeObject(obj, field, value, byte[].class);
        obj.writeDynamicType(field, (byte[]) value);
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, byte[].class);
        // Null gives the shared empty byte array.
        return (value != null) ? DynamicType.toBytes((byte[]) value)
                : DynamicType.EMPTY_BYTE_ARRAY;
    }

    @Override
    public byte[] toQueryLiteral(Object value, boolean utf8) {
        if (value instanceof byte[]) {
            byte[] vals = (byte[]) value;
            // Literal layout, big-endian by ByteBuffer default: a 4-byte type code, a 4-byte
            // count, then 8 bytes per element; e.g. {1, -2} needs 8 + 2 * 8 = 24 bytes.
            byte[] arr = new byte[8 + vals.length * 8];
            ByteBuffer buffer = ByteBuffer.wrap(arr);
            //TYPE_CODE
            buffer.putInt(12);
            buffer.putInt(vals.length);
            // Each byte is sign-extended to a long, so -2 is written as 0xFFFFFFFFFFFFFFFE rather
            // than 254.
            for (int i = 0; i < vals.length; i++) buffer.putLong(vals[i]);
            return arr;
        } else {
            // Any other type, null included, is rejected with the class name or "<null>" in the
            // message.
            throw new RuntimeException("illegal type passed: " +
                    ((value == null) ? "<null>" : value.getClass().getName()));
        }
    }

}
