/*
 * Maps Java classes to transcribers and schema fields for one datastore domain, with TYPES[0] as
 * the single-value class and TYPES[1] as its array class. newTranscriber picks a factory by
 * assignability and falls back to an UnsupportedTypeTranscriber. newField needs an exact class
 * match: it passes flags through handleNullability, creates the field on the owner, and then
 * attaches a transcriber whose null settings come from the synthetic fields the owner created.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.SchemaFieldConstants;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

abstract class AbstractObjectTranscriberAdapter implements TranscriberAdapter {

    private static final String LOGNAME =
            AbstractObjectTranscriberAdapter.class.getName();

    final Class[] TYPES;
    final DatastoreSchemaClass DOMAIN;

    AbstractObjectTranscriberAdapter(Class[] supported, DatastoreSchemaClass domain) {
        TYPES = supported;
        DOMAIN = domain;
    }

    public final Transcriber newTranscriber(Class type,
                                            boolean hasNullField,
                                            boolean hasNullElementsField,
                                            boolean hasDefaultAsNull) {
        // isAssignableFrom accepts subclasses of the supported classes here, unlike the exact ==
        // match that newField uses.
        if (TYPES[0].isAssignableFrom(type)) {
            return newObjectTranscriber(hasNullField, hasDefaultAsNull);
        }
        else if (TYPES[1].isAssignableFrom(type)) {
            return newObjectArrayTranscriber(hasNullField, hasNullElementsField, hasDefaultAsNull);
        }
        else {
            return new UnsupportedTypeTranscriber();
        }
    }

    public final UserSchemaField newField(
            UserSchemaClass owner, String name, Class type, int flags) {
        UserSchemaField field = null;
        // Nullability is adjusted before the field is created, so the owner's synthetic fields and
        // the default-as-null bit below both see the adjusted flags.
        flags = handleNullability(flags);
        if (TYPES[0] == type) {
            field = owner.newField(name, DOMAIN, flags, null);
            // The null flag is read back from the created field, not from flags, so the
            // transcriber matches whatever synthetic field the owner actually made; the result of
            // flags & 4 becomes useDefaultAsNull.
            field.setTranscriber(newObjectTranscriber(
                    field.getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD) != null,
                    (flags & 4) !=
                            0));
        }
        else if (TYPES[1] == type) {
            field = owner.newDynamicField(name, DOMAIN, flags);
            field.setTranscriber(newObjectArrayTranscriber(
                    field.getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD) != null,
                    field.getSyntheticField(SchemaFieldConstants.NULL_ELEMENTS_SYNTHETIC_FIELD) != null,
                    (flags & 4) !=
                            0));
        }
        else {
            throw PackageHelper.logException(
                    LOGNAME, "newField", new TranscriberException(
                    "UNSUPPORTED_TYPE",
                    new Object[] {type.getName()}));
        }
        return field;
    }

    abstract Transcriber newObjectTranscriber(
            boolean hasNullField,
            boolean useDefaultAsNull);

    abstract Transcriber newObjectArrayTranscriber(
            boolean hasNullField,
            boolean hasNullElementsField,
            boolean hasDefaultAsNull);

    Transcriber newListTranscriber(
            boolean hasNullField,
            boolean hasNullElementsField,
            boolean hasDefaultAsNull) {
        // Default for adapters without list support: it returns an unsupported transcriber instead
        // of throwing.
        return new UnsupportedTypeTranscriber();
    }

    public final Class[] getSupportedTypes() {
        return TYPES;
    }

    protected void checkPlatform(String type) {
        // AbstractTranscriber.checkPlatform always throws, so any call here ends in a
        // RuntimeException that names the type.
        AbstractTranscriber.checkPlatform(type);
    }

    /**
     * Override to change the nullability settings for the field based on the type
     * or if its a dynamic/atomic field.
     */
    protected int handleNullability(int flags) {
        return flags;
    }
}
