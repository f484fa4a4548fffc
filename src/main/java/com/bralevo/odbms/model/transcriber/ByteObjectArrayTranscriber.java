/*
 * Reads Byte[] fields by merging a stored byte array with an optional parallel array of null
 * flags; writing and byte conversion come from the object-array base.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

/**
 * Transcriber for <code>Byte[]</code> fields.
 *
 */
public final class ByteObjectArrayTranscriber extends AbstractObjectArrayTranscriber {

    public ByteObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull,
                (byte) 2, Constants.QUERY_LITERAL_TYPE_UNSUPPORTED);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        DynamicType dyna = obj.readDynamicType(field);
        // Without a null-elements field, the flags come from the shared DynamicType.NULL.
        DynamicType nulls = (_hasNullElementsSyntheticField) ? obj.readNullElementsField(field) : DynamicType.NULL;
        int len = dyna.size(_typeCode);
        // Flags are sized with code 11, as in the Boolean[] reader, while the data is sized with
        // _typeCode.
        int nlen = nulls.size((byte) 11);
        Byte[] value = new Byte[len];
        // An element is null only when a flag exists at its index and is true, e.g. values [5, 7,
        // 9] with flags [true] give [null, 7, 9].
        for (int i = 0; i < len; i++) {
            value[i] = (i < nlen && nulls.getBoolean(i)) ? null : new Byte(dyna.getByte(i));
        }
        return value;
    }

}
