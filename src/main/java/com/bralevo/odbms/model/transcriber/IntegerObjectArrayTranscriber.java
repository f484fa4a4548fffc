/*
 * Reads Integer[] back from a stored dynamic array of ints. It restores null elements from a
 * separate boolean null-elements field when present, and returns null for the whole array when the
 * null synthetic field is set. Writing and query encoding come from the superclass; the type code
 * and literal types match those of Enum2ObjectArrayTranscriber.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

public final class IntegerObjectArrayTranscriber extends
    AbstractObjectArrayTranscriber {

    public IntegerObjectArrayTranscriber(boolean hasNullSyntheticField,
                                         boolean hasNullElementsSyntheticField,
                                         boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull,
            (byte) 6, Constants.QUERY_LITERAL_TYPE_COLLECTION, Constants.QUERY_LITERAL_TYPE_LONG);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    @Override
    public final Object readObject(DatastoreObject obj,
                                   DatastoreSchemaField field) {

        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }

        DynamicType dyna = obj.readDynamicType(field);
        DynamicType nulls = _hasNullElementsSyntheticField ? obj
                .readNullElementsField(field) : DynamicType.NULL;

        int len = dyna.size(_typeCode);
        // The flags may be shorter than the data, so any slot at or past nlen is treated as
        // non-null.
        int nlen = nulls.size((byte) 11);

        Integer[] value = new Integer[len];
        for (int i = 0; i < len; i++) {
            // Ints {7, 0, 9} with flags {false, true} read back as {7, null, 9}; slot 2 lies past
            // nlen and is kept.
            value[i] = i < nlen && nulls.getBoolean(i) ? null :
                    new Integer(dyna.getInt(i));
        }
        return value;

    }
}
