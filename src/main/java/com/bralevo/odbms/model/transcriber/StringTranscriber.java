package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

/**
 * Transcribes a single String field, delegating storage to the object's string read and write.
 */
final class StringTranscriber extends AbstractTranscriber {

        public StringTranscriber(boolean hasNullSyntheticField,
                                 boolean useDefaultAsNull) {
                super(hasNullSyntheticField, false, useDefaultAsNull, 3);
                SUPPORTED_QUERY_OPERATORS.set(0);
                SUPPORTED_QUERY_OPERATORS.set(1);
                SUPPORTED_QUERY_OPERATORS.set(4);
                SUPPORTED_QUERY_OPERATORS.set(5);
                SUPPORTED_QUERY_OPERATORS.set(2);
                SUPPORTED_QUERY_OPERATORS.set(3);
                // Operators beyond the comparisons are enabled, such as 2006, 18, 19, 6, 7, 1007
                // and 1008; array transcribers enable only 0 and 1.
                SUPPORTED_QUERY_OPERATORS.set(2006);
                SUPPORTED_QUERY_OPERATORS.set(18);
                SUPPORTED_QUERY_OPERATORS.set(19);
                SUPPORTED_QUERY_OPERATORS.set(6);
                SUPPORTED_QUERY_OPERATORS.set(7);
                SUPPORTED_QUERY_OPERATORS.set(1007);
                SUPPORTED_QUERY_OPERATORS.set(1008);
        }

        @Override
        public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
                if (_hasNullSyntheticField && obj.readNullField(field)) return null;
                // With no null synthetic field, any null is left to readString.
                return obj.readString(field);
        }

        @Override
        public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
                writeObject(obj, field, value, String.class);
                // A null value is passed straight to writeString.
                obj.writeString(field, (String)value);
        }

        @Override
        public final byte[] toBytes(Object value, boolean utf8) {
                check(value, String.class);
                if (value != null) {
                        // Null maps to an empty byte array, which may be indistinguishable from
                        // the bytes of an empty string.
                        return DynamicType.toBytes((String)value, utf8);
                } else {
                        return DynamicType.EMPTY_BYTE_ARRAY;
                }
        }

}
