/*
 * Maps a single class (TYPES[0]) and its array class (TYPES[1]) onto string storage in the CHAR
 * domain with utf-8 encoding. newTranscriber and newField both need an exact class match. newField
 * creates a dynamic field for single values or a list field for arrays on the owner, then attaches
 * a transcriber whose null settings come from the synthetic fields that were created.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.model.SchemaFieldConstants;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

abstract class AbstractStringTranscriberAdapter implements TranscriberAdapter {

    private static final String LOGNAME =
            AbstractStringTranscriberAdapter.class.getName();

    final Class[] TYPES;

    AbstractStringTranscriberAdapter(Class[] supported) {
        TYPES = supported;
    }

    public final Transcriber newTranscriber(Class type,
                                            boolean hasNullField,
                                            boolean hasNullElementsField,
                                            boolean hasDefaultAsNull) {
        // Exact match, so subclasses of the supported classes get an UnsupportedTypeTranscriber.
        if (TYPES[0] == type) {
            return newObjectTranscriber(hasNullField, hasDefaultAsNull);
        }
        else if (TYPES[1] == type) {
            return newObjectArrayTranscriber(hasNullField, hasNullElementsField,
                    hasDefaultAsNull);
        }
        else {
            return new UnsupportedTypeTranscriber();
        }
    }

    public final UserSchemaField newField(
            UserSchemaClass owner, String name, Class type, int flags) {
        UserSchemaField field = null;
        int ori_flags = flags;
        if (TYPES[0] == type) {
            // Flag bit 2 is cleared for the single-value field only, while the list field below
            // keeps flags unchanged; the default-as-null bit still comes from the unmodified
            // flags.
            field = owner.newDynamicField(name, PrimitiveSchemaClass.CHAR,
                    flags & ~2,
                    "utf-8");

            // The null flag is taken from the created field, so it follows the synthetic field the
            // owner actually made.
            field.setTranscriber(newObjectTranscriber(
                    field.getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD) != null,
                    (flags & 4) !=
                            0));
        }
        else if (TYPES[1] == type) {
            field = owner.newListField(name, PrimitiveSchemaClass.CHAR,
                    flags, "utf-8");
            field.setTranscriber(newObjectArrayTranscriber(
                    field.getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD) != null,
                    field.getSyntheticField(SchemaFieldConstants.NULL_ELEMENTS_SYNTHETIC_FIELD) != null,
                    (flags & 4) !=
                            0));
        }
        else {
            // Any other class is logged and rejected with an UNSUPPORTED_TYPE exception that names
            // the class.
            throw PackageHelper.logException(
                    LOGNAME, "newField", new TranscriberException(
                    "UNSUPPORTED_TYPE",
                    new Object[] {type.getName()}));
        }
        return field;
    }

    public abstract Transcriber newObjectTranscriber(
            boolean hasNullField,
            boolean useDefaultAsNull);

    public abstract Transcriber newObjectArrayTranscriber(
            boolean hasNullField,
            boolean hasNullElementsField,
            boolean hasDefaultAsNull);

    public final Class[] getSupportedTypes() {
        return TYPES;
    }

}
