/*
 * Rebuilds a Character[] from a stored char array. Null entries are taken from a separate boolean
 * null-elements field when that field exists. Writing and byte conversion are inherited from the
 * superclass, which is set up here with element type code 5 and with collection and long query
 * literal types. Only equality and inequality are allowed in queries.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

public final class CharacterObjectArrayTranscriber extends AbstractObjectArrayTranscriber {

    public CharacterObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull, (byte) 5, Constants.QUERY_LITERAL_TYPE_COLLECTION, Constants.QUERY_LITERAL_TYPE_LONG);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        DynamicType dyna = obj.readDynamicType(field);
        DynamicType nulls = _hasNullElementsSyntheticField ? obj.readNullElementsField(field) : DynamicType.NULL;
        int len = dyna.size(_typeCode);
        // The null flags can be shorter than the data, so positions at or past nlen count as
        // non-null; for example, with len 3 and nlen 1, only index 0 is checked against the flags.
        int nlen = nulls.size((byte) 11);
        Character[] value = new Character[len];
        for (int i = 0; i < len; i++) {
            // A null is produced only when the flag at i is set; every other position is boxed
            // from the stored char.
            value[i] = i < nlen && nulls.getBoolean(i) ? null : new Character(dyna.getChar(i));
        }
        return value;
    }

}
