/*
 * Provides the string-based array transcriber, and only for exactly StringEnum[]. For any other
 * class, newTranscriber returns a transcriber for unsupported types, while newField throws a
 * logged TranscriberException. newField creates a utf-8 CHAR list field first and then sets the
 * transcriber's null flags from the synthetic fields that field received.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.model.SchemaFieldConstants;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

public class EnumObjectArrayTranscriberAdapter implements TranscriberAdapter {

    /**
     * Logger name passed with the exception when newField rejects a type.
     */
    private static final String LOGNAME =
        EnumObjectArrayTranscriberAdapter.class.getName();

    public final Transcriber newTranscriber(Class type,
                                            boolean hasNullSyntheticField,
                                            boolean hasNullElementsSyntheticField,
                                            boolean useDefaultAsNull
                                           ) {
        Transcriber ret;

        // This is an exact class comparison, so subclasses and ordinal enum arrays do not match
        // here.
        if (StringEnum[].class == type) {
            ret = new EnumObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField,
                useDefaultAsNull);
        } else {
            ret = new UnsupportedTypeTranscriber();
        }

        return ret;
    }

    public final UserSchemaField newField(UserSchemaClass owner, String name,
                                          Class type, int nulls) {
        UserSchemaField field = null;

        if (StringEnum[].class == type) {
            // A list of utf-8 CHAR text, unlike the dynamic O_4B field that the ordinal adapter
            // uses. It must be created before the synthetic-field checks below.
            field = owner.newListField(name, PrimitiveSchemaClass.CHAR, nulls, "utf-8");
            field.setTranscriber(
                new EnumObjectArrayTranscriber(field.getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD) != null,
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
        return new Class[]{StringEnum[].class};
    }
}
