/*
 * Rebuilds a Double[] from a stored double array, with null entries taken from a separate boolean
 * null-elements field when one exists. Writing and byte conversion are inherited from the
 * superclass, configured with element type code 13 and with collection and double literal types.
 * Only equality and inequality are allowed in queries.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

public final class DoubleObjectArrayTranscriber extends AbstractObjectArrayTranscriber {

    public DoubleObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull, (byte) 13, Constants.QUERY_LITERAL_TYPE_COLLECTION, Constants.QUERY_LITERAL_TYPE_DOUBLE);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        DynamicType dyna = obj.readDynamicType(field);
        DynamicType nulls = _hasNullElementsSyntheticField ? obj.readNullElementsField(field) : DynamicType.NULL;
        int len = dyna.size(_typeCode);
        // The null flags may cover fewer positions than the data; any index at or past nlen is
        // treated as present.
        int nlen = nulls.size((byte) 11);
        Double[] value = new Double[len];
        for (int i = 0; i < len; i++) {
            // For example, with flags [false, true] over data [1.5, 0.0, 2.0], the result is {1.5,
            // null, 2.0}.
            value[i] = i < nlen && nulls.getBoolean(i) ? null : new Double(dyna.getDouble(i));
        }
        return value;
    }


}
