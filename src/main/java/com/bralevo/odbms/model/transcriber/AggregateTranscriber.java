/*
 * Copies an aggregate, an embedded object whose fields are stored inline in the owning object's
 * slots, out into a freestanding DatastoreObject on read and back into those slots on write. Both
 * directions pair the owner's aggregate field chain with the aggregate class's own field list by
 * position, skipping the class's timestamp field when it has one. Both also reject a value whose
 * class name differs from the field's domain name.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.SchemaField;
import com.bralevo.odbms.model.SystemSchemaClass;
import com.bralevo.odbms.net.Constants;

/**
 * Transcriber for an aggregate. These are nested DatastoreObjects.
 */
public final class AggregateTranscriber extends AbstractTranscriber {

    private static final String LOGNAME = AggregateTranscriber.class.getName();

    public AggregateTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull, Constants.QUERY_LITERAL_TYPE_UNSUPPORTED);
    }

    @Override
    public Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) return null;
        // src and dest field chains
        SchemaField datastoreField = obj.getSchemaClass().
                getField(field.getQualifiedName());
        DatastoreSchemaClass cls = (DatastoreSchemaClass) datastoreField.getDomain();
        if (!cls.getName().equals(field.getDomain().getName())) {
            throw PackageHelper.logException(LOGNAME, "readObject", new TranscriberException(
                    "FIELD_INVALID_DOMAIN",
                    new Object[] { field.getName(),
                            SystemSchemaClass.getDomainAsString(field),
                            cls.getName() }));
        }
        DatastoreObject dest = new DatastoreObject(cls);
        dest.allocate();
        DatastoreSchemaField[] destFields = cls.getAllFields();
        SchemaField[] srcFields = field.getAggregateFields();
        // skip the timestamp field of the aggregate class, if it has one
        int timestampFieldOffset = (cls.getTimestampField() != null) ? 1 : 0;
        for (int i = 0; i < srcFields.length; i++) {
            DatastoreObject.copyField(obj, (DatastoreSchemaField) srcFields[i],
                    dest, destFields[i + timestampFieldOffset]);
        }
        // The copy shares the owner's datastore info instead of having none of its own.
        dest.setDatastoreInfo(obj.getDatastoreInfo());
        return dest;
    }

    @Override
    public void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        writeObject(obj, field, value, DatastoreObject.class);
        // The field's LOID slot is set to 0 on every write, null or not, before the inline fields
        // are filled.
        obj.writeLOID(field, 0);
        if (value == null) {
            // A null aggregate resets each inline field to its initial value, so contents of an
            // earlier aggregate do not remain.
            SchemaField[] aggregateFields = field.getAggregateFields();
            for (int i = 0; i < aggregateFields.length; i++) {
                obj.writeInitialValue((DatastoreSchemaField) aggregateFields[i]);
            }
            return;
        }
        DatastoreObject src = (DatastoreObject) value;
        // src and dest field chains
        DatastoreSchemaClass cls = src.getSchemaClass();
        if (!cls.getName().equals(field.getDomain().getName())) {
            throw PackageHelper.logException(LOGNAME, "writeObject", new TranscriberException(
                    "FIELD_INVALID_DOMAIN",
                    new Object[] { field.getName(),
                            SystemSchemaClass.getDomainAsString(field),
                            src.getSchemaClass().getName() }));
        }
        DatastoreSchemaField[] srcFields = cls.getAllFields();
        SchemaField[] destFields = field.getAggregateFields();
        int timestampFieldOffset = (cls.getTimestampField() != null) ? 1 : 0;
        // Mirrors the read loop: the index runs over the owner's inline fields and the source
        // index is shifted past the timestamp field.
        for (int i = 0; i < destFields.length; i++) {
            DatastoreObject.copyField(src, srcFields[i + timestampFieldOffset],
                    obj, (DatastoreSchemaField) destFields[i]);
        }
    }

}
