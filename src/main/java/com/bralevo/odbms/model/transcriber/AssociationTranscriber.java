/*
 * Maps a one-to-one association to a single object identifier held as a Long, stored in the
 * field's LOID slot and compared in queries with equals or not-equals against a LOID literal.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

/**
 * Transcriber for one-to-one field types.
 *
 */
public class AssociationTranscriber extends AbstractTranscriber {

    public AssociationTranscriber() {
        super(false, false, true, Constants.QUERY_LITERAL_TYPE_LOID);

        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_EQUALS);
        SUPPORTED_QUERY_OPERATORS.set(Constants.QUERY_COMPARISON_OPERATOR_NOT_EQUALS);
    }

    public Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        return new Long(obj.readLOID(field));
    }

    public void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        super.writeObject(obj, field, value, Long.class);
        // A null reference is stored as LOID 0, so unless the null synthetic field reports null it
        // reads back as Long 0.
        obj.writeLOID(field, (value != null) ? ((Long) value).longValue() : 0);
    }

    public byte[] toBytes(Object value, boolean utf8) {
        check(value, Long.class);
        // The identifier goes through NetObject's long encoding; null gives the shared empty byte
        // array.
        return (value != null) ? NetObject.toBytes(((Long) value).longValue()) :
                DynamicType.EMPTY_BYTE_ARRAY;
    }

}
