/*
 * Turns each class mismatch with kind code 3 into an UpdateAuxInfoClassEdit that copies the user
 * class's auxiliary info under that class's name, and marks each such mismatch compensated.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Extra auxiliary info in a class.
 */
final class AuxInfoClassMismatchRule extends AbstractSchemaEditRule
        implements SchemaClassEditRule {

    private static final String LOGNAME =
            AuxInfoClassMismatchRule.class.getName();

    @Override
    public void apply(UserSchemaMismatchCollection.ClassDetails details,
            SchemaEditCollection edits, int options) {
        if (LOGGING) LOGGER.entering(LOGNAME, "apply", details.getSchemaClass());
        // getMismatches narrows the class's mismatches to those with code 3.
        final UserSchemaClassMismatch[] mismatches =
                getMismatches(details.getMismatches(), 3);
        for (int i = 0; i < mismatches.length; i++) {
            final UserSchemaClassMismatch classMismatch = mismatches[i];
            // The mismatch is compensated before its edit is added, and every selected mismatch
            // yields exactly one edit, so n mismatches give n edits.
            classMismatch.setCompensated(true);
            final UserSchemaClass userClass = classMismatch.getUserClass();
            edits.add(new UpdateAuxInfoClassEdit(userClass.getName(),
                        userClass.getAuxiliaryInfo()));
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "apply");
    }
}
