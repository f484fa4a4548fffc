package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

import java.sql.Timestamp;

/**
 * Transcribes a single java.sql.Timestamp as one nanosecond long.
 */
public final class SqlTimestampTranscriber extends AbstractTranscriber {

    public SqlTimestampTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // Cardinality 1 matches the asserts in readObject and writeObject.
        super(hasNullSyntheticField, false, useDefaultAsNull, 1);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
        SUPPORTED_QUERY_OPERATORS.set(4);
        SUPPORTED_QUERY_OPERATORS.set(5);
        SUPPORTED_QUERY_OPERATORS.set(2);
        SUPPORTED_QUERY_OPERATORS.set(3);
        SUPPORTED_QUERY_OPERATORS.set(1003);
        SUPPORTED_QUERY_OPERATORS.set(1004);
        SUPPORTED_QUERY_OPERATORS.set(1005);
        SUPPORTED_QUERY_OPERATORS.set(1002);
        SUPPORTED_QUERY_OPERATORS.set(1001);
        SUPPORTED_QUERY_OPERATORS.set(2001);
        SUPPORTED_QUERY_OPERATORS.set(2002);
        SUPPORTED_QUERY_OPERATORS.set(2003);
        SUPPORTED_QUERY_OPERATORS.set(2004);
        SUPPORTED_QUERY_OPERATORS.set(2005);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        assert obj != null;
        assert field != null;
        assert field.getCardinality() == 1;

        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        final long x = obj.readLong(field);
        // Without a null synthetic field, Long.MIN_VALUE is the null sentinel, so a Timestamp
        // encoding to it cannot be stored as itself.
        if (!_hasNullSyntheticField && x == Long.MIN_VALUE) return null;
        return DateConverter.toSqlTimestamp(x);
    }

    @Override
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        assert obj != null;
        assert field != null;
        assert field.getCardinality() == 1;

        // The inherited check validates the type before the Timestamp cast.
        writeObject(obj, field, value, Timestamp.class);
        if (value != null) {
            obj.writeLong(field, DateConverter.toNanoseconds((Timestamp) value));
        } else {
            // With a null synthetic field, 0 is only filler; the flag carries the null.
            if (_hasNullSyntheticField) {
                obj.writeLong(field, 0L);
            } else {
                // This sentinel must stay equal to the one tested in readObject.
                obj.writeLong(field, Long.MIN_VALUE);
            }
        }
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Timestamp.class);
        if (value != null) {
            // Uses the same nanosecond encoding as writeObject so index bytes match stored values.
            return NetObject.toBytes(DateConverter.toNanoseconds((Timestamp)value));
        } else {
            // Null maps to an empty byte array here, not to the sentinel.
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }
}
