/*
 * Handles each field-order mismatch with kind code 12 by marking it compensated and adding a
 * ReorderFieldsClassEdit for the datastore class named in the details.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Datastore class fields are ordered differently from the user's class.
 */
final class DatastoreClassInconsistentFieldOrderMismatchRule extends AbstractSchemaEditRule
        implements SchemaClassEditRule {

    @Override
    public void apply(UserSchemaMismatchCollection.ClassDetails details,
            SchemaEditCollection edits, int options) {
        final UserSchemaClassMismatch[] mismatches =
                getMismatches(details.getMismatches(), 12);
        for (int i = 0; i < mismatches.length; i++) {
            final UserSchemaClassMismatch classMismatch = mismatches[i];
            classMismatch.setCompensated(true);
            classMismatch.getUserClass();
            // The class name comes from details rather than from the mismatch, so several
            // mismatches add several edits that name the same class.
            edits.add(new ReorderFieldsClassEdit(details.getSchemaClass().getName()));
        }
    }
}
