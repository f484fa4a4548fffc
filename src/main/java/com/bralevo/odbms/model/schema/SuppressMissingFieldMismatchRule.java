/*
 * Marks every uncompensated missing-field mismatch of a class as compensated when the missing
 * field is inherited, in either direction: a user field missing from the datastore (code 10) or a
 * datastore field missing from the user class (code 9). It adds no edits and only changes the
 * compensated flag. Mismatches declared on the class itself stay open, and so do mismatches with
 * any other code.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Rule for marking missing-field mismatches of inherited fields as
 * compensated.
 *
 */
final class SuppressMissingFieldMismatchRule extends AbstractSchemaEditRule
        implements SchemaClassEditRule {

    private static final String LOGNAME = SuppressMissingFieldMismatchRule.class
        .getName();

    @Override
    public void apply(UserSchemaMismatchCollection.ClassDetails details,
            SchemaEditCollection edits, int options) {
        if (LOGGING) LOGGER.entering(LOGNAME, "apply", details
            .getSchemaClass());

        UserSchemaClassMismatch[] mismatches = details.getMismatches();
        for (int i = 0; i < mismatches.length; i++) {
            // Mismatches already compensated by earlier rules are left as they are.
            if (!mismatches[i].isCompensated()) {
                // 10: user field missing in the datastore class
                if (mismatches[i].getCode() == 10) {
                    UserSchemaField missingUserField = (UserSchemaField)mismatches[i]
                        .getCause();
                    if (missingUserField.isInherited()) {
                        mismatches[i].setCompensated(true);
                    }
                // 9: datastore field missing in the user class
                } else if (mismatches[i].getCode() == 9) {
                    DatastoreSchemaField missingDatastoreField = (DatastoreSchemaField)mismatches[i]
                        .getCause();
                    if (missingDatastoreField.isInherited()) {
                        mismatches[i].setCompensated(true);
                    }
                }
            }
        }

        if (LOGGING) LOGGER.exiting(LOGNAME, "apply");
    }

}
