/*
 * Maps String[] fields onto a list-typed datastore field, decoding and encoding each element with
 * the field's UTF-8 flag. An optional null-elements field records which slots were null, and
 * readObject restores them. toBytes encodes through ListType with the caller's utf8 flag.
 * toQueryLiteral builds its own layout for query literals, with a length prefix and a zero
 * terminator for each element.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.ListType;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class StringObjectArrayTranscriber extends AbstractTranscriber {

        /**
         * This placeholder list is written whenever writeObject receives a null array. It is an
         * instance field, so each transcriber holds its own.
         */
        final ListType NULL = new ListType(null, (byte) 1, false);

        public StringObjectArrayTranscriber(boolean hasNullSyntheticField,
                                             boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
                // Passes a collection literal type plus a string literal type, instead of the
                // unsupported type used by the Time and Timestamp arrays.
                super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull, Constants.QUERY_LITERAL_TYPE_COLLECTION, Constants.QUERY_LITERAL_TYPE_STRING);
                SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
                SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
        }

        @Override
        public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
                if (_hasNullSyntheticField && obj.readNullField(field)) return null;
                final ListType list = obj.readListType(field);
                final DynamicType nulls = _hasNullElementsSyntheticField ?
                        obj.readNullElementsField(field) : DynamicType.NULL;
                final int len = list.size();
                final int nlen = nulls.size((byte) 11);
                final String[] value = new String[len];
                for (int i = 0; i < len; i++) {
                        // Slots flagged in the null-elements field become null. Any slot past the
                        // flag list's size is decoded from the list.
                        if (i < nlen && nulls.getBoolean(i)) {
                                value[i] = null;
                        } else {
                                value[i] = list.get(i).asString(field.isUTF8());
                        }
                }
                return value;
        }

        @Override
        public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
                writeObject(obj, field, value, Object[].class);
                final Object[] array = (Object[]) value;
                if (array != null) {
                        obj.writeListType(field, new ListType(array, (byte) 1, field
                                .isUTF8()));
                } else {
                        obj.writeListType(field, NULL);
                }
                // This runs even for a null array, so the null-elements field is written in both
                // branches.
                if (_hasNullElementsSyntheticField) obj.writeNullElementsField(field, array);
        }

        @Override
        public final byte[] toBytes(Object value, boolean utf8) {
                check(value, Object[].class);
                return value != null ? ListType.toBytes((Object[])value, (byte) 1, utf8) : DynamicType.EMPTY_BYTE_ARRAY;
        }

        @Override
        public final byte[] toQueryLiteral(Object value, boolean utf8) {
                check(value, Object[].class);
                // Layout: an int type, an int count, then for each element an int length that
                // includes the terminator, the bytes, and a 0 byte. Example: the literal {"ab"}
                // needs 4 + 4 + 4 + 2 + 1 = 15 bytes.
                final String _literal[] = (String[]) value;
                final byte[][] encoded = new byte[_literal.length][];
                // The exact total is summed first, so the ByteBuffer is allocated once at the
                // right size and buffer.array() returns no spare bytes.
                int length = 0;
                length += 4; // type
                length += 4; // array length
                for (int i = 0; i < _literal.length; i++) {
                        try {
                                // Without utf8, getBytes() uses the platform default charset, so
                                // the bytes can differ between machines.
                                encoded[i] = utf8 ? _literal[i].getBytes("utf-8") : _literal[i].getBytes();
                        } catch (UnsupportedEncodingException exc) {
                                throw new RuntimeException("utf-8 encoding not found", exc);
                        }
                        length += 4;     // str len
                        // each one null terminated under C
                        length += encoded[i].length + 1;
                }
                ByteBuffer buffer = ByteBuffer.allocate(length);
                buffer.position(0);
                buffer.putInt(5);             // type
                buffer.putInt(_literal.length); // Array length
                for (int i = 0; i < _literal.length; i++) {
                        // each one null terminated under C, so the java wrapper is responsible for that
                        buffer.putInt(encoded[i].length + 1);
                        buffer.put(encoded[i]);
                        buffer.put((byte)0);
                }
                return buffer.array();
        }

}
