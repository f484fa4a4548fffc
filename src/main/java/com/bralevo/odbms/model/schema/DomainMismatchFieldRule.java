/*
 * Turns field mismatches with codes 8 and 10 into schema edits, marking each one compensated so it
 * is not handled again. A mismatch on an inherited datastore field produces no edit. When both
 * domains are non-primitive and the code is 10, a single domain update is queued. Every other case
 * queues a removal followed by an add of the same field in the same class. Mismatches that are
 * already compensated, and those with other codes, are left as they are.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaFieldMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Deletes and adds a field if there is a mismatch in the data domain of
 * two corresponding fields.
 * Changes the domain instead if both field domains are non-primitive.
 */
final class DomainMismatchFieldRule
        extends AbstractSchemaEditRule implements SchemaFieldEditRule {
    private static final String LOGNAME =
            DomainMismatchFieldRule.class.getName();

    public void apply(UserSchemaMismatchCollection.ClassDetails.FieldDetails fieldDetails,
                      SchemaEditCollection editsToAddTo, int options) {
        if (LOGGING) LOGGER.entering(LOGNAME, "apply", fieldDetails
                .getSchemaField());
        //  these mismatches are not resolvable, so delete and then add
        UserSchemaFieldMismatch[] mismatches = fieldDetails.getMismatches();
        // Walks every mismatch of the field, skipping compensated ones so that handling by an
        // earlier rule is not repeated.
        for (int i = 0; i < mismatches.length; i++) {
            if (mismatches[i].isCompensated()) continue;
            switch (mismatches[i].getCode()) {
                case 8:
                case 10:
                    // Marked compensated before any edit is built, so this mismatch counts as
                    // handled whichever branch runs below.
                    mismatches[i].setCompensated(true);
                    DatastoreSchemaField pField = mismatches[i].getDatastoreField();
                    UserSchemaField uField = mismatches[i].getUserField();
                    if (pField.isInherited()) {
                        //  consider an inherited field to be handled
                        mismatches[i].setCompensated(true);


                    } else
                        if (!pField.getDomain().isPrimitive() &&
                            !uField.getDomain().isPrimitive() &&
                            (mismatches[i].getCode() == 10)) {
                            // Only reached for code 10 with both domains non-primitive. The
                            // datastore field keeps its class and name and takes the user field's
                            // domain name.
                            editsToAddTo.add(new UpdateDomainFieldEdit
                                    (pField.getSchemaClass().getName(),
                                    pField.getName(),
                                    uField.getDomain().getName()));
                    } else {
                        // Covers code 8 and any primitive domain. The removal is added before the
                        // add, and both name the datastore field's class and field.
                        editsToAddTo.add(new RemoveFieldEdit(pField.getSchemaClass
                                ().getName(), pField.getName()));
                        editsToAddTo.add(new AddFieldEdit(pField.getSchemaClass
                                ().getName(), pField.getName()));
                    }
                    break;
                default:
                    break;
            }
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "apply");
    }

}
