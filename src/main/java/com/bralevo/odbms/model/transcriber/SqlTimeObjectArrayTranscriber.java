/*
 * Converts Time[] fields to and from a dynamic array of long nanosecond values, with an optional
 * field recording which elements were null. On write, each element goes through
 * DateConverter.toNanoseconds, and a null element is stored as 0. On read, a Time[] of the stored
 * length is rebuilt, and any element the null-elements field marks is set to null. toBytes
 * produces the same long array encoding that is used for storage.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.SchemaFieldConstants;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

import java.sql.Time;

public final class SqlTimeObjectArrayTranscriber extends AbstractTranscriber {

    public SqlTimeObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        // The literal type is unsupported for arrays, and this constructor registers just equality
        // and inequality as operators.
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
        // Without a null-elements field, DynamicType.NULL stands in. Any index at or beyond its
        // size is decoded as a value rather than null.
        final DynamicType nulls = _hasNullElementsSyntheticField ?
                obj.readNullElementsField(field) : DynamicType.NULL;
        final int len = dyna.size((byte) 17);
        final int nlen = nulls.size((byte) 11);
        final Time[] value = new Time[len];
        for (int i = 0; i < len; i++) {
            // Example: stored longs [t0, 0] with null flags [false, true] give [toSqlTime(t0),
            // null]. The 0 slot is skipped because its flag is set.
            value[i] = i < nlen && nulls.getBoolean(i) ? null :
                    DateConverter.toSqlTime(dyna.getTimestamp(i));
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
                    DateConverter.toNanoseconds((Time) array[i]);
        }
        return nanos;
    }
}
