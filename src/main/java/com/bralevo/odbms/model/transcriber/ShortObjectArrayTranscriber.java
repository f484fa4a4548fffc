/*
 * Reads stored short data back into a Short[] whose nulls come from a separate per-element marker,
 * and allows only equality and inequality in queries; writing and byte conversion are not
 * overridden here.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

public final class ShortObjectArrayTranscriber extends
        AbstractObjectArrayTranscriber {

    public ShortObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField,
                useDefaultAsNull, (byte) 4, Constants.QUERY_LITERAL_TYPE_COLLECTION, Constants.QUERY_LITERAL_TYPE_LONG);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        DynamicType dyna = obj.readDynamicType(field);
        DynamicType nulls =
            _hasNullElementsSyntheticField
            ? obj.readNullElementsField(field)
            : DynamicType.NULL;
        // Without the null-elements field the nulls source is DynamicType.NULL. Elements at or
        // past nlen count as present: with len 3, nlen 1 and marker true the result is {null, v1,
        // v2}.
        int len = dyna.size(_typeCode);
        int nlen = nulls.size((byte) 11);
        Short[] value = new Short[len];
        for (int i = 0; i < len; i++) {
            value[i] = i < nlen && nulls.getBoolean(i)
                       ? null
                        : new Short(dyna.getShort(i));
        }
        return value;
    }
}
