/*
 * Stores a single java.sql.Time as a long nanosecond count produced by DateConverter, and rebuilds
 * it with DateConverter.toSqlTime on read. Null is encoded in one of two ways. When a null
 * synthetic field exists, that field carries the null state and the long is written as 0.
 * Otherwise Long.MIN_VALUE in the long itself marks null. Because the value is a plain long, the
 * constructor registers comparison and arithmetic query operators for it.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.SchemaFieldConstants;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

import java.sql.Time;

public final class SqlTimeTranscriber extends AbstractTranscriber {

    public SqlTimeTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // The long literal type matches the nanosecond long that writeObject stores and toBytes
        // emits.
        super(hasNullSyntheticField, false, useDefaultAsNull, Constants.QUERY_LITERAL_TYPE_LONG);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_GREATER_THAN);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_GREATER_THAN_OR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_LESS_THAN);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_LESS_THAN_OR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_UNARY_OPERATOR_ABS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_UNARY_OPERATOR_COMPLEMENT);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_UNARY_OPERATOR_INVERSE);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_UNARY_OPERATOR_MINUS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_UNARY_OPERATOR_PLUS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_BINARY_OPERATOR_PLUS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_BINARY_OPERATOR_MINUS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_BINARY_OPERATOR_MULTIPLY);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_BINARY_OPERATOR_DIVIDE);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_BINARY_OPERATOR_MODULO);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        assert obj != null;
        assert field != null;
        assert field.getCardinality() == SchemaFieldConstants.SINGLE_CARDINALITY;

        // The null flag is checked first; when it is set, the long slot is never read.
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        final long x = obj.readLong(field);
        // The sentinel check applies only without a synthetic field. With one, a stored
        // Long.MIN_VALUE is converted like any other value.
        if (!_hasNullSyntheticField && x == Long.MIN_VALUE) return null;
        return DateConverter.toSqlTime(x);
    }

    @Override
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        assert obj != null;
        assert field != null;
        assert field.getCardinality() == SchemaFieldConstants.SINGLE_CARDINALITY;

        writeObject(obj, field, value, Time.class);
        if (value != null) {
            obj.writeLong(field, DateConverter.toNanoseconds((Time) value));
        } else {
            // With a synthetic null field, the long slot is filled with 0, and readObject relies
            // on the flag rather than on this value.
            if (_hasNullSyntheticField) {
                obj.writeLong(field, 0L);
            } else {
                obj.writeLong(field, Long.MIN_VALUE);
            }
        }
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Time.class);
        if (value != null) {
            // A null value yields an empty byte array rather than either of the longs writeObject
            // stores for null.
            return NetObject.toBytes(DateConverter.toNanoseconds((Time)value));
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }
}
