/*
 * Moves a single byte between a DatastoreObject field and a Byte, with an optional null synthetic
 * field, accepting any Number when writing.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

/**
 * Transcriber for <code>byte</code> and <code>Byte</code>
 * fields.
 *
 */
final class ByteTranscriber extends AbstractNumberTranscriber {

    public ByteTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        return new Byte(obj.readByte(field));
    }

    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field,
            Object value) {
        writeObject(obj, field, value, Number.class);
        // Any Number is narrowed with byteValue, e.g. Integer 300 is stored as 44 and 128 as -128;
        // null is stored as 0.
        obj.writeByte(field, (value == null) ? 0 : ((Number) value).byteValue());
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Number.class);
        // toBytes narrows the same way before NetObject's byte encoding; null gives the shared
        // empty byte array.
        return (value != null) ? NetObject.toBytes(((Number) value).byteValue()) :
                DynamicType.EMPTY_BYTE_ARRAY;
    }

}
