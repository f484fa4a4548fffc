/*
 * Turns each field mismatch with kind code 4 into an UpdateAuxInfoFieldEdit carrying the user
 * field's class name, field name and auxiliary info.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaFieldMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Auxiliary info in field is different to user's field.
 */
final class AuxInfoFieldMismatchRule extends AbstractSchemaEditRule
        implements SchemaFieldEditRule {

    private static final String LOGNAME =
            AuxInfoFieldMismatchRule.class.getName();

    public void apply(UserSchemaMismatchCollection.ClassDetails.FieldDetails details,
            SchemaEditCollection edits, int options) {
        if (LOGGING) LOGGER.entering(LOGNAME, "apply", details.getSchemaField());

        final UserSchemaFieldMismatch[] mismatches =
                getMismatches(details.getMismatches(), 4);
        for (int i = 0; i < mismatches.length; i++) {
            // Every selected mismatch is marked compensated, but an edit is added only for fields
            // the user class declares itself; an inherited field's mismatch is compensated with no
            // edit, so three mismatches with one inherited field yield two edits.
            mismatches[i].setCompensated(true);
            final UserSchemaField userField = mismatches[i].getUserField();
            if (!userField.isInherited()) {
                edits.add(new UpdateAuxInfoFieldEdit(
                    userField.getSchemaClass().getName(),
                        userField.getName(), userField.getAuxiliaryInfo()));
            }
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "apply");
    }
}
