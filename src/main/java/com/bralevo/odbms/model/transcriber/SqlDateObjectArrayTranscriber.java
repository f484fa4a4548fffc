/*
 * Stores a java.sql.Date[] field as a dynamic array of nanosecond counts. Null elements are
 * written as 0 and, when the null-elements field is enabled, also recorded there so they read back
 * as null. readObject reverses this through DateConverter, while writeObject and toBytes share
 * convert for the forward step. Only equality and inequality are registered, while the literal
 * type is unsupported.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.SchemaFieldConstants;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

import java.sql.Date;

/**
 * Transcriber for arrays of java.sql.Date.
 */
public final class SqlDateObjectArrayTranscriber extends AbstractTranscriber {

    public SqlDateObjectArrayTranscriber(boolean hasNullSyntheticField,
                                         boolean hasNullElementsSyntheticField,
                                         boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, 
                useDefaultAsNull, Constants.QUERY_LITERAL_TYPE_UNSUPPORTED);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    @Override
    public final Object readObject(DatastoreObject obj,
                                   DatastoreSchemaField field) {
        // These asserts run only when assertions are enabled; they require a dynamic-cardinality
        // field.
        assert obj != null;
        assert field != null;
        assert field.getCardinality() == SchemaFieldConstants.DYNAMIC_CARDINALITY;
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        DynamicType dyna = obj.readDynamicType(field);
        DynamicType nulls =
            _hasNullElementsSyntheticField
            ? obj.readNullElementsField(field)
            : DynamicType.NULL;
        // Elements at or past nlen count as present, so without the null-elements field a null
        // written as 0 reads back as the date for 0 nanoseconds.
        int len = dyna.size((byte) 17);
        int nlen = nulls.size((byte) 11);
        Date[] value = new Date[len];
        for (int i = 0; i < len; i++) {
            value[i] = i < nlen && nulls.getBoolean(i)
                       ? null
                        : DateConverter.toSqlDate(dyna.getTimestamp(i));
        }
        return value;
    }

    @Override
    public final void writeObject(DatastoreObject obj,
                                  DatastoreSchemaField field, 
                                  Object value) {
        assert obj != null;
        assert field != null;
        assert field.getCardinality() == SchemaFieldConstants.DYNAMIC_CARDINALITY;
        // The value is cast to Object[] after the inherited type check; each element must be a
        // Date or null, or convert fails with a ClassCastException.
        writeObject(obj, field, value, Object[].class);
        Object[] array = (Object[]) value;
        obj.writeDynamicType(field, convert(array));
        // Only with this field can readObject tell a null element from a stored 0.
        if (_hasNullElementsSyntheticField) {
            obj.writeNullElementsField(field, array);
        }
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Object[].class);
        return value != null ? DynamicType.toBytes(convert((Object[])value))
                             : DynamicType.EMPTY_BYTE_ARRAY;
    }

    /**
     * Converts the dates to nanoseconds; null elements become 0.
     * @param array the date objects to convert
     * @return long[]
     */
    private long[] convert(Object[] array) {
        // A null array, as writeObject may pass, converts to the shared empty long array.
        if (array == null) {
            return DynamicType.EMPTY_LONG_ARRAY;
        } else {
            long[] nanos = new long[array.length];
            for (int i = 0; i < nanos.length; i++) {
                nanos[i] = array[i] == null 
                           ? 0 
                           : DateConverter.toNanoseconds((Date) array[i]);
            }
            return nanos;
        }
    }
}
