package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaFieldMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * A FieldIndexMismatchRule is used to generate the corresponding
 * {@link UpdateFieldIndexEdit}s for user class field index mismatches
 * (code 17).
 */
final class FieldIndexMismatchRule
        extends AbstractSchemaEditRule
        implements SchemaFieldEditRule {

    /**
     * This is where we log our state to.
     */
    private static final String LOGNAME =
            FieldIndexMismatchRule.class.getName();

    /* (non-Javadoc)
     * @see com.bralevo.odbms.model.schema.SchemaFieldEditRule#apply(com.bralevo.odbms.model.UserSchemaMismatchCollection.ClassDetails.FieldDetails, com.bralevo.odbms.model.schema.SchemaEditCollection, int)
     */
    public void apply(UserSchemaMismatchCollection.ClassDetails.FieldDetails details, SchemaEditCollection edits,
            int options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "apply", details.getSchemaField());
        }

        // Fetch down all of the mismatches for our field.
        UserSchemaFieldMismatch[] mismatches =
                this.getMismatches(details.getMismatches(), 17);
        for (int i = 0; i < mismatches.length; i++) {
            boolean editCreated = false;
            mismatches[i].setCompensated(true);
            UserSchemaField userField = mismatches[i].getUserField();
            // Values hold the old then the new index setting as Integer objects; zero means not
            // indexed.
            int oldIndex = (Integer) mismatches[i].getValues()[0];
            int newIndex = (Integer) mismatches[i].getValues()[1];

            /*
             * If the field is inherited, we just reset the field as there is
             * no explicit schema edit to generate:
             */
            if (userField.isInherited()) {

                // Just reset the field:
                userField.setIndexed(oldIndex);
            } else {
                /*
                 * otherwise:
                 *
                 * If both the old and new index are set, but they only
                 * differ in the 0xc0 bits, then the change is invalid.
                 */
                if (oldIndex != 0 &&
                        newIndex != 0
                        && (oldIndex & ~0xc0) == (newIndex & ~0xc0)) {
                    // Throw an exception SchemaException
                    throw PackageHelper.logException(LOGNAME, "apply",
                            new SchemaException("INVALID FIELD INDEX CHANGE",
                            new Object[]{userField.toString(), userField.getDeclaringSchemaClass().toString()}));
                }

                // If the old mismatch is indexed:
                if (oldIndex != 0) {

                    /*
                     * If a new index is set or the drop and add option (8)
                     * is set:
                     */
                    if (newIndex != 0 || (options & 8) != 0) { // Drop the old index
                        editCreated = true;
                        edits.add(new UpdateFieldIndexEdit(userField.getSchemaClass().getName(),
                                userField.getName(),
                                oldIndex, true));
                    }
                }

                // If we are to index things:
                if (newIndex != 0) {

                    // Add the new index
                    editCreated = true;
                    edits.add(new UpdateFieldIndexEdit(userField.getSchemaClass().getName(),
                            userField.getName(),
                            newIndex, false));
                }
                // If no edit was created, restore the old index on the field.
                if (!editCreated) {
                    userField.setIndexed(oldIndex);
                }
            }
        }
        assert this.getMismatches(details.getMismatches(), 17).length == 0;

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "apply");
        }
    }

}
