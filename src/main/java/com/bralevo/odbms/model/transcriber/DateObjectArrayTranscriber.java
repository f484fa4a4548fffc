/*
 * Converts Date[] fields to and from stored arrays of nanosecond timestamps. A separate
 * null-elements field marks which entries were null when that field exists. Writing turns each
 * Date into milliseconds times 1000000 and stores 0 for null entries; reading divides back to
 * milliseconds. Queries allow only equality and inequality, and the literal type is marked
 * unsupported.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

import java.util.Date;

public final class DateObjectArrayTranscriber extends AbstractTranscriber {

    public DateObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField,
            boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull,
                Constants.QUERY_LITERAL_TYPE_UNSUPPORTED);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field))
            return null;
        DynamicType dyna = obj.readDynamicType(field);
        DynamicType nulls = _hasNullElementsSyntheticField ? obj
                .readNullElementsField(field) : DynamicType.NULL;
        int len = dyna.size((byte) 17);
        // As in the other array transcribers, entries at or past nlen are read as dates rather
        // than null.
        int nlen = nulls.size((byte) 11);
        Date[] value = new Date[len];
        for (int i = 0; i < len; i++) {
            value[i] = i < nlen && nulls.getBoolean(i) ?
                    null : DateConverter.toDate(dyna.getTimestamp(i));
        }
        return value;
    }

    @Override
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, Object[].class);
        Object[] array = (Object[]) value;
        // A null element is stored as 0, which reads back as the epoch unless the null-elements
        // field written next flags it.
        obj.writeDynamicType(field, convert(array));
        if (_hasNullElementsSyntheticField) {
            obj.writeNullElementsField(field, array);
        }
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Object[].class);
        return value != null ?
            DynamicType.toBytes(convert((Object[]) value)) : DynamicType.EMPTY_BYTE_ARRAY;
    }

    /**
     * Each Date becomes milliseconds times 1000000, so 2 ms becomes 2000000. A null array gives
     * the shared empty long array, and a null element gives 0.
     */
    private long[] convert(Object[] array) {
        if (array == null) return DynamicType.EMPTY_LONG_ARRAY;
        long[] nanos = new long[array.length];
        for (int i = 0; i < nanos.length; i++) {
            nanos[i] = array[i] == null ? 0L : DateConverter.toNanoseconds((Date) array[i]);
        }
        return nanos;
    }

}
