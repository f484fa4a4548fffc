/*
 * Handles single String fields by delegating directly to the datastore object's string read and
 * write calls. The null synthetic field is consulted only on read. The constructor registers
 * comparison, concatenation, emptiness, pattern-matching and case-conversion operators, but no
 * arithmetic ones, alongside the string literal type.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

final class StringTranscriber extends AbstractTranscriber {

        public StringTranscriber(boolean hasNullSyntheticField,
                                 boolean useDefaultAsNull) {
                super(hasNullSyntheticField, false, useDefaultAsNull, Constants.QUERY_LITERAL_TYPE_STRING);
                SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
                SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
                SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_GREATER_THAN);
                SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_GREATER_THAN_OR_EQUALS);
                SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_LESS_THAN);
                SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_LESS_THAN_OR_EQUALS);
                SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_BINARY_OPERATOR_CONCAT);
                SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_OPERATOR_IS_EMPTY);
                SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_OPERATOR_NOT_IS_EMPTY);
                SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_OPERATOR_MATCHES);
                SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_OPERATOR_NOT_MATCHES);
                SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_UNARY_OPERATOR_TOLOWER);
                SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_UNARY_OPERATOR_TOUPPER);
        }

        @Override
        public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
                // When the null flag is set, the string slot is not read. Otherwise whatever
                // readString returns is passed back unchanged.
                if (_hasNullSyntheticField && obj.readNullField(field)) return null;
                return obj.readString(field);
        }

        @Override
        public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
                // The inherited typed writeObject runs first, then the value is written even when
                // it is null. Unlike the time transcribers, no 0 or sentinel is substituted here.
                writeObject(obj, field, value, String.class);
                obj.writeString(field, (String)value);
        }

        @Override
        public final byte[] toBytes(Object value, boolean utf8) {
                check(value, String.class);
                if (value != null) {
                        // The utf8 argument alone picks the encoding, because no field is
                        // available to this method.
                        return DynamicType.toBytes((String)value, utf8);
                } else {
                        return DynamicType.EMPTY_BYTE_ARRAY;
                }
        }

}
