/*
 * Handles single enum fields, storing each as text in a CHAR dynamic field through
 * EnumTranscriber. Whatever null flags the caller passes, both factory methods build the
 * transcriber with no null synthetic field and with default-as-null on. A null enum is therefore
 * written as empty text and read back as null.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

public class EnumAdapter implements TranscriberAdapter {

    private static final String LOGNAME = EnumAdapter.class.getName();

    /**
     * Enum.class covers every enum type, because newTranscriber tests assignability instead of
     * equality.
     */
    final Class[] TYPES = new Class[]{Enum.class};

    public Class[] getSupportedTypes() {
        return TYPES;
    }

    public Transcriber newTranscriber(Class type,
                                            boolean hasNullSyntheticField,
                                            boolean hasNullElementsSyntheticField,
                                            boolean useDefaultAsNull) {
        Transcriber ret;
        // For example, any declared enum class passes, while String does not.
        if (Enum.class.isAssignableFrom(type)) {
                ret = new EnumTranscriber(type, false, true);
        } else {
            ret = new UnsupportedTypeTranscriber();
        }
        return ret;
    }

    /**
     * Enum fields are always stored with the default-null flag set.
     * Array types are rejected.
     */
    public UserSchemaField newField(UserSchemaClass owner, String name,
                                    Class type, int nulls) {
        UserSchemaField field = null;
        // Bit 4 is the bit the array adapters pass on as useDefaultAsNull. It is forced on here,
        // and bit 2 is cleared for the field below.
        nulls |= 4;
        // getComponentType is non-null only for array types, so any array goes to the exception
        // branch.
        if (type.getComponentType() == null) {
            field = owner.newDynamicField(name, PrimitiveSchemaClass
                                .CHAR, nulls & ~2);
            field.setTranscriber(new EnumTranscriber(type, false, true));
        } else {
            throw PackageHelper.logException(LOGNAME, "newField",
                new TranscriberException("UNSUPPORTED_TYPE",
                    new Object[]{type.getName()}));
        }
        return field;
    }
}
