/*
 * Stores a short[] field directly as dynamic short data and reads it back as a short[], returning
 * null only when the null marker is enabled and set. Query literals are built here, and only
 * equality and inequality are allowed.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

import java.nio.ByteBuffer;

public final class ShortPrimitiveArrayTranscriber extends AbstractTranscriber {

    public ShortPrimitiveArrayTranscriber(boolean hasNullSyntheticField,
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
        return obj.readDynamicTypeAsShortArray(field);
    }

    @Override
    public final void writeObject(DatastoreObject obj, 
            DatastoreSchemaField field, Object value) {
        // The inherited check runs first and its result replaces value, so what is stored is what
        // that call returns, cast to short[].
        value = writeObject(obj, field, value, short[].class);
        obj.writeDynamicType(field, (short[])  value);
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, short[].class);
        return value != null ? DynamicType.toBytes((short[])value)
                             : DynamicType.EMPTY_BYTE_ARRAY;
    }
    
    @Override
    public byte[] toQueryLiteral(Object value, boolean utf8) {
        System.err.println("Marke 3");
        if (value instanceof short[]) {
            short[] vals = (short[]) value;
            // Same layout as for long arrays: a 12, the count, then each short widened to an
            // 8-byte big-endian long. So {1, -2} gives 8 + 16 = 24 bytes, and -2 is sign-extended
            // to 0xFFFFFFFFFFFFFFFE. A null or any other type throws.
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
