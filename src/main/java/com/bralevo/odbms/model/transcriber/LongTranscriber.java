/*
 * Maps a boxed long field to and from a stored long. Reads box the stored value, or return null
 * when the null marker is set. Writes take any Number through longValue, and toBytes gives the
 * long encoding.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

public final class LongTranscriber extends AbstractNumberTranscriber {

    public LongTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull);
    }

    @Override
    public final Object readObject(DatastoreObject obj,
                                   DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        return new Long(obj.readLong(field));
    }

    @Override
    public final void writeObject(DatastoreObject obj,
            DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Number.class);
        // Null is stored as 0L. A Double of 2.9 is stored as 2, since longValue drops the
        // fraction.
        obj.writeLong(field, value == null ? 0L : ((Number) value).longValue());
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Number.class);
        return value != null ? NetObject.toBytes(((Number)value).longValue())
                             : DynamicType.EMPTY_BYTE_ARRAY;
    }
}
