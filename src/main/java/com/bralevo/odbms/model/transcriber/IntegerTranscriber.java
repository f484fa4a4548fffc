/*
 * Maps a boxed integer field to and from a stored int. Reads box the stored int, or return null
 * when the null marker is enabled and set. Writes narrow any Number to int, and toBytes gives the
 * same int encoding for transfer.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

final class IntegerTranscriber extends AbstractNumberTranscriber {

    public IntegerTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull);
    }

    @Override
    public final Object readObject(DatastoreObject obj,
                                   DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        return new Integer(obj.readInt(field));
    }

    @Override
    public final void writeObject(DatastoreObject obj,
            DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Number.class);
        // A null value is stored as 0, and any Number is narrowed with intValue, so a Long of
        // 4294967297 is stored as 1.
        obj.writeInt(field, value == null ? 0 : ((Number)value).intValue());
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Number.class);
        return value != null ? NetObject.toBytes(((Number)value).intValue())
                             : DynamicType.EMPTY_BYTE_ARRAY;
    }
}
