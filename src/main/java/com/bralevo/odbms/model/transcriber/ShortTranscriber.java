/*
 * Maps a boxed short field to and from a stored short. Reads box the stored value, or return null
 * when the null marker is set. Writes take any Number through shortValue, and toBytes gives the
 * short encoding.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

final class ShortTranscriber extends AbstractNumberTranscriber {

    public ShortTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull);
    }

    @Override
    public final Object readObject(DatastoreObject obj,
                                   DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        return new Short(obj.readShort(field));
    }

    @Override
    public final void writeObject(DatastoreObject obj,
            DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Number.class);
        // Null is stored as 0. shortValue keeps only the low 16 bits, so an Integer of 65537 is
        // stored as 1.
        obj.writeShort(field, value == null ? 0 : ((Number)value).shortValue());
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Number.class);
        return value != null ? NetObject.toBytes(((Number)value).shortValue())
                             : DynamicType.EMPTY_BYTE_ARRAY;
    }
}
