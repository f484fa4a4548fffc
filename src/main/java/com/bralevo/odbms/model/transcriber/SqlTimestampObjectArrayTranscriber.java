/*
 * Persists Timestamp[] fields as a dynamic array of longs, each produced by
 * DateConverter.toNanoseconds, with an optional null-elements field marking the slots that held
 * null. writeObject stores 0 for a null element, and readObject turns flagged slots back into
 * null. Every other slot is decoded with DateConverter.toSqlTimestamp. toBytes reuses the same
 * convert step, so index bytes match the stored layout.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.SchemaFieldConstants;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

import java.sql.Timestamp;

public final class SqlTimestampObjectArrayTranscriber extends AbstractTranscriber {

    public SqlTimestampObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        // Array fields get an unsupported literal type, and this constructor registers just
        // equality and inequality.
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull, Constants.QUERY_LITERAL_TYPE_UNSUPPORTED);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        assert obj != null;
        assert field != null;
        assert field.getCardinality() == SchemaFieldConstants.DYNAMIC_CARDINALITY;

        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        final DynamicType dyna = obj.readDynamicType(field);
        // When no null-elements field exists, DynamicType.NULL is used, and indexes at or past its
        // size are always decoded as timestamps.
        final DynamicType nulls = _hasNullElementsSyntheticField ?
                obj.readNullElementsField(field) : DynamicType.NULL;
        final int len = dyna.size((byte) 17);
        final int nlen = nulls.size((byte) 11);
        final Timestamp[] value = new Timestamp[len];
        for (int i = 0; i < len; i++) {
            // Example: longs [a, 0, b] with flags [false, true] give [ts(a), null, ts(b)]. Index 2
            // lies past the flag list, so it is decoded.
            value[i] = i < nlen && nulls.getBoolean(i) ? null :
                    DateConverter.toSqlTimestamp(dyna.getTimestamp(i));
        }
        return value;
    }

    @Override
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        assert obj != null;
        assert field != null;
        assert field.getCardinality() == SchemaFieldConstants.DYNAMIC_CARDINALITY;

        writeObject(obj, field, value, Object[].class);
        final Object[] array = (Object[]) value;
        obj.writeDynamicType(field, convert(array));
        if (_hasNullElementsSyntheticField) obj.writeNullElementsField(field, array);
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Object[].class);
        return value != null ? DynamicType.toBytes(convert((Object[])value)) : DynamicType.EMPTY_BYTE_ARRAY;
    }

    private long[] convert(Object[] array) {
        if (array == null) return DynamicType.EMPTY_LONG_ARRAY;
        final long[] nanos = new long[array.length];
        for (int i = 0; i < nanos.length; i++) {
            nanos[i] = array[i] == null ? 0L :
                    DateConverter.toNanoseconds((Timestamp) array[i]);
        }
        return nanos;
    }
}
