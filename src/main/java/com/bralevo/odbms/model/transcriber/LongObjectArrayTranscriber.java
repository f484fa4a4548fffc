/*
 * Reads stored long data back into a Long[] whose nulls come from a separate per-element marker,
 * and allows only equality and inequality in queries; writing and byte conversion are not
 * overridden here.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

public final class LongObjectArrayTranscriber extends
        AbstractObjectArrayTranscriber {

    public LongObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField,
                useDefaultAsNull, (byte) 8, Constants.QUERY_LITERAL_TYPE_COLLECTION, Constants.QUERY_LITERAL_TYPE_LONG);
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
        DynamicType nulls =
            _hasNullElementsSyntheticField
            ? obj.readNullElementsField(field)
            : DynamicType.NULL;
        // Without the null-elements field the nulls source is DynamicType.NULL. Elements at or
        // past nlen count as present: with len 3, nlen 2 and markers false, true the result is
        // {v0, null, v2}.
        int len = dyna.size(_typeCode);
        int nlen = nulls.size((byte) 11);
        Long[] value = new Long[len];
        for (int i = 0; i < len; i++) {
            value[i] = i < nlen && nulls.getBoolean(i)
                       ? null
                       : new Long(dyna.getLong(i));
        }
        return value;
    }
}
