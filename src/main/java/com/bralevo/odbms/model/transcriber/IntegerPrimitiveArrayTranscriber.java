/*
 * Stores int[] as a dynamic array, and returns null when the null synthetic field says so. Stored
 * bytes and query literals use different layouts. A query literal is a two-int header followed by
 * each element widened to a long, which matches the collection-of-long literal types given to the
 * superclass.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

import java.nio.ByteBuffer;

public final class IntegerPrimitiveArrayTranscriber extends AbstractTranscriber {

    public IntegerPrimitiveArrayTranscriber(boolean hasNullSyntheticField,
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

        // No per-element null handling, since an int[] has no null elements.
        return obj.readDynamicTypeAsIntArray(field);
    }

    @Override
    public final void writeObject(DatastoreObject obj,
                                  DatastoreSchemaField field, Object value) {
        // The value written is the one returned by the base-class overload, not the original
        // argument.
        value = writeObject(obj, field, value, int[].class);
        obj.writeDynamicType(field, (int[])value);
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, int[].class);
        // A null array gives an empty byte array, not null.
        return value != null ? DynamicType.toBytes((int[])value) :
                DynamicType.EMPTY_BYTE_ARRAY;
    }

    @Override
    public byte[] toQueryLiteral(Object value, boolean utf8) {
        if (value instanceof int[]) {
            int[] vals = (int[])value;

            // Two 4-byte ints plus 8 bytes per element, so 3 ints give 8 + 24 = 32 bytes.
            byte[] arr = new byte[2 * Integer.SIZE / Byte.SIZE + vals.length * Long.SIZE / Byte.SIZE];
            ByteBuffer bb = ByteBuffer.wrap(arr);

            //fake sm type code
            bb.putInt(12);
            // The element count follows the header code.
            bb.putInt(vals.length);

            for (int i = 0; i < vals.length; i++) {
                // Each int is widened to a long with its sign kept, so -1 is written as the long
                // -1.
                bb.putLong(vals[i]);
            }

            return arr;
        } else {
            // Unlike toBytes, a null is rejected here as well.
            throw new RuntimeException("illegal type passed: " +
                (value == null ? "<null>" : value.getClass().getName()));
        }
    }

    /**
     * Returns 0 in every case, whereas toQueryLiteral writes its own header code directly.
     */
    protected int getSmTypeCode() {
        return 0;
    }

}
