/*
 * Compensates for user fields that the datastore class lacks, choosing one remedy per field. For
 * each missing-field mismatch (code 10) on a field the user class declares itself, it scans the
 * class's extra-datastore-field mismatches (code 9). An inherited extra field with the same name
 * becomes a PushDownFieldEdit; otherwise, when renaming is enabled, the same-domain extra field
 * with the smallest StringDistance becomes a RenameFieldEdit. If neither applies and no pull-up
 * edit already covers the field, the field is pulled up from a datastore subclass the user model
 * does not know, or else added with an AddFieldEdit. Matched mismatches on both sides are marked
 * compensated.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaClassImpl;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Define a SchemaClassEditRule instance that will compensate for mismatches
 * where a user field is missing from the datastore class.
 * An inherited datastore field with the same name is pushed down; otherwise,
 * if a matching datastore field is detected in the mismatches, then a
 * rename field edit is added thereby requesting the datastore field be
 * renamed; otherwise the field is pulled up from a subclass or an add
 * field edit is added.
 */
final class DatastoreClassMissingFieldRule extends AbstractSchemaEditRule
        implements SchemaClassEditRule {

    private static final String LOGNAME =
            DatastoreClassMissingFieldRule.class.getName();

    @Override
    public void apply(UserSchemaMismatchCollection.ClassDetails details,
            SchemaEditCollection edits, int options, SchemaEditor editor) {
        if (LOGGING) LOGGER.entering(LOGNAME, "apply", details.getSchemaClass());
        // The bit value 2 in options turns on rename matching; without it, only the push-down,
        // pull-up and add remedies are tried.
        final boolean renameFields = (options & 2) != 0;

        final UserSchemaClassMismatch[] mismatches =
                getMismatches(details.getMismatches(), 10);
        for (int i = 0; i < mismatches.length; i++) {
           final UserSchemaField missingUserField =
                   (UserSchemaField) mismatches[i].getCause();
           // Synthetic and aggregate user fields are compensated without any edit, while user
           // fields marked inherited get neither an edit nor compensation here.
           if (missingUserField.isSyntheticField() ||
                missingUserField.isAggregateField()) {
               mismatches[i].setCompensated(true);
           } else if (!missingUserField.isInherited()) {
                if (LOGGING) LOGGER.log(Level.FINEST,
                        "Checking mismatches for [{0}]", missingUserField);

                final UserSchemaClassMismatch[] extraDatastoreFieldMismatches =
                        getMismatches(details.getMismatches(), 9);
                // minDistance and minIndex track the best rename candidate, and -1 means none has
                // been found.
                int minDistance = Integer.MAX_VALUE;
                int minIndex = -1;
                for (int j = 0; j < extraDatastoreFieldMismatches.length; j++) {
                    final DatastoreSchemaField extraDatastoreField =
                            (DatastoreSchemaField)
                                    extraDatastoreFieldMismatches[j].getCause();
                    // An inherited extra datastore field with the same name is taken as a
                    // push-down: both mismatches are compensated, and a PushDownFieldEdit from the
                    // field's declaring class is added.
                    if (extraDatastoreField.isInherited()) {
                        // Check for push-down intent
                        if (extraDatastoreField.getName().equals(
                                missingUserField.getName())) {
                            if (LOGGING) LOGGER.log(Level.FINEST,
                                    "Push field down from superclass [{0}]",
                                    missingUserField.getSchemaClass());
                            mismatches[i].setCompensated(true);
                            extraDatastoreFieldMismatches[j].setCompensated(true);
                            edits.add(
                                    new PushDownFieldEdit(
                                            mismatches[i].getDatastoreClass().getName(),
                                            extraDatastoreField.getDeclaringSchemaClass().getName(),
                                            missingUserField.getName(), false));
                            // See if we need to remove corresponding edits
                            removeRemoveFieldEdit(edits, extraDatastoreField);
                        }
                    } else if (renameFields) {
                        // Don't rename fields if datastore and model field have different types
                        if (extraDatastoreField.getDomain().getName().equals(
                                missingUserField.getDomain().getName())) {
                            // Only candidates of the same domain are scored, and the strict
                            // less-than keeps the earliest of equal distances; distances 3, 1, 1
                            // pick index 1.
                            final int stringDistance =
                                StringDistance.compute(extraDatastoreField.getName(), missingUserField.getName());
                            if (stringDistance < minDistance) {
                                minDistance = stringDistance;
                                minIndex = j;
                            }
                        }
                    }
                }
                // A push-down found anywhere in the scan compensates the mismatch and skips every
                // remedy below, even if a rename candidate was also scored.
                if (!mismatches[i].isCompensated()) {
                    // When pullUpEditExists reports an edit for this field already in the
                    // collection, no further edit is added, but the mismatch is still compensated
                    // below.
                    if (!pullUpEditExists(edits, missingUserField)) {
                        if (minIndex == -1) {
                            if (LOGGING) LOGGER.log(Level.FINEST,
                                    "Add field [{0}]", missingUserField);
							// Look for a datastore subclass unknown to the user model that declares the field
							long [] datastoreSchemaSubclasses = details.getSchemaClass().getSubClasses();
							UserSchemaClass [] userSchemaSubclasses = details.getUserSchemaClass().getSubClasses();
							// The cast requires the details' datastore class to be a
							// DatastoreSchemaClassImpl, which supplies the model used to resolve
							// subclasses.
							final DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) details.getSchemaClass();
							final DatastoreSchemaModel model = datastoreClass.getSchemaModel();
							DatastoreSchemaClass pullupFrom = null;
							DatastoreSchemaField pullupFromField = null;
							// Each datastore subclass id is resolved through the editor against
							// this model's datastore info, and a subclass counts as known when a
							// user subclass has the same name.
							for (int k = 0; k < datastoreSchemaSubclasses.length; k++) {
								final DatastoreSchemaClass subclass = editor.findClass(datastoreSchemaSubclasses[k],
										model.getDatastoreInfo());
								boolean found = false;
								for (int l = 0; l < userSchemaSubclasses.length; l++) {
									if (subclass.getName().equals(userSchemaSubclasses[l].getName())) {
										found = true;
										break;
									}
								}
								DatastoreSchemaField subclassField;
								// A pull-up source must be unknown to the user model and must
								// declare the field itself, with the same name and domain name and
								// not inherited; the first such subclass in array order wins.
								if (!found
										&& (subclassField = subclass.getDeclaredField(missingUserField.getName())) != null
										&& subclassField.getName().equals(missingUserField.getName())
										&& subclassField.getDomain().getName().equals(missingUserField.getDomain().getName())
										&& !subclassField.isInherited()) {
									pullupFrom = subclass;
									pullupFromField = subclassField;
									break;
								}
							}

                            if (pullupFrom != null) {
                                edits.add(
                                    new PullUpFieldEdit(
                                        pullupFrom.getName(),
                                        details.getSchemaClass().getName(),
                                        missingUserField.getName()));
                                // removeRemoveInheritedFieldEdit is given the source subclass's
                                // field so that edits already collected for it can be reconciled
                                // with the pull-up.
                                removeRemoveInheritedFieldEdit(edits, pullupFromField);
                            } else {
                                // With no pull-up source, the field is added as a new field under
                                // the user class's name.
                                final AddFieldEdit addFieldEdit = new AddFieldEdit(
                                        mismatches[i].getUserClass().getName(),
                                        missingUserField.getName());
                                edits.add(addFieldEdit);
                            }

                        } else {
                            final DatastoreSchemaField extraDatastoreField =
                                (DatastoreSchemaField)
                                        extraDatastoreFieldMismatches[minIndex].getCause();
                            if (LOGGING) LOGGER.log(Level.FINEST,
                                    "Rename [{0}] to [{1}]",
                                    new Object[] {
                                            missingUserField,
                                            extraDatastoreField });
                            // The chosen extra field's mismatch is compensated as well; for
                            // example, a missing userName against an extra usrName of the same
                            // domain yields a rename from usrName to userName.
                            extraDatastoreFieldMismatches[minIndex].setCompensated(true);
                            final RenameFieldEdit renameFieldEdit =
                                    new RenameFieldEdit(
                                        mismatches[i].getUserClass().getName(),
                                        extraDatastoreField.getName(),
                                        missingUserField.getName());
                            edits.add(renameFieldEdit);
                        }
                    }
                    // This is reached whichever branch ran, including the case where a pull-up
                    // edit already existed.
                    mismatches[i].setCompensated(true);
                }
            }
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "apply");
    }
}
