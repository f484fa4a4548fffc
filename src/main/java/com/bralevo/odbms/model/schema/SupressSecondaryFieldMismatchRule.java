/*
 * Walks one field's mismatches once, setting compensated on each uncompensated mismatch with code
 * 3, 5, 7 or 11 and leaving codes 2, 4, 6, 8, 9, 10 and 12 to 16 for other rules. Entry and exit
 * are logged only when LOGGING is set.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.UserSchemaFieldMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Marks secondary field mismatches as compensated and leaves the other
 * field mismatches to the other rules.
 *
 */
final class SupressSecondaryFieldMismatchRule extends AbstractSchemaEditRule implements SchemaFieldEditRule {

    /** Log name for this class. */
    private static final String LOGNAME = SupressSecondaryFieldMismatchRule.class.getName();

    public void apply(UserSchemaMismatchCollection.ClassDetails.FieldDetails details,
            SchemaEditCollection edits, int flag) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "apply", details.getSchemaField());
        }

        UserSchemaFieldMismatch[] mismatches = details.getMismatches();
        for (int i = 0; i < mismatches.length; ++i) {
            // Skipping compensated mismatches first keeps them out of the switch, so their codes
            // never reach the assertion in the default branch.
            if (mismatches[i].isCompensated()) {
                continue;
            }

            switch (mismatches[i].getCode()) {
                case 2:
                case 4:
                case 6:
                case 8:
                case 9:
                case 10:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    // no op
                    break;
                case 3:
                case 5:
                case 7:
                case 11:
                    mismatches[i].setCompensated(true);
                    break;
                // Codes outside 2 to 16 land here: with assertions on this fails with the mismatch
                // as its message, and with them off the mismatch stays uncompensated.
                default:
                    assert false : mismatches[i];
                    break;
            }
        }

        // sanity chaking
        assert getMismatches(details.getMismatches(), 11).length == 0;
        // These assertion-only checks list the same four codes the switch compensates, so a code
        // moved between case lists needs the matching change here.
        assert getMismatches(details.getMismatches(), 3).length == 0;
        assert getMismatches(details.getMismatches(), 7).length == 0;
        assert getMismatches(details.getMismatches(), 5).length == 0;
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "apply");
        }
    }
}
