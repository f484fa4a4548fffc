/*
 * Reads Boolean[] fields by merging a stored array of boolean values with an optional parallel
 * array of null flags; writing and byte conversion come from the object-array base. Queries
 * compare against a boolean collection literal with equals or not-equals.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

/**
 * Transcriber for <code>Boolean[]</code> fields.
 *
 */
public final class BooleanObjectArrayTranscriber extends AbstractObjectArrayTranscriber {

    /**
     * Constructor taking the isNull and isNull-elements synthetic field flags.
     *
     * @param hasNullSyntheticField        owner's default flag
     */
    public BooleanObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull,
                (byte) 11, Constants.QUERY_LITERAL_TYPE_COLLECTION,
                Constants.QUERY_LITERAL_TYPE_BOOLEAN);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        DynamicType dyna = obj.readDynamicType(field);
        // Without a null-elements field, the flags come from the shared DynamicType.NULL.
        DynamicType nulls = (_hasNullElementsSyntheticField) ? obj.readNullElementsField(field) : DynamicType.NULL;
        int len = dyna.size(_typeCode);
        int nlen = nulls.size((byte) 11);
        Boolean[] value = new Boolean[len];
        // An element is null only when a flag exists at its index and is true; flags shorter than
        // the data leave the rest non-null, e.g. values [true, false, true] with flags [false,
        // true] give [true, null, true].
        for (int i = 0; i < len; i++) {
            value[i] = (i < nlen && nulls.getBoolean(i)) ? null : new Boolean(dyna.getBoolean(i));
        }
        return value;
    }

}
