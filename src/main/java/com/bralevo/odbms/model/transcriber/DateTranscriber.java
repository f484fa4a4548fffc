/*
 * Stores a java.util.Date as a long count of nanoseconds, computed as milliseconds times 1000000,
 * and restores it by dividing back. Null is recorded in one of two ways. With the synthetic null
 * field, 0 is written as a placeholder. Without it, Long.MIN_VALUE is written as a sentinel that
 * readObject checks. The literal type is long, and comparison, unary and arithmetic operators are
 * enabled.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

import java.util.Date;

public final class DateTranscriber extends AbstractTranscriber {

    public DateTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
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
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        long x = obj.readLong(field);
        // without a null field, Long.MIN_VALUE marks a null date
        if (!_hasNullSyntheticField && x == Long.MIN_VALUE) return null;
        // Division truncates toward zero, so 1500000 ns reads back as 1 ms.
        return new Date(x / 1000000L);
    }

    @Override
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Date.class);
        if (value != null) {
            obj.writeLong(field, toLong((Date) value));
        } else {
            if (_hasNullSyntheticField) {
                // With a null field, this long is only a placeholder, because readObject returns
                // null before using it.
                obj.writeLong(field, 0L);
            } else {
                // Without a null field, this sentinel is the only way readObject can tell a null
                // date from a stored one.
                obj.writeLong(field, Long.MIN_VALUE);
            }
        }
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Date.class);
        if (value != null) {
            return NetObject.toBytes(toLong((Date) value));
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Public helper with the same arithmetic as DateConverter.toNanoseconds(Date): null maps to 0,
     * and 1000 ms maps to 1000000000 ns. The product fits in a long only while the millisecond
     * value stays within Long.MAX_VALUE / 1000000 in magnitude.
     */
    public static long toLong(Date d) {
        if (d == null) return 0L;
        long x = d.getTime();
        long y = x * 1000000L;
        return y;
    }

}
