/*
 * Walks a class's mismatches once, marking each uncompensated one with code 2, 4, 5 or 6 as
 * compensated and leaving codes 3, 7, 8, 9 and 10 untouched so other rules can handle them. Entry
 * and exit are logged only when LOGGING is set.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Marks secondary class mismatches as compensated and leaves the primary
 * mismatches to the other rules.
 *
 */
final class SupressSecondaryClassMismatchRule extends AbstractSchemaEditRule implements SchemaClassEditRule {

    /** Log name for this class. */
    private static final String LOGNAME = SupressSecondaryClassMismatchRule.class.getName();

    public void apply(UserSchemaMismatchCollection.ClassDetails details,
            SchemaEditCollection edits, int flag) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "apply", details.getSchemaClass());
        }

        UserSchemaClassMismatch[] mismatches = details.getMismatches();
        for (int i = 0; i < mismatches.length; ++i) {
            // Already-compensated mismatches are skipped whatever their code, so an earlier rule's
            // decision stands and their codes never reach the default branch.
            if (mismatches[i].isCompensated()) {
                continue;
            }

            switch (mismatches[i].getCode()) {
                case 2:
                case 4:
                case 5:
                case 6:
                    // secondary compensations
                    mismatches[i].setCompensated(true);
                    break;
                case 3:
                case 7:
                case 8:
                case 9:
                case 10:
                    // no op primary compensations
                    break;
                // Any other code fails here when assertions are enabled; with them off it stays
                // uncompensated, so a new code must be added to one of the case lists.
                default :
                    assert false :  mismatches[i];
            }
        }
        
        // sanity chaking
        assert getMismatches(details.getMismatches(), 5).length == 0;
        // These checks run only with assertions enabled and name the same four codes the switch
        // compensates, so a code moved between case lists needs the matching change here.
        assert getMismatches(details.getMismatches(), 2).length == 0;
        assert getMismatches(details.getMismatches(), 6).length == 0;
        assert getMismatches(details.getMismatches(), 4).length == 0;

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "apply");
        }
    }
}
