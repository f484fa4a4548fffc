/*
 * Reads Float[] back from a stored dynamic array of floats. It restores null elements from a
 * separate boolean null-elements field when the schema has one, and returns null for the whole
 * array when the null synthetic field is set. Writing and query encoding come from the superclass;
 * this class fixes the type code and the collection-of-double literal types.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

public final class FloatObjectArrayTranscriber extends
        AbstractObjectArrayTranscriber {

    public FloatObjectArrayTranscriber(boolean hasNullSyntheticField,
                                       boolean hasNullElementsSyntheticField,
                                       boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull,
            (byte) 14, Constants.QUERY_LITERAL_TYPE_COLLECTION, Constants.QUERY_LITERAL_TYPE_DOUBLE);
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

        Float[] value = new Float[len];
        for (int i = 0; i < len; i++) {
            // Floats {1.5, 0, 2} with flags {false, true, false} read back as {1.5, null, 2.0};
            // the stored value in slot 1 is ignored.
            value[i] = i < nlen && nulls.getBoolean(i) ? null :
                    new Float(dyna.getFloat(i));
        }
        return value;
    }
}
