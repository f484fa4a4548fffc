/*
 * Turns field mismatches with codes 14 and 15 into synthetic-field edits for the field's class.
 * Each mismatch not yet compensated is marked compensated. Unless its user field is inherited, the
 * synthetic field's name is read from the mismatch cause and a remove or add edit is put into the
 * shared edit collection. Mismatches with any other code are left untouched.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.SchemaField;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaFieldMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

final class SyntheticFieldMismatchFieldRule extends AbstractSchemaEditRule implements SchemaFieldEditRule {

    private static final String LOGNAME = SyntheticFieldMismatchFieldRule.class.getName();

    public void apply(UserSchemaMismatchCollection.ClassDetails.FieldDetails details, SchemaEditCollection edits,
                      int options) {
        if(LOGGING) LOGGER.entering(LOGNAME, "apply", details.getSchemaField());
        UserSchemaFieldMismatch[] mismatches = details.getMismatches();

        // Mismatches already marked compensated are skipped, so a second pass over the same
        // details adds no duplicate edits.
        for(int i = 0; i < mismatches.length; i++) {
            if(!mismatches[i].isCompensated()) {
                switch(mismatches[i].getCode()) {
                    case 14:
                    case 15:
                        // The mismatch is marked compensated before the inherited check, so an
                        // inherited field's mismatch counts as handled even though no edit is
                        // added for it.
                        mismatches[i].setCompensated(true);
                        UserSchemaField userField = mismatches[i].getUserField();
                        if(userField.isInherited()) {
                            mismatches[i].setCompensated(true);
                            break;
                        }

                        // The cause is cast to SchemaField, so for these two codes the mismatch
                        // must carry a schema field as its cause.
                        String syntheticFieldName =
                                ((SchemaField) mismatches[i].getCause()).getName();

                        // code 14 removes the synthetic field, code 15 adds it
                        if(mismatches[i].getCode() == 14) {
                            edits.add(new RemoveSyntheticFieldEdit(userField.getSchemaClass().getName(),
                                                                   userField.getName(), syntheticFieldName));
                        } else {
                            edits.add(new AddSyntheticFieldEdit(userField.getSchemaClass().getName(),
                                                                userField.getName(), syntheticFieldName));
                        }
                        break;
                }
            }
        }
        if(LOGGING) LOGGER.exiting(LOGNAME, "apply");
    }

}
