/*
 * Stores a single java.sql.Date as a long nanosecond count and reads it back through
 * DateConverter. Null is kept in one of two ways: with the null synthetic field the long is 0 and
 * the marker decides, and without it Long.MIN_VALUE is written as a sentinel. The long literal
 * type lets queries compare dates and apply the sign and arithmetic operators registered in the
 * constructor.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.SchemaFieldConstants;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

import java.sql.Date;

/**
 * Transcriber for <code>java.sql.Date</code> values.
 */
public final class SqlDateTranscriber extends AbstractTranscriber {

    public SqlDateTranscriber(boolean hasNullSyntheticField,
                              boolean useDefaultAsNull) {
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
        // These asserts run only when assertions are enabled; they require a single-cardinality
        // field.
        assert field.getCardinality() == SchemaFieldConstants.SINGLE_CARDINALITY;
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        // The marker check above must come first, since with the marker enabled the 0 stored for a
        // null is also a valid date.
        long x = obj.readLong(field);
        // without a null field, Long.MIN_VALUE marks a null date
        if (!_hasNullSyntheticField) {
            if (x == Long.MIN_VALUE) {
                return null;
            }
        }
        return DateConverter.toSqlDate(x);
    }

    @Override
    public final void writeObject(DatastoreObject obj,
                                  DatastoreSchemaField field, 
                                  Object value) {
        assert obj != null;
        assert field != null;
        assert field.getCardinality() == SchemaFieldConstants.SINGLE_CARDINALITY;
        writeObject(obj, field, value, Date.class);
        // This pairs with the sentinel check in readObject. Without the marker, a null is written
        // as Long.MIN_VALUE, and any stored Long.MIN_VALUE reads back as null. So a date whose
        // count equals Long.MIN_VALUE also reads back as null.
        if (value != null) {
            obj.writeLong(field, DateConverter.toNanoseconds((Date)value));
        } else {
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
        // Null gives an empty array in either mode; the Long.MIN_VALUE sentinel is used only when
        // storing.
        if (value != null) {
            return NetObject.toBytes(DateConverter.toNanoseconds((Date)value));
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }
}
