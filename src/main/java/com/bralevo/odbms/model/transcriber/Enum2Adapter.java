/*
 * Supplies transcribers and schema fields for enum types, storing each enum in an int field
 * handled by Enum2Transcriber. newTranscriber falls back to UnsupportedTypeTranscriber for any
 * type that is not an Enum. newField accepts only non-array types and logs and throws a
 * TranscriberException for arrays.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

public class Enum2Adapter implements TranscriberAdapter {
    private static final String LOGNAME = Enum2Adapter.class.getName();

    /**
     * getSupportedTypes returns this array itself, so every caller receives the same instance.
     */
    final Class[] TYPES = {
        OrdinalEnum.class,
    };

    public Class[] getSupportedTypes() {
        return TYPES;
    }

    public Transcriber newTranscriber(Class type, boolean hasNullSyntheticField,
                                      boolean hasNullElementsSyntheticField,
                                      boolean useDefaultAsNull) {
        // The check is against Enum, not OrdinalEnum, so any enum class receives an
        // Enum2Transcriber.
        if (Enum.class.isAssignableFrom(type)) {
            return new Enum2Transcriber(type);
        } else {
            return new UnsupportedTypeTranscriber();
        }
    }

    public UserSchemaField newField(UserSchemaClass owner, String name, Class type, int nulls) {
        assert owner != null;
        assert name != null;
        assert type != null;
        UserSchemaField field = null;

        nulls |= 4;

        // enums are stored as their ordinal; arrays of enums are not supported
        Class componentType = type.getComponentType();
        if (componentType == null) {
            field = owner.newField(name, int.class);
            field.setTranscriber(new Enum2Transcriber(type));
        } else {
            // An array type ends here: the exception is handed to PackageHelper.logException, and
            // its return value is thrown.
            throw PackageHelper.logException(LOGNAME, "newField", new TranscriberException("UNSUPPORTED_TYPE", new Object[]{type.getName()}));
        }
        return field;
    }

}
