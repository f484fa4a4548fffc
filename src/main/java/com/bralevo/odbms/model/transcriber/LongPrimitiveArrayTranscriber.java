/*
 * Stores a long[] field directly as dynamic long data and reads it back as a long[], returning
 * null only when the null marker is enabled and set. Query literals are built here, and only
 * equality and inequality are allowed.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

import java.nio.ByteBuffer;

public final class LongPrimitiveArrayTranscriber extends AbstractTranscriber {
    
    public LongPrimitiveArrayTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull, Constants.QUERY_LITERAL_TYPE_COLLECTION, Constants.QUERY_LITERAL_TYPE_LONG);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    @Override
    public final Object readObject(DatastoreObject obj,
                                   DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        return obj.readDynamicTypeAsLongArray(field);
    }

    @Override
    public final void writeObject(DatastoreObject obj, 
            DatastoreSchemaField field, Object value) {
        // The inherited check runs first and its result replaces value, so what is stored is what
        // that call returns, cast to long[].
        value = writeObject(obj, field, value, long[].class);
        obj.writeDynamicType(field, (long[]) value);
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, long[].class);
        return value != null ? DynamicType.toBytes((long[])value)
                             : DynamicType.EMPTY_BYTE_ARRAY;
    }
    
    @Override
    public byte[] toQueryLiteral(Object value, boolean utf8) {
        if (value instanceof long[]) {
            long[] vals = (long[]) value;
            // The layout is two 4-byte ints, the constant 12 and then the element count, followed
            // by each long in big-endian order, so {5, 7} gives 8 + 16 = 24 bytes. A null or any
            // other type throws with the class name or <null>.
            byte[] arr = new byte[8 + vals.length * 8];
            final ByteBuffer bb = ByteBuffer.wrap(arr);
            bb.putInt(12);
            bb.putInt(vals.length);
            for (int i = 0; i < vals.length; i++) {
                bb.putLong(vals[i]);
            }
            return arr;
        } else {
            throw new RuntimeException("illegal type passed: "
                    + (value == null ? "<null>" : value.getClass().getName()));
        }
    }
}
