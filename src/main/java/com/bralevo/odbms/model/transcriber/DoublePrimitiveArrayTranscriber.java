/*
 * Maps a double[] field to a stored dynamic-type array and reads it back directly as a double[].
 * Writing goes through the superclass type check first. For queries, it builds its own literal:
 * two int header fields followed by each double. Only equality and inequality apply.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

import java.nio.ByteBuffer;

public final class DoublePrimitiveArrayTranscriber extends AbstractTranscriber {

    public DoublePrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull, Constants.QUERY_LITERAL_TYPE_COLLECTION, Constants.QUERY_LITERAL_TYPE_DOUBLE);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        return obj.readDynamicTypeAsDoubleArray(field);
    }

    @Override
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        // The cast and store on the next line use the value returned by the superclass
        // writeObject, not the original argument.
        value = writeObject(obj, field, value, double[].class);
        obj.writeDynamicType(field, (double[]) value);
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, double[].class);
        return value != null ? DynamicType.toBytes((double[]) value) : DynamicType.EMPTY_BYTE_ARRAY;
    }


    @Override
    public byte[] toQueryLiteral(Object value, boolean utf8) {
        if (value instanceof double[]) {
            double[] vals = (double[]) value;
            // ByteBuffer writes big-endian by default; for {1.0, 2.0}, the array is 8 + 16 = 24
            // bytes, holding int 4, int 2 and then the two doubles.
            byte[] arr = new byte[8 + (8 * vals.length)]; // 4 arr type + 4 arr len + (8 * value len)
            ByteBuffer bb = ByteBuffer.wrap(arr);
            bb.putInt(4);
            bb.putInt(vals.length);
            for (int i = 0; i < vals.length; i++) {
                bb.putDouble(vals[i]);
            }
            return arr;
        } else {
            // Unlike toBytes, this method rejects null and any non-double[] value with an
            // exception instead of returning an empty array.
            throw new RuntimeException("illegal type passed: " + (value == null ? "<null>" : value.getClass().getName()));
        }
    }

}
