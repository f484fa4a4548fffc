/*
 * Stores one value per field as a string: represent (toString by default) turns the value into
 * text on write, the subclass's convert turns it back on read, and an optional synthetic field
 * records null.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;

/**
 * Abstract Object transcriber that stores values as strings.
 * <p/>
 * subclasses must supply: {@link #convert(String)}, and
 * <code>getDomain/Container</code> in their adapter.<br/>
 *
 */
abstract class AbstractStringTranscriber
        extends AbstractTranscriber {

    final Class _type;

    public AbstractStringTranscriber(
            boolean hasNullSyntheticField,
            boolean hasDefaultAsNull, Class type) {
        super(hasNullSyntheticField, false, hasDefaultAsNull,
                Constants.QUERY_LITERAL_TYPE_STRING);
        _type = type;
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        // Without a null synthetic field, whatever readString returns goes straight to convert.
        return convert(obj.readString(field));
    }

    public final void writeObject(
            DatastoreObject obj,
            DatastoreSchemaField field,
            Object value) {
        // Rejects a null value unless null is allowed, and rejects any value that is not an
        // instance of _type.
        value = writeObject(obj, field, value, _type);
        obj.writeString(field, represent(value));
    }

    public final byte[] toBytes(Object value, boolean isUTF8) {
        check(value, _type);
        // Query literals use the inherited toQueryLiteral, which returns these same bytes.
        return value != null ? DynamicType.toBytes(represent(value), isUTF8) :
                DynamicType.EMPTY_BYTE_ARRAY;
    }

    abstract Object convert(String value);

    String represent(Object value) {
        return value != null ? value.toString() : null;
    }
}
