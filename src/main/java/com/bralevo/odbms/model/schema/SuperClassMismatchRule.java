/*
 * Turns superclass mismatches for one class into schema edits and marks each handled mismatch, and
 * any field mismatch it settles, as compensated. apply first sorts the class's uncompensated
 * mismatches by the name of their cause into three maps: added superclasses (code 8), removed
 * superclasses (code 7) and orphaned subclasses (code 11). It then pairs removes with adds that
 * are still ancestors, and adds with removes that sit above them. The steps run in a fixed order:
 * paired removes, paired adds, unpaired removes, orphans, then unpaired adds. Each add or remove
 * path then rewrites inherited-field and code-16 field mismatches through one of the two
 * processFieldMismatches overloads.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaFieldMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Rule for resolving SuperClass mismatches.
 *
 */
final class SuperClassMismatchRule extends AbstractSchemaEditRule implements
        SchemaClassEditRule {

    private static final String LOGNAME = SuperClassMismatchRule.class
        .getName();

    @Override
    public void apply(UserSchemaMismatchCollection.ClassDetails details,
            SchemaEditCollection edits, int options) {
        if (LOGGING) LOGGER.entering(LOGNAME, "apply", details
            .getSchemaClass());

        // Each map is keyed by class name and holds a list, so several mismatches naming the same
        // class are kept together and handled as one group.
        Map removedSuperClasses = new HashMap();
        Map addedSuperClasses = new HashMap();
        Map orphanedDatastoreClasses = new HashMap();

        int i;
        UserSchemaClassMismatch[] mismatches = details.getMismatches();
        for (i = 0; i < mismatches.length; i++) {
            // Mismatches already compensated by an earlier rule are skipped, and codes other than
            // 7, 8 and 11 are ignored.
            if (!mismatches[i].isCompensated()) {

                // 8: superclass added on the user side
                if (mismatches[i].getCode() == 8) {
                    UserSchemaClass superClass = (UserSchemaClass)mismatches[i]
                        .getCause();
                    List list = (List)addedSuperClasses.get(superClass
                        .getName());
                    if (list == null) {
                        list = new ArrayList();
                        addedSuperClasses.put(superClass.getName(), list);
                    }
                    list.add(mismatches[i]);
                // 7: datastore superclass no longer present
                } else if (mismatches[i].getCode() == 7) {
                    DatastoreSchemaClass superClass = (DatastoreSchemaClass)mismatches[i]
                        .getCause();
                    List list = (List)removedSuperClasses.get(superClass
                        .getName());
                    if (list == null) {
                        list = new ArrayList();
                        removedSuperClasses.put(superClass
                                .getName(), list);
                    }
                    list.add(mismatches[i]);
                // 11: orphaned datastore subclass
                } else if (mismatches[i].getCode() == 11) {
                    DatastoreSchemaClass subClass = (DatastoreSchemaClass)mismatches[i]
                        .getCause();
                    List list = (List)orphanedDatastoreClasses.get(subClass
                        .getName());
                    if (list == null) {
                        list = new ArrayList();
                        orphanedDatastoreClasses.put(subClass
                                .getName(), list);
                    }
                    list.add(mismatches[i]);
                }
            }
        }

        // Matched removes and adds
        Iterator iter = removedSuperClasses.values().iterator();
        // For each removed group, walk every datastore ancestor of each removed class; an added
        // group named after one of those ancestors is paired with it. Example: datastore C extends
        // B and B extends A, while user C extends A directly, giving a code-7 mismatch for B and a
        // code-8 mismatch for A. B's ancestors are {A}, so the pair produces a remove of B from C
        // that names A.
        while (iter.hasNext()) {
            List removedMismatches = (List)iter.next();
            boolean matched = false;
            for (i = 0; i < removedMismatches.size(); i++) {
                UserSchemaClassMismatch removedMismatch = (UserSchemaClassMismatch)removedMismatches
                    .get(i);
                DatastoreSchemaClass removedClass = (DatastoreSchemaClass)removedMismatch
                    .getCause();
                DatastoreSchemaClass superClasses[] = getAllSuperClasses(removedClass);
                for (int j = 0; j < superClasses.length; j++) {
                    List addedMismatches = (List)addedSuperClasses.get(superClasses[j]
                        .getName());
                    if (addedMismatches != null) {
                        for (int k = 0; k < addedMismatches.size(); k++) {
                            removeSuperClass(details, removedMismatch,
                                    (UserSchemaClassMismatch)addedMismatches
                                            .get(k), edits);
                        }
                        // Dropping the added group here keeps it out of the second pairing pass
                        // and out of the unpaired adds at the end.
                        addedSuperClasses.remove(superClasses[j].getName());
                        matched = true;
                    }
                }
            }
            if (matched) {
                // Removing through the values iterator deletes the whole map entry, so a paired
                // removed group is neither paired again below nor treated as an unpaired remove.
                iter.remove();
            }
        }

        // Matched adds and removes
        iter = addedSuperClasses.values().iterator();
        // The reverse pairing: an added class whose direct user superclass names a removed group
        // still left is paired through addSuperClass, so that removed class is named as the one
        // pulled up.
        while (iter.hasNext()) {
            List addedMismatches = (List)iter.next();
            boolean matched = false;
            for (i = 0; i < addedMismatches.size(); i++) {
                UserSchemaClassMismatch addedMismatch = (UserSchemaClassMismatch)addedMismatches
                    .get(i);
                UserSchemaClass addedClass = (UserSchemaClass)addedMismatch
                    .getCause();
                // Only direct user superclasses are checked here, whereas the first pass walks all
                // datastore ancestors.
                UserSchemaClass superClasses[] = addedClass.getSuperClasses();
                for (int j = 0; j < superClasses.length; j++) {
                    List removedMismatches = (List)removedSuperClasses
                        .get(superClasses[j].getName());
                    if (removedMismatches != null) {
                        // The bound is the size of removedMismatches, the list the index is
                        // used on; the two lists can differ in length.
                        for (int k = 0; k < removedMismatches.size(); k++) {
                            UserSchemaClassMismatch removedMismatch = (UserSchemaClassMismatch)removedMismatches
                                .get(k);
                            addSuperClass(details, addedMismatch,
                                    removedMismatch, edits);
                        }
                        removedSuperClasses.remove(superClasses[j].getName());
                        matched = true;
                    }
                }
            }
            if (matched) {
                iter.remove();
            }
        }

        // Orphan Removes
        iter = removedSuperClasses.values().iterator();
        // Every removed group still in the map at this point found no partner and becomes a plain
        // superclass removal.
        while (iter.hasNext()) {
            List removedMismatches = (List)iter.next();
            for (i = 0; i < removedMismatches.size(); i++) {
                removeSuperClass(details,
                        (UserSchemaClassMismatch)removedMismatches.get(i),
                        edits);
            }
        }

        // Orphaned classes
        iter = orphanedDatastoreClasses.values().iterator();
        // Orphans run after the removals, so the remove-superclass edits those created are already
        // in the collection when createRemoveSuperClassEdit searches it.
        while (iter.hasNext()) {
            List orphanMismatches = (List)iter.next();
            for (i = 0; i < orphanMismatches.size(); i++) {
                removeOrphanedClass(
                        (UserSchemaClassMismatch)orphanMismatches.get(i),
                        edits);
            }
        }

        // Orphan Adds
        iter = addedSuperClasses.values().iterator();
        // Adds that found no partner in either pass are added without any class being pulled up.
        while (iter.hasNext()) {
            List addedMismatches = (List)iter.next();
            for (int k = 0; k < addedMismatches.size(); k++) {
                addSuperClass(details,
                        (UserSchemaClassMismatch)addedMismatches.get(k),
                        edits);
            }
        }

        if (LOGGING) LOGGER.exiting(LOGNAME, "apply");
    }

    /**
     * Get a list of all the datastore superclasses 
     * implemented by this Datastore class.
     * 
     * @return DatastoreSchemaClass[] of all superclasses
     */
    private static DatastoreSchemaClass[] getAllSuperClasses(
            DatastoreSchemaClass cls) {
        // The set drops classes reached through more than one path, so a shared ancestor appears
        // once; the array order follows HashSet iteration, so callers must not rely on it.
        HashSet set = new HashSet();
        DatastoreSchemaClass[] directSuperClasses = cls.getSuperClasses();
        for (int i = 0; i < directSuperClasses.length; i++) {
            set.add(directSuperClasses[i]);
            DatastoreSchemaClass[] indirectSuperClasses = getAllSuperClasses(directSuperClasses[i]);
            for (int j = 0; j < indirectSuperClasses.length; j++) {
                set.add(indirectSuperClasses[j]);
            }
        }
        DatastoreSchemaClass retval[] = new DatastoreSchemaClass[set.size()];
        Iterator iter = set.iterator();
        int k = 0;
        while (iter.hasNext()) {
            retval[k++] = (DatastoreSchemaClass)iter.next();
        }
        return retval;
    }

    /**
     * Adds a new superclass to the current class with no class pulled up, marks the mismatch
     * compensated, and then rewrites the field mismatches.
     */
    private void addSuperClass(
            UserSchemaMismatchCollection.ClassDetails details,
            UserSchemaClassMismatch mismatch, SchemaEditCollection edits) {
        if (LOGGING) LOGGER.entering(LOGNAME, "addSuperClass");

        UserSchemaClass addedClass = (UserSchemaClass)mismatch.getCause();

        if (LOGGING) LOGGER.log(Level.FINER,
                "Add [{0}] to hierarchy for [{1}]", new Object[] { addedClass,
                        details.getSchemaClass() });
        // The null third argument records that no existing datastore superclass is pulled up by
        // this add.
        edits.add(new AddSuperClassEdit(details.getSchemaClass().getName(),
                addedClass.getName(), null));

        mismatch.setCompensated(true);

        processFieldMismatches(details, addedClass, edits);

        if (LOGGING) LOGGER.exiting(LOGNAME, "addSuperClass");
    }

    /**
     * Adds the new superclass and names the paired removed class as pulled up, so the pair becomes
     * one edit and both mismatches are compensated.
     */
    private void addSuperClass(
            UserSchemaMismatchCollection.ClassDetails details,
            UserSchemaClassMismatch addedMismatch,
            UserSchemaClassMismatch removedMismatch,
            SchemaEditCollection edits) {
        if (LOGGING) LOGGER.entering(LOGNAME, "addSuperClass");

        UserSchemaClass addedClass = (UserSchemaClass)addedMismatch.getCause();
        DatastoreSchemaClass removedClass = (DatastoreSchemaClass)removedMismatch
            .getCause();

        if (LOGGING) LOGGER
            .log(Level.FINER, "Adding [{0}] to hierarchy for [{1}] and"
                + " pulling up [{2}]", new Object[] { addedClass,
                        details.getSchemaClass(), removedClass });
        edits.add(new AddSuperClassEdit(details.getSchemaClass().getName(),
                addedClass.getName(), removedClass.getName()));

        removedMismatch.setCompensated(true);
        addedMismatch.setCompensated(true);

        processFieldMismatches(details, addedClass, edits);

        if (LOGGING) LOGGER.exiting(LOGNAME, "addSuperClass");
    }

    /**
     * True when usc or any class above it, following every user superclass, has the class name
     * stored in the edit; a null or empty superclass array ends that branch with false.
     */
    private static boolean isDefinedInBaseClass(AddInheritedFieldEdit edit,
            UserSchemaClass usc) {
        if (usc.getName().equals(edit.getClassName())) {
            return true;
        }

        UserSchemaClass superClasses[] = usc.getSuperClasses();
        if (superClasses == null || superClasses.length == 0) {
            return false;
        }

        boolean retval = false;

        for (int i = 0; i < superClasses.length; i++) {
            // The non-short-circuit |= visits every branch even after one has returned true; the
            // result is the same as a logical OR.
            retval |= isDefinedInBaseClass(edit, superClasses[i]);
        }

        return retval;
    }

    /**
     * The downward counterpart of isDefinedInBaseClass: true when usc or any user subclass below
     * it has the edit's class name.
     */
    private static boolean isDefinedInDerivedClass(AddInheritedFieldEdit edit,
            UserSchemaClass usc) {
        if (usc.getName().equals(edit.getClassName())) {
            return true;
        }

        UserSchemaClass subClasses[] = usc.getSubClasses();
        if (subClasses == null || subClasses.length == 0) {
            return false;
        }

        boolean retval = false;

        for (int i = 0; i < subClasses.length; i++) {
            retval |= isDefinedInDerivedClass(edit, subClasses[i]);
        }

        return retval;
    }

    /**
     * Runs after a superclass add. Each inherited user field missing from the datastore class
     * (code 10) gets an AddInheritedFieldEdit on the current class unless an equal edit already
     * exists at or above it. Code-16 field mismatches whose two sides agree on the declaring class
     * become UpdateAttrIdFieldEdits. addedClass is used only to reach the model that holds the
     * current class.
     */
    private void processFieldMismatches(
            UserSchemaMismatchCollection.ClassDetails details,
            UserSchemaClass addedClass, SchemaEditCollection edits) {

        // If adding superclass then we could be pulling up fields
        // (10: user field missing in the datastore class)
        UserSchemaClassMismatch[] missingFieldMismatches = getMismatches(
                details.getMismatches(),
                10);

        for (int i = 0; i < missingFieldMismatches.length; i++) {
            UserSchemaField missingField = (UserSchemaField)missingFieldMismatches[i]
                .getCause();

            if (missingField.isInherited()) {
                // The mismatch is compensated whether or not a new edit is added below, since an
                // existing edit may already cover the field.
                missingFieldMismatches[i].setCompensated(true);
                boolean doInsert = true;
                AddInheritedFieldEdit[] addedFields = getAddInheritedFieldEdits(
                        edits, missingField.getDeclaringSchemaClass()
                            .getName(), missingField.getName());
                // Existing edits for the same declaring class and field decide the insert. One
                // whose class is the current class or an ancestor blocks the insert; because the
                // current class counts, calling this twice for one class adds the edit only once.
                // One on a descendant is removed, since the new edit on the current class replaces
                // it.
                for (int j = 0; j < addedFields.length; j++) {
                    // Check if the edit has been done at a higher level
                    if (isDefinedInBaseClass(addedFields[j], addedClass
                        .getModel().getSchemaClass(details.getSchemaClass()
                        .getName()))) {
                        doInsert = false;
                    }
                    // Remove the old edit if implemented at a lower level
                    else if (isDefinedInDerivedClass(addedFields[j],
                            addedClass.getModel().getSchemaClass(
                                    details.getSchemaClass().getName()))) {
                        edits.remove(addedFields[j]);
                    }
                }

                if (doInsert) {
                    edits.add(new AddInheritedFieldEdit(details
                            .getSchemaClass().getName(), missingField
                        .getDeclaringSchemaClass().getName(), missingField
                        .getName()));
                }
            }
        }

        // Process AttrId mismatches
        for (Iterator iter = details.iterator(); iter.hasNext();) {
            // Every field of the class is scanned, not only fields of the added class.
            UserSchemaMismatchCollection.ClassDetails.FieldDetails fieldDetails = (UserSchemaMismatchCollection.ClassDetails.FieldDetails)iter
                .next();

            UserSchemaFieldMismatch[] inheritanceMismatches = getMismatches(
                    fieldDetails.getMismatches(),
                    16);

            for (int i = 0; i < inheritanceMismatches.length; i++) {
                DatastoreSchemaField inheritedField = inheritanceMismatches[i]
                    .getDatastoreField();

                // Only mismatches whose datastore and user fields name the same declaring class
                // are compensated here; the others stay open for later rules.
                if (inheritedField.getDeclaringSchemaClass().getName().equals(
                        inheritanceMismatches[i].getUserField()
                            .getDeclaringSchemaClass().getName())) {
                    inheritanceMismatches[i].setCompensated(true);
                    edits.add(new UpdateAttrIdFieldEdit(details
                        .getSchemaClass().getName(), inheritedField
                        .getDeclaringSchemaClass().getName(), inheritedField
                        .getName()));
                }
            }
        }
    }

    /**
     * Adds the remove-superclass edit and merges it with remove edits already collected. It
     * returns the class names at which inherited-field removal must stop. The result is an empty
     * array unless the branch without a pushed-down class finds earlier edits.
     */
    private String[] createRemoveSuperClassEdit(SchemaEditCollection edits,
            String className, String superClassName,
            String pushDownSuperClassName) {

        String[] stopAtClass = new String[0];

        if (pushDownSuperClassName != null) {
            // we remove the old super class if we have an old super class edit
            // from a previous remove (both removals will fall into one 
            // primary edit)
            RemoveSuperClassEdit[] oldEdits = getRemoveSuperClassEdit(edits,
                    superClassName, pushDownSuperClassName, null);
            boolean cutOldSuperClassFromBaseClass = false;

            if (oldEdits.length > 0) {
                // Finding more than one matching earlier edit is treated as an internal error and
                // stops the whole rule with a RuntimeException.
                if (oldEdits.length != 1) {
                    throw new RuntimeException(
                            "internal error: more than the "
                                    + "expected number of edits found");
                }
                edits.remove(oldEdits[0]);
                // The earlier edit is swapped for a PlaceholderSchemaEdit that wraps it, and the
                // new edit below carries cutOldSuperClassFromBaseClass set to true so the two
                // removals act as one.
                edits.add(new PlaceholderSchemaEdit(oldEdits[0]));
                cutOldSuperClassFromBaseClass = true;

                RemoveInheritedFieldEdit[] remFlds = getRemoveInheritedFieldEdits(
                        edits, pushDownSuperClassName);
                for (int i = 0; i < remFlds.length; i++) {
                    // Inherited-field removals already queued for the pushed-down class are told
                    // to stop at this class.
                    remFlds[i].addStopAtClassName(className);
                }

            }
            edits.add(new RemoveSuperClassEdit(className, superClassName,
                    pushDownSuperClassName, cutOldSuperClassFromBaseClass));
        } else {
            // we replace the new super class if we have a new super class edit
            // from a previous remove (all super class removals will fall into one 
            // primary edit)
            RemoveSuperClassEdit[] oldEdits = getRemoveSuperClassEdit(edits,
                    null, className, superClassName);
            if (oldEdits.length > 0) {
                stopAtClass = new String[oldEdits.length];
                for (int i = 0; i < oldEdits.length; i++) {
                    oldEdits[i].setCutOldSuperClassFromBaseClass();
                    stopAtClass[i] = oldEdits[i].getClassName();
                    // For each matching earlier edit, that edit is flagged to cut the old
                    // superclass and its class name is recorded. A placeholder wrapping a new
                    // remove edit is added in place of a plain edit, so N earlier edits add N
                    // placeholders.
                    edits.add(new PlaceholderSchemaEdit(
                            new RemoveSuperClassEdit(className,
                                    superClassName, null))); 
                }
                return stopAtClass;
            } else {
                edits.add(new RemoveSuperClassEdit(className, superClassName,
                        null));
            }
        }
        return stopAtClass;
    }

    /**
     * Removes the current datastore class from the superclasses of an orphaned subclass, which is
     * the mismatch's cause.
     */
    private void removeOrphanedClass(UserSchemaClassMismatch mismatch,
            SchemaEditCollection edits) {
        if (LOGGING) LOGGER.entering(LOGNAME, "removeOrphanedClass");

        DatastoreSchemaClass removedClass = (DatastoreSchemaClass)mismatch
            .getCause();

        if (LOGGING) LOGGER
            .log(Level.FINER, "Removing orphan [{0}] from hierarchy for [{1}]",
                    new Object[] { removedClass, mismatch.getDatastoreClass() });

        // The returned stop-at names are discarded, and no field mismatches are processed for
        // orphans.
        createRemoveSuperClassEdit(edits, removedClass.getName(), mismatch
            .getDatastoreClass().getName(), null);

        mismatch.setCompensated(true);

        if (LOGGING) LOGGER.exiting(LOGNAME, "removeOrphanedClass");
    }

    private void removeSuperClass(
            UserSchemaMismatchCollection.ClassDetails details,
            UserSchemaClassMismatch mismatch, SchemaEditCollection edits) {
        if (LOGGING) LOGGER.entering(LOGNAME, "removeSuperClass");

        DatastoreSchemaClass removedClass = (DatastoreSchemaClass)mismatch
            .getCause();

        if (LOGGING) LOGGER.log(Level.FINER,
                "Removing [{0}] from hierarchy for [{1}]", new Object[] {
                        removedClass, details.getSchemaClass() });
        // The stop-at names are handed to field processing so inherited-field removals end at
        // classes already cut.
        String[] stopAtClass = createRemoveSuperClassEdit(edits, details.getSchemaClass().getName(), removedClass.getName(), null);

        mismatch.setCompensated(true);

        // Passing null as the added class lets the field walk reach the root of the removed
        // class's hierarchy.
        processFieldMismatches(details, removedClass, null, edits, stopAtClass);
        if (LOGGING) LOGGER.exiting(LOGNAME, "removeSuperClass");
    }

    /**
     * Removes the old superclass and names the paired added class as the pushed-down superclass it
     * keeps, so both mismatches are compensated in one edit.
     */
    private void removeSuperClass(
            UserSchemaMismatchCollection.ClassDetails details,
            UserSchemaClassMismatch removedMismatch,
            UserSchemaClassMismatch addedMismatch,
            SchemaEditCollection edits) {
        if (LOGGING) LOGGER.entering(LOGNAME, "removeSuperClass");

        DatastoreSchemaClass removedClass = (DatastoreSchemaClass)removedMismatch
            .getCause();
        UserSchemaClass addedClass = (UserSchemaClass)addedMismatch.getCause();

        if (LOGGING) LOGGER.log(Level.FINER,
                "Removing [{0}] from hierarchy for [{1}] and "
                        + "pushing down [{2}]", new Object[] { removedClass,
                        details.getSchemaClass(), addedClass });

        String[] stopAtClass = createRemoveSuperClassEdit(edits, details.getSchemaClass().getName(), removedClass.getName(), addedClass.getName());
        
        removedMismatch.setCompensated(true);
        addedMismatch.setCompensated(true);

        processFieldMismatches(details, removedClass, addedClass, edits, stopAtClass);

        if (LOGGING) LOGGER.exiting(LOGNAME, "removeSuperClass");
    }

    /**
     * True when the field is declared in oldSuperClass or a class above it, met before reaching
     * classname. Example: C extends B extends A, and B is removed while A is kept. For a field
     * declared in A, the walk goes B, then A, and A equals classname, so the result is false and
     * the field stays inherited. For a field declared in B the result is true.
     */
    private static boolean isFieldDeclaredBetween(DatastoreSchemaField field,
            DatastoreSchemaClass oldSuperClass, String classname) {
        // A null classname never equals a name, so the walk then runs to the root.
        if (oldSuperClass.getName().equals(classname)) {
            return false;
        }

        if (oldSuperClass.getName().equals(
                field.getDeclaringSchemaClass().getName())) {
            return true;
        }

        DatastoreSchemaClass superclasses[] = oldSuperClass.getSuperClasses();

        if (superclasses.length == 0) {
            return false;
        } else {
            // Only the first superclass at each level is followed.
            return isFieldDeclaredBetween(field, superclasses[0], classname);
        }
    }

    /**
     * Runs after a superclass removal. Inherited datastore fields missing on the user side (code
     * 9) that were declared in the removed part of the hierarchy are pushed down when a matching
     * local user field exists; otherwise they are removed. Code-16 field mismatches are then
     * handled as in the add overload.
     */
    private void processFieldMismatches(
            UserSchemaMismatchCollection.ClassDetails details,
            DatastoreSchemaClass removedClass, UserSchemaClass addedClass,
            SchemaEditCollection edits, String[] stopAtClass) {
            
        // If removing superclass then we could have fields deleted
        // or pushed down (9: datastore field missing in the user class,
        // 10: user field missing in the datastore class)
        UserSchemaClassMismatch[] missingFieldMismatches = getMismatches(
                details.getMismatches(),
                9);

        UserSchemaClassMismatch[] datastoreClassMissingFieldMismatches = getMismatches(
                details.getMismatches(),
                10);

        for (int j = 0; j < missingFieldMismatches.length; j++) {
            DatastoreSchemaField missingField = (DatastoreSchemaField)missingFieldMismatches[j]
                .getCause();

            if (missingField.isInherited()
                    && isFieldDeclaredBetween(missingField, removedClass,
                            (addedClass != null ? addedClass.getName() : null))) {
                // push down if the field exists on the user side
                UserSchemaClassMismatch pushedDownFieldMismatch = null;
                for (int i = 0; i < datastoreClassMissingFieldMismatches.length; i++) {
                    UserSchemaField userField = (UserSchemaField)datastoreClassMissingFieldMismatches[i]
                        .getCause();
                    // A user field counts as the pushed-down copy only if it has the same name and
                    // the same domain class name and is declared on this class, not inherited.
                    if (userField.getName().equals(missingField.getName())
                            && !userField.isInherited()
                            && userField.getDomain().getName().equals(
                                    missingField.getDomain().getName())) {
                        pushedDownFieldMismatch = datastoreClassMissingFieldMismatches[i];
                        break;
                    }
                }
                if (pushedDownFieldMismatch == null) {
                    // No removal is queued when pullUpEditExists reports an existing pull-up edit
                    // for the field.
                    if (!pullUpEditExists(edits, missingField)) {
                        edits.add(new RemoveInheritedFieldEdit(details
                            .getSchemaClass().getName(), missingField
                            .getDeclaringSchemaClass().getName(), missingField
                            .getName(), stopAtClass));
                    }
                } else {
                    edits.add(new PushDownFieldEdit(details.getSchemaClass()
                        .getName(), missingField.getDeclaringSchemaClass()
                        .getName(), missingField.getName(), true));
                    pushedDownFieldMismatch.setCompensated(true);
                }
                // The code-9 mismatch is compensated whether the field was pushed down or removed.
                missingFieldMismatches[j].setCompensated(true);
            }
        }

        // Process AttrId mismatches
        for (Iterator iter = details.iterator(); iter.hasNext();) {
            UserSchemaMismatchCollection.ClassDetails.FieldDetails fieldDetails = (UserSchemaMismatchCollection.ClassDetails.FieldDetails)iter
                .next();

            UserSchemaFieldMismatch[] inheritanceMismatches = getMismatches(
                    fieldDetails.getMismatches(),
                    16);

            for (int i = 0; i < inheritanceMismatches.length; i++) {
                DatastoreSchemaField inheritedField = inheritanceMismatches[i]
                    .getDatastoreField();

                if (inheritedField.getDeclaringSchemaClass().getName().equals(
                        inheritanceMismatches[i].getUserField()
                            .getDeclaringSchemaClass().getName())) {
                    inheritanceMismatches[i].setCompensated(true);
                    edits.add(new UpdateAttrIdFieldEdit(details
                        .getSchemaClass().getName(), inheritedField
                        .getDeclaringSchemaClass().getName(), inheritedField
                        .getName()));
                }
            }
        }
    }

}
