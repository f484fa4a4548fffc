/*
 * Maps a primitive domain's four Java forms to transcribers and schema fields: TYPES[0] and
 * TYPES[1] are single values, TYPES[2] is an array built by the primitive-array factory, and
 * TYPES[3] is an array built by the object-array factory. Selection is by exact class match, and
 * anything else gets an UnsupportedTypeTranscriber; a second newTranscriber selects by cardinality
 * instead of class. newField creates the field on the owner with DOMAIN and, except for TYPES[0],
 * attaches a transcriber whose null settings come from the synthetic fields created.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.model.SchemaFieldConstants;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

/**
 * Abstract TranscriberAdapter.
 */
abstract class AbstractTranscriberAdapter
    implements TranscriberAdapter, SystemTranscriberAdapter {

    private static final String LOGNAME =
        AbstractTranscriberAdapter.class.getName();

    final Class[] TYPES;
    final PrimitiveSchemaClass DOMAIN;

    AbstractTranscriberAdapter(
        Class[] supported,
        PrimitiveSchemaClass domain) {
        TYPES = supported;
        DOMAIN = domain;
    }

    public final Transcriber newTranscriber(
        Class type,
        boolean hasNullField,
        boolean hasNullElementsField,
        boolean hasDefaultAsNull) {
        // TYPES[0] ignores the caller's flags, so its transcriber never has a null field and never
        // treats defaults as null.
        if (TYPES[0] == type) {
            return newObjectTranscriber(false, false);
        }
        else if (TYPES[1] == type) {
            // The second argument of newObjectTranscriber is the caller's hasDefaultAsNull, so
            // these nullable wrapper values default to null when that flag is set.
            return newObjectTranscriber(hasNullField, hasDefaultAsNull);
        }
        else if (TYPES[2] == type) {
            return newPrimitiveArrayTranscriber(hasNullField, hasDefaultAsNull);
        }
        else if (TYPES[3] == type) {
            return newObjectArrayTranscriber(
                hasNullField, hasNullElementsField, hasDefaultAsNull);
        }
        else {
            return new UnsupportedTypeTranscriber();
        }
    }

    public final Transcriber newTranscriber(
        DatastoreSchemaClass domain,
        int cardinality,
        boolean hasNullField,
        boolean hasNullElementsField,
        boolean hasDefaultAsNull) {
        // Cardinality 1 gives a single-value transcriber and -1 gives a primitive-array
        // transcriber; every other value, object arrays included, is unsupported here.
        switch (cardinality) {
            case 1:
                return newObjectTranscriber(
                    hasNullField, hasDefaultAsNull);
            case -1:
                return newPrimitiveArrayTranscriber(
                    hasNullField, hasDefaultAsNull);
            default:
                return new UnsupportedTypeTranscriber();
        }
    }

    public abstract Transcriber newObjectTranscriber(
        boolean hasNullField,
        boolean useDefaultAsNull);

    public abstract Transcriber newPrimitiveArrayTranscriber(
        boolean hasNullField,
        boolean useDefaultAsNull);

    public abstract Transcriber newObjectArrayTranscriber(
        boolean hasNullField,
        boolean hasNullElementsField,
        boolean hasDefaultAsNull);

    public UserSchemaField newField(
        UserSchemaClass owner,
        String name,
        Class type,
        int flags) {
        UserSchemaField field = null;
        if (TYPES[0] == type) {
            // TYPES[0] fields use the fixed flags 5 instead of the caller's and pass this adapter
            // to the owner, and no transcriber is set here.
            field = owner.newField(
                name, DOMAIN, 5, this);
        }
        else if (TYPES[1] == type) {
            field = owner.newField(
                name, DOMAIN, flags, this);
            field.setTranscriber(newObjectTranscriber(
                field.getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD) != null,
                (flags & 4) !=
                0));
        }
        else if (TYPES[2] == type) {
            // The primitive-array field has flag bit 2 cleared, while the object-array field below
            // keeps flags as given.
            field = owner.newDynamicField(name, DOMAIN,
                flags & ~2);
            field.setTranscriber(newPrimitiveArrayTranscriber(
                field.getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD) != null,
                (flags & 4) !=
                0));
        }
        else if (TYPES[3] == type) {
            field = owner.newDynamicField(
                name, DOMAIN, flags);
            // Object arrays also pass whether a null-elements synthetic field exists, so the
            // transcriber can handle individual null elements.
            field.setTranscriber(newObjectArrayTranscriber(
                field.getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD) != null,
                field.getSyntheticField(SchemaFieldConstants.NULL_ELEMENTS_SYNTHETIC_FIELD) != null,
                (flags & 4) !=
                0));
        }
        else {
            // Unmatched classes are logged and rejected with UNSUPPORTED_TYPE, naming the class.
            throw PackageHelper.logException(
                LOGNAME, "newField", new TranscriberException(
                    "UNSUPPORTED_TYPE",
                    new Object[] {type.getName()}));
        }
        return field;
    }

    public final Class[] getSupportedTypes() {
        return TYPES;
    }

    protected void checkPlatform(String type) {
        // Always ends in a RuntimeException, since AbstractTranscriber.checkPlatform throws
        // unconditionally.
        AbstractTranscriber.checkPlatform(type);
    }

}
