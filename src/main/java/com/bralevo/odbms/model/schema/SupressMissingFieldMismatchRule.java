package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Removes missing field mismatch that are pending for inherited fields.
 * This mismatches will be caused by super class id change and will compensated
 * as part of the super class change
 *
 */
final class SupressMissingFieldMismatchRule extends AbstractSchemaEditRule implements SchemaClassEditRule {

    /** Log name for this class. */
    private static final String LOGNAME = SupressMissingFieldMismatchRule.class.getName();

    /**
     * Marks inherited missing field mismatches compensated without adding any edit, so that no
     * separate field edit is emitted for them. The super class change is expected to add the
     * matching edits.
     */
    public void apply(UserSchemaMismatchCollection.ClassDetails details,
            SchemaEditCollection edits, int flag) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "apply", details.getSchemaClass());
        }

        UserSchemaClassMismatch[] mismatches = details.getMismatches();
        for (int i = 0; i < mismatches.length; ++i) {
            if (mismatches[i].isCompensated()) {
                continue;
            }

            // check for the missing field mismatch
            if (mismatches[i].getCode() == 10) {
                UserSchemaField missingUserField = (UserSchemaField) mismatches[i].getCause();
                if (missingUserField.isInherited()) {
                    // inherited field compensation will be done as part of he
                    // super class fix
                    mismatches[i].setCompensated(true);
                }
            }
            else if (mismatches[i].getCode() == 9) {
                DatastoreSchemaField missingDatastoreField =
                    (DatastoreSchemaField) mismatches[i].getCause();
                if (missingDatastoreField.isInherited()) {
                    // inherited field compensation will be done as part of he
                    // super class fix
                    mismatches[i].setCompensated(true);
                }
            }
        }

        // sanity chaking
        assert getMismatches(details.getMismatches(), 10).length == 0;
        assert getMismatches(details.getMismatches(), 10).length == 0;
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "apply");
        }
    }
}
