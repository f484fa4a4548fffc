/*
 * Resolves each code-9 class mismatch, whose cause is a datastore field with no matching user
 * field, by choosing between pull-up, rename and removal, and adds the chosen edits to the shared
 * collection. Synthetic and aggregate fields are only marked compensated, and inherited datastore
 * fields are skipped. Each field is compared with the code-10 mismatches, whose causes are user
 * fields. An inherited user field with the same name gives a pull-up. Otherwise the closest
 * same-domain name gives a rename when option bit 2 is set. A field with no candidate is removed,
 * together with the indexes on it.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaIndex;
import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

import java.util.Iterator;

/**
 * A rule for a datastore field that is missing from the user class. The rename option is
 * handled here.
 */
final class UserClassMissingFieldRule extends AbstractSchemaEditRule implements SchemaClassEditRule {

    private static final String LOGNAME = UserClassMissingFieldRule.class.getName();

    public void apply(UserSchemaMismatchCollection.ClassDetails details, SchemaEditCollection edits, int options) {
        if(LOGGING) LOGGER.entering(LOGNAME, "apply", details.getSchemaClass());

        // Without bit 2, minIndex stays -1, so every unmatched field that has no push-down edit is
        // removed and never renamed.
        boolean renameFields = (options & 2) != 0;

        UserSchemaClassMismatch[] mismatches = getMismatches(details.getMismatches(), 9);

        for(int i = 0; i < mismatches.length; i++) {

            DatastoreSchemaField missingDatastoreField = (DatastoreSchemaField) mismatches[i].getCause();

            if(missingDatastoreField.isSyntheticField() || missingDatastoreField.isAggregateField()) {
                mismatches[i].setCompensated(true);
                continue;
            }

            if(missingDatastoreField.isInherited()) {
                // inherited fields are left uncompensated here
                continue;
            }

            if(LOGGING) LOGGER.log(Level.FINEST, "Checking mismatches for [{0}]", missingDatastoreField);

            UserSchemaClassMismatch[] extraUserFieldMismatches = getMismatches(details.getMismatches(), 10);

            // The comparison at 754 is strict, so ties keep the earlier candidate: distances 3, 1,
            // 1 leave minIndex at 1.
            int minDistance = Integer.MAX_VALUE;
            int minIndex = -1;

            // The loop ends as soon as a pull-up compensates the mismatch, so later candidates are
            // not examined and no rename is chosen for that field.
            for(int j = 0; j < extraUserFieldMismatches.length && !mismatches[i].isCompensated(); j++) {

                UserSchemaField extraUserField = (UserSchemaField) extraUserFieldMismatches[j].getCause();

                if(extraUserField.isInherited()) {

                    // same name declared in a superclass: pull the field up
                    if(extraUserField.getName().equals(missingDatastoreField.getName())) {

                        if(LOGGING) LOGGER.log(Level.FINEST, "Pull field up to superclass [{0}]",
                                               extraUserField.getSchemaClass());

                        mismatches[i].setCompensated(true);
                        extraUserFieldMismatches[j].setCompensated(true);

                        edits.add(new PullUpFieldEdit(mismatches[i].getDatastoreClass().getName(),
                                                      extraUserField.getDeclaringSchemaClass().getName(),
                                                      missingDatastoreField.getName()));

                        // remove the corresponding add-field edit, if any
                        removeAddFieldEdit(edits, extraUserField);
                    }
                } else {
                    // potential rename
                    if(renameFields && extraUserField.getDomain().getName().equals(
                            missingDatastoreField.getDomain().getName())) {

                        // A smaller result is treated as a closer name; only candidates whose
                        // domain name matches the datastore field's domain name are scored.
                        int stringDistance = StringDistance.compute(extraUserField.getName(),
                                                                    missingDatastoreField.getName());

                        if(stringDistance < minDistance) {
                            minDistance = stringDistance;
                            minIndex = j;
                        }
                    }
                }
            }

            if(!mismatches[i].isCompensated()) {
                // When a push-down edit already covers this field, neither a remove nor a rename
                // is added, but the mismatch is still marked compensated below.
                if(!pushDownEditExists(edits, missingDatastoreField)) {
                    if(minIndex == -1) {
                        if(LOGGING) LOGGER.log(Level.FINEST, "Remove field [{0}]", missingDatastoreField);

                        // couldn't remap or rename, drop
                        edits.add(new RemoveFieldEdit(
                                mismatches[i].getDatastoreClass().getName(), missingDatastoreField.getName()));

                        // Runs after the RemoveFieldEdit is added, so a thrown
                        // CANNOT_REMOVE_INDEXED_FIELD leaves that edit in the collection.
                        removeIndexOnDroppedField(edits, missingDatastoreField, options);

                    } else { // potential rename
                        UserSchemaField extraUserField = (UserSchemaField) extraUserFieldMismatches[minIndex].getCause();

                        if(LOGGING) LOGGER.log(Level.FINEST, "Rename [{0}] to [{1}]",
                                               new Object[]{missingDatastoreField, extraUserField});

                        extraUserFieldMismatches[minIndex].setCompensated(true);
                        // The rename is keyed by the user class name, while the remove and pull-up
                        // edits use the datastore class name.
                        edits.add(new RenameFieldEdit(mismatches[i].getUserClass().getName(),
                                                      missingDatastoreField.getName(), extraUserField.getName()));
                    }
                }

                // The field is marked compensated on every path: push-down, rename or remove.
                mismatches[i].setCompensated(true);
            }
        }
        if(LOGGING) LOGGER.exiting(LOGNAME, "apply");
    }

    /**
     * Scans every edit in order and matches one of type "push-down-field" whose declaring class
     * and field name equal the field's; the cast relies on that type string belonging to
     * PushDownFieldEdit.
     */
    private boolean pushDownEditExists(SchemaEditCollection edits, DatastoreSchemaField field) {
        if(LOGGING) LOGGER.entering(LOGNAME, "pushDownEditExists", field);

        boolean result = false;
        for(Iterator iter = edits.iterator(); iter.hasNext();) {
            SchemaEdit edit = (SchemaEdit) iter.next();
            if(!edit.getType().equals("push-down-field"))
                continue;

            PushDownFieldEdit pushDownEdit = (PushDownFieldEdit) edit;
            if(pushDownEdit.getDeclaringClassName().equals(field.getSchemaClass().getName()) &&
                            field.getName().equals(pushDownEdit.getFieldName())) {

                result = true;
                break;
            }
        }
        if(LOGGING) LOGGER.entering(LOGNAME, "pushDownEditExists", result);
        return result;
    }

    /**
     * Remove index on a datastore field that would be dropped.
     *
     * @param edits        the edits to be applied
     * @param missingField the missing field
     * @param options      the rule options
     */
    private void removeIndexOnDroppedField(SchemaEditCollection edits, DatastoreSchemaField missingField, int options) {

        for(Iterator indexesOnFieldIterator = missingField.findIndexesOnField().iterator(); indexesOnFieldIterator.hasNext();) {
            DatastoreSchemaIndex index = (DatastoreSchemaIndex) indexesOnFieldIterator.next();

            // An index on this field alone is always removed. An index spanning several fields
            // stops the rule with an exception unless option bit 8 is set, in which case the whole
            // index is removed.
            if(index.getIndexedSchemaFields().size() != 1 && (options & 8) == 0) {

                throw PackageHelper.logException(LOGNAME, "apply",
                                                 new SchemaException("CANNOT_REMOVE_INDEXED_FIELD",
                                                                     new Object[]{missingField, index}));
            }
            // Index removals go through addIndexEdit instead of add, so they are kept apart from
            // the field edits in the collection.
            edits.addIndexEdit(new RemoveIndexEdit(index.getIndexName(), index.getIndexedSchemaClass().getName(),
                                                   index.getQualifiedFieldNames(), index.getIndexType()));
        }
    }
}
