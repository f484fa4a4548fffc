/*
 * Marks each uncompensated class mismatch with code 2, 4, 5 or 6 as compensated, without adding
 * any schema edits; all other codes are left unchanged.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Rule for marking secondary class mismatches as compensated.
 *
 */
final class SuppressSecondaryClassMismatchRule extends
        AbstractSchemaEditRule implements SchemaClassEditRule {

    private static final String LOGNAME = SuppressSecondaryClassMismatchRule.class
        .getName();

    @Override
    public void apply(UserSchemaMismatchCollection.ClassDetails details,
            SchemaEditCollection edits, int options) {
        if (LOGGING) LOGGER.entering(LOGNAME, "apply", details
            .getSchemaClass());

        UserSchemaClassMismatch[] mismatches = details.getMismatches();

        for (int i = 0; i < mismatches.length; i++) {
            if (!mismatches[i].isCompensated()) {
                // The switch has no default, so codes outside the four listed fall through
                // untouched.
                switch (mismatches[i].getCode()) {
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                        mismatches[i].setCompensated(true);
                        break;
                }
            }
        }

        if (LOGGING) LOGGER.exiting(LOGNAME, "apply");
    }
}
