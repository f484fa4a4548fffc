package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

import java.sql.Date;

/**
 * Transcriber for <code>java.sql.Date</code> values.
 */
public final class SqlDateTranscriber extends AbstractTranscriber {

    /**
     * Stores a java.sql.Date as one long of nanoseconds and allows comparison and range operators
     * in queries.
     */
    public SqlDateTranscriber(boolean hasNullSyntheticField,
                              boolean useDefaultAsNull) {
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
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        // The value is read even when a null flag exists, since a false flag means a real date.
        long x = obj.readLong(field);
        // without a null field, Long.MIN_VALUE marks a null date
        if (!_hasNullSyntheticField) {
            if (x == Long.MIN_VALUE) {
                return null;
            }
        }
        // Any other value, 0 included, becomes a date.
        return DateConverter.toSqlDate(x);
    }

    @Override
    public final void writeObject(DatastoreObject obj,
                                  DatastoreSchemaField field, 
                                  Object value) {
        assert obj != null;
        assert field != null;
        assert field.getCardinality() == 1;
        writeObject(obj, field, value, Date.class);
        if (value != null) {
            obj.writeLong(field, DateConverter.toNanoseconds((Date)value));
        } else {
            // With a null flag, 0 is a filler because the flag already marks the null; without it,
            // Long.MIN_VALUE is the null marker that readObject checks for.
            if (_hasNullSyntheticField) {
                obj.writeLong(field, 0);
            } else {
                obj.writeLong(field, Long.MIN_VALUE);
            }
        }
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Date.class);
        if (value != null) {
            // Null gives an empty byte array, not the Long.MIN_VALUE marker.
            return NetObject.toBytes(DateConverter.toNanoseconds((Date)value));
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }
}
