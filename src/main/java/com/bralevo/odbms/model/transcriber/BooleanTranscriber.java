/*
 * Moves a single boolean between a DatastoreObject field and a Boolean, with an optional null
 * synthetic field, and encodes it for equals and not-equals queries against a boolean literal.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

/**
 * Transcriber for <code>boolean</code> and <code>Boolean</code> fields.
 *
 */
final class BooleanTranscriber extends AbstractTranscriber {

    public BooleanTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull,
                Constants.QUERY_LITERAL_TYPE_BOOLEAN);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        return new Boolean(obj.readBoolean(field));
    }

    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        super.writeObject(obj, field, value, Boolean.class);
        // Null is stored as false, so unless the null synthetic field reports null it reads back
        // as false.
        obj.writeBoolean(field, (value == null) ? false : ((Boolean) value).booleanValue());
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Boolean.class);
        // Null converts to the shared empty byte array, a real value through NetObject's boolean
        // encoding.
        return (value != null) ? NetObject.toBytes(((Boolean) value).booleanValue()) :
                DynamicType.EMPTY_BYTE_ARRAY;
    }

}
