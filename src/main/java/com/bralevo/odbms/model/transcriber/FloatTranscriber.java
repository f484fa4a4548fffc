/*
 * Stores one float per field for float and Float, accepting any Number on write and narrowing it
 * with floatValue. A null is written as 0. It reads back as null only when the null synthetic
 * field is set, and otherwise reads back as 0.0. toBytes emits floats, but query literals are
 * widened to doubles to match the double literal type given to the superclass. Queries may use
 * ordering comparisons and arithmetic operators, while the array transcribers allow only equals
 * and not-equals.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

final class FloatTranscriber extends AbstractTranscriber {

    public FloatTranscriber(boolean hasNullSyntheticField,
                            boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull, Constants.QUERY_LITERAL_TYPE_DOUBLE);

        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_GREATER_THAN);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_GREATER_THAN_OR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_LESS_THAN);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_LESS_THAN_OR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_UNARY_OPERATOR_ABS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_UNARY_OPERATOR_MINUS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_UNARY_OPERATOR_PLUS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_BINARY_OPERATOR_PLUS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_BINARY_OPERATOR_MINUS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_BINARY_OPERATOR_MULTIPLY);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_BINARY_OPERATOR_DIVIDE);
    }

    @Override
    public final Object readObject(DatastoreObject obj,
                                   DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        // Without a null synthetic field, a stored null cannot be told apart from 0.0.
        return new Float(obj.readFloat(field));
    }

    @Override
    public final void writeObject(DatastoreObject obj,
                                  DatastoreSchemaField field, Object value) {
        // The base overload runs before the float write, and its return value is not used here.
        writeObject(obj, field, value, Number.class);
        // Narrowing can change the value: a Double of 1e40 is stored as Infinity, and a Long above
        // 2^24 can lose precision.
        obj.writeFloat(field, value == null ? 0 : ((Number) value).floatValue());
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Number.class);
        // A null gives empty bytes instead of an encoded 0.
        return value != null ? NetObject.toBytes(
                ((Number) value).floatValue()) : DynamicType.EMPTY_BYTE_ARRAY;
    }

    @Override
    public byte[] toQueryLiteral(Object value, boolean utf8) {
        check(value, Number.class);
        // Uses doubles here but floats in toBytes, so 2.5f is sent as the bytes of 2.5d.
        return value != null ? NetObject.toBytes(
                ((Number) value).doubleValue()) : DynamicType.EMPTY_BYTE_ARRAY;
    }

}
