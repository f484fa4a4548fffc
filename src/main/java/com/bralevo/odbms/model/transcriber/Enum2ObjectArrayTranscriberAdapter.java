/*
 * Provides the ordinal-based array transcriber, and only for exactly OrdinalEnum[]. For any other
 * class, newTranscriber returns a transcriber for unsupported types, while newField throws a
 * logged TranscriberException. newField creates the dynamic field first and then checks which
 * synthetic null fields it got. That order lets the transcriber's null flags match how the field
 * is actually laid out.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.model.SchemaFieldConstants;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

public class Enum2ObjectArrayTranscriberAdapter implements TranscriberAdapter {

    /**
     * Logger name passed with the exception when newField rejects a type.
     */
    private static final String LOGNAME =
        Enum2ObjectArrayTranscriberAdapter.class.getName();

    public final Transcriber newTranscriber(Class type,
                                            boolean hasNullSyntheticField,
                                            boolean hasNullElementsSyntheticField,
                                            boolean useDefaultAsNull
                                           ) {
        Transcriber ret;

        // This is an exact class comparison, so subclasses and other enum array types do not
        // match.
        if (OrdinalEnum[].class == type) {
            ret = new Enum2ObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField,
                useDefaultAsNull);
        } else {
            ret = new UnsupportedTypeTranscriber();
        }
        return ret;
    }

    public UserSchemaField newField(UserSchemaClass owner, String name,
                                    Class type, int nulls) {
        UserSchemaField field = null;

        if (OrdinalEnum[].class == type) {
            // The field must exist before the transcriber is built, because the synthetic-field
            // lookups below run on it.
            field = owner.newDynamicField(name, PrimitiveSchemaClass.O_4B, nulls);
            field.setTranscriber(
                new Enum2ObjectArrayTranscriber(field.getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD) != null,
                    field.getSyntheticField(SchemaFieldConstants.NULL_ELEMENTS_SYNTHETIC_FIELD) != null,
                    (nulls & 4) != 0));
        } else {
            throw PackageHelper.logException(LOGNAME, "newField",
                new TranscriberException("UNSUPPORTED_TYPE",
                    new Object[]{type.getName()}));
        }

        return field;
    }

    public final Class[] getSupportedTypes() {
        return new Class[]{OrdinalEnum[].class};
    }
}
