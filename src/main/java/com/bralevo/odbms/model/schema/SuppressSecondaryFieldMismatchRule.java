/*
 * Marks each uncompensated field mismatch with code 3, 5, 7 or 11 as compensated and adds no
 * edits; it works per field, through FieldDetails.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.UserSchemaFieldMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Rule for marking secondary field mismatches as compensated.
 *
 */
final class SuppressSecondaryFieldMismatchRule extends
        AbstractSchemaEditRule implements SchemaFieldEditRule {

    private static final String LOGNAME = SuppressSecondaryFieldMismatchRule.class
        .getName();

    public void apply(UserSchemaMismatchCollection.ClassDetails.FieldDetails details,
            SchemaEditCollection edits, int options) {
        if (LOGGING) LOGGER.entering(LOGNAME, "apply", details
            .getSchemaField());

        UserSchemaFieldMismatch[] mismatches = details.getMismatches();

        for (int i = 0; i < mismatches.length; i++) {
            if (!mismatches[i].isCompensated()) {
                // Codes not listed leave the mismatch unchanged, and mismatches already
                // compensated are skipped before the switch.
                switch (mismatches[i].getCode()) {
                    case 3:
                    case 5:
                    case 7:
                    case 11:
                        mismatches[i].setCompensated(true);
                        break;
                }
            }
        }

        if (LOGGING) LOGGER.exiting(LOGNAME, "apply");
    }
}
