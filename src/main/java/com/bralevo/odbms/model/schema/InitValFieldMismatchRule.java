package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaFieldMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Adds an edit to the collection if there is a mismatch in the initial value
 * of corresponding fields.
 * Only sets the compensated flag if the user field is inherited.
 */
final class InitValFieldMismatchRule extends AbstractSchemaEditRule
        implements SchemaFieldEditRule {
    private static final String LOGNAME =
            InitValFieldMismatchRule.class.getName();

    public void apply(UserSchemaMismatchCollection.ClassDetails.FieldDetails fieldDetails,
                      SchemaEditCollection editsToAddTo, int schemaEditOptions) {
        if (LOGGING) LOGGER.entering(LOGNAME, "apply", fieldDetails
                .getSchemaField());
        UserSchemaFieldMismatch[] ms;
        UserSchemaFieldMismatch m;

        //  update initial value
        ms = getMismatches(fieldDetails.getMismatches(), 6);
        // Every initial-value mismatch (code 6) is marked compensated, but an update is emitted
        // only for a field declared in its own class.
        for (int j = 0; j < ms.length; j++) {
            m = ms[j];
            m.setCompensated(true);
            UserSchemaField uField = m.getUserField();
            if (!uField.isInherited()) {
                editsToAddTo.add(new UpdateInitValFieldEdit
                        (uField.getSchemaClass().getName(), uField.getName(),
                        uField.getInitialValue()));
            }
        }

        if (LOGGING) LOGGER.exiting(LOGNAME, "apply");
    }

}
