/*
 * Stores a one-to-many association as a long[] of object identifiers in a dynamic-type slot, with
 * an optional null synthetic field, and builds collection literals of LOIDs for equals and
 * not-equals comparisons.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

import java.nio.ByteBuffer;

/**
 * Transcriber for one-to-many field types.
 *
 */
public class AssociationArrayTranscriber extends AbstractTranscriber {

    final DynamicType NULL = new DynamicType(null,
            (byte) 0);

    public AssociationArrayTranscriber(boolean hasNullSyntheticField) {
        super(hasNullSyntheticField, false, true,
                Constants.QUERY_LITERAL_TYPE_COLLECTION,
                Constants.QUERY_LITERAL_TYPE_LOID);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    public Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        return obj.readDynamicTypeAsLongArray(field);
    }

    public void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        // The array stored is the one the inherited writeObject returns, not necessarily the
        // argument.
        value = writeObject(obj, field, value, long[].class);
        obj.writeDynamicType(field, (long[]) value);
    }

    public byte[] toBytes(Object value, boolean utf8) {
        check(value, long[].class);
        // A null array serializes to the shared empty byte array rather than to an encoded empty
        // list.
        return (value != null) ? DynamicType.toBytes((long[]) value) : DynamicType.EMPTY_BYTE_ARRAY;
    }

    @Override
    public byte[] toQueryLiteral(Object value, boolean utf8) {
        check(value, long[].class);
        int size = ((long[]) value).length;
        byte[] elems = toBytes(value, utf8);
        // Literal layout: a 4-byte type code, a 4-byte element count, then the encoded elements;
        // the count is the number of identifiers, e.g. 3 for a three-element array, not the byte
        // length of elems.
        int length = 8 + elems.length;
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.position(0);
        //TYPE_CODE
        buffer.putInt(10);
        buffer.putInt(size);
        buffer.put(elems);
        return buffer.array();
    }
}
