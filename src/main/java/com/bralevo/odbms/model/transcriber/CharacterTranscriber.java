/*
 * Transcribes a single char or Character field to and from a stored char. Plain byte encoding
 * keeps the char width, while query literals are widened to a long. The constructor enables
 * comparison, unary and arithmetic query operators to go with the long literal type. Null is
 * written as '\0', so only the synthetic null field lets a read return null.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

final class CharacterTranscriber extends AbstractTranscriber {

    public CharacterTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        // The query literal type is long, which toQueryLiteral matches by widening the char code
        // before encoding.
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
        // When there is no null field, every stored value comes back as a Character, including the
        // '\0' written for a null.
        return new Character(obj.readChar(field));
    }

    @Override
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Character.class);
        // A null value is stored as '\0', so telling it apart from a real '\0' depends entirely on
        // the synthetic null field.
        obj.writeChar(field, value == null ? '\0' : ((Character) value).charValue());
    }

    /**
     * Identity conversion; toBytes and toQueryLiteral pass their input through it before the type
     * check.
     */
    private Object toJava(Object x) {
        return x;
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        value = toJava(value);
        check(value, Character.class);
        // Keeps the char width, whereas toQueryLiteral widens; for example, 'A' is encoded here as
        // the char 65 and there as the long 65. A null value gives the empty array.
        return value != null ?
            NetObject.toBytes(((Character) value).charValue()) : DynamicType.EMPTY_BYTE_ARRAY;
    }

    @Override
    public byte[] toQueryLiteral(Object value, boolean utf8) {
        value = toJava(value);
        check(value, Character.class);
        // query literals carry the character code widened to a long
        return value != null ?
            NetObject.toBytes((long) ((Character) value).charValue()) : DynamicType.EMPTY_BYTE_ARRAY;
    }

}
