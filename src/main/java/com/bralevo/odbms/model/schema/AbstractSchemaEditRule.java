package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.AbstractSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaFieldImpl;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.SchemaMismatch;
import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaFieldMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An abstract class that represents a rule that can produce 
 * a <code>SchemaEdit</code>.
 */
abstract class AbstractSchemaEditRule {

    static final boolean LOGGING = PackageHelper.isLogging();
    static final Logger LOGGER = PackageHelper.getLogger();

    public String toString() {
        return getClass().getName();
    }
    
    /**
     * Rules that need the editor override this overload; the default ignores the editor and
     * delegates to the three-argument form.
     */
    public void apply(UserSchemaMismatchCollection.ClassDetails cd,
            SchemaEditCollection fixed, int depth, SchemaEditor editor) {
        apply(cd, fixed, depth);
    }

    /**
     * Default does nothing, so a rule overriding neither overload produces no edits.
     */
    public void apply(UserSchemaMismatchCollection.ClassDetails cd,
                       SchemaEditCollection fixed, int depth) {
    }

    /**
     * Method to get a subset of mismatches given a SchemaMismatch code.
     * @param mismatches UserSchemaClassMismatches[] to filter.
     * @param code type of classmismatches to search for.
     * @return UserSchemaClassMismatches[]
     */
    UserSchemaClassMismatch[] getMismatches(
            UserSchemaClassMismatch[] mismatches, int code) {
        // Copies the filtered list into a typed array; an empty result gives a zero-length array,
        // not null.
        List errors = findMismatches(mismatches, code);
        return (UserSchemaClassMismatch[]) errors.toArray(new UserSchemaClassMismatch[errors
                .size()]);
    }

    /**
     * Method to get a subset of mismatches given a SchemaMismatch code.
     * @param mismatches UserSchemaFieldMismatch[] to filter.
     * @param code type of mismatches to search for.
     * @return UserSchemaFieldMismatch[]
     */
    UserSchemaFieldMismatch[] getMismatches(
            UserSchemaFieldMismatch[] mismatches, int code) {
        List errors = findMismatches(mismatches, code);
        return (UserSchemaFieldMismatch[]) errors.toArray(new UserSchemaFieldMismatch[errors
                .size()]);
    }

    /**
     * Method to search for classmismatches given a SchemaMismatch code.
     * @param mismatches SchemaMismatch[] to filter.
     * @param code type of classmismatches to search for.
     * @return List which matches the given SchemaMismatch code type.
     */
    private List findMismatches(SchemaMismatch[] mismatches, int code) {
        List errors = new ArrayList();
        for (int i = 0; i < mismatches.length; i++) {
            // Compensated mismatches are skipped regardless of their code, so they never yield
            // further edits.
            if (mismatches[i].isCompensated())
                continue;
            if (mismatches[i].getCode() == code)
                errors.add(mismatches[i]);
        }
        return errors;
    }

    /**
     * Method to remove a specific 'remove-inherited-field' SchemaEdit for a
     * given field. Each field is matched by a name and its declaringclass's
     * name.
     * @param edits collection to search.
     * @param field field to search for.
     */
    protected void removeRemoveInheritedFieldEdit(
            SchemaEditCollection edits, DatastoreSchemaField field) {
        // Removes every matching remove-inherited-field edit, unlike the remove-field and
        // add-field variants, which stop after the first match.
        for (Iterator iter = edits.iterator(); iter.hasNext();) {
            SchemaEdit edit = (SchemaEdit) iter.next();
            if (edit.getType().equals("remove-inherited-field")) {
                // The cast relies on every edit of type "remove-inherited-field" being a
                // RemoveInheritedFieldEdit.
                RemoveInheritedFieldEdit removeFieldEdit = (RemoveInheritedFieldEdit) edit;
                // Matching needs both the declaring class name and the field name; the field name
                // alone could hit a same-named field in another class.
                if (removeFieldEdit.getDeclaringClassName().equals(
                        field.getDeclaringSchemaClass().getName())
                        && field.getName().equals(
                                removeFieldEdit.getFieldName())) {
                    if (LOGGING) {
                        LOGGER
                                .log(Level.FINEST, 
                                        "Removing edit [{0}]", edit);
                    }
                    iter.remove();
                }
            }
        }
    }

    /**
     * Method to remove a specific 'remove-field' SchemaEdit for a given field.
     * Each field is matched by a name and its declaringclass's name.
     * @param edits collection to search.
     * @param field field to search for.
     */
    protected void removeRemoveFieldEdit(SchemaEditCollection edits,
            DatastoreSchemaField field) {
        for (Iterator iter = edits.iterator(); iter.hasNext();) {
            SchemaEdit edit = (SchemaEdit) iter.next();
            if (!edit.getType().equals("remove-field"))
                continue;
            RemoveFieldEdit removeFieldEdit = (RemoveFieldEdit) edit;
            if (removeFieldEdit.getClassName().equals(
                    field.getDeclaringSchemaClass().getName())
                    && field.getName().equals(removeFieldEdit.getFieldName())) {
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, 
                            "Removing edit [{0}]", edit);
                }
                // Iterator removal is used so the collection can be changed while it is walked;
                // the break then stops after the first match.
                iter.remove();
                break;
            }
        }
    }

    /**
     * Method to remove a specific 'add-field' SchemaEdit for a given field.
     * Each field is matched by a name and its declaringclass's name.
     * @param edits collection to search.
     * @param field field to search for.
     */
    protected static void removeAddFieldEdit(SchemaEditCollection edits,
                                             UserSchemaField field) {
        for (Iterator iter = edits.iterator(); iter.hasNext();) {
            SchemaEdit edit = (SchemaEdit) iter.next();
            // Edits are chosen by their type string before the cast, so other edit kinds are never
            // cast.
            if (!edit.getType().equals("add-field"))
                continue;
            AddFieldEdit addFieldEdit = (AddFieldEdit) edit;
            if (addFieldEdit.getClassName()
                    .equals(field.getDeclaringSchemaClass().getName())
                    && field.getName().equals(addFieldEdit.getFieldName())) {
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, 
                            "Removing edit [{0}]", edit);
                }
                iter.remove();
                break;
            }
        }
    }

    /**
     * Returns an array of <code>RemoveInheritedFieldEdit</code>s that exists in
     * the collection, based on the specified arguments.
     * 
     * @param edits given edits
     * @param className the className of the owner class that is being edited
     * @return an array of <code>RemoveInheritedFieldEdit</code>s that exists in
     *         the collection, based on the specified name arguments
     */
    protected static RemoveInheritedFieldEdit[] getRemoveInheritedFieldEdits(
            SchemaEditCollection edits, String className) {
        ArrayList list = new ArrayList();
        for (Iterator iter = edits.iterator(); iter.hasNext();) {
            SchemaEdit edit = (SchemaEdit) iter.next();
            if (edit.getType().equals("remove-inherited-field")) {
                RemoveInheritedFieldEdit removeField = (RemoveInheritedFieldEdit) edit;
                // Matches on the declaring class, so all inherited-field removals originating in
                // that class are returned.
                if (removeField.getDeclaringClassName().equals(className)) {
                    list.add(removeField);
                }
            }
        }
        return (RemoveInheritedFieldEdit[]) list
                .toArray(new RemoveInheritedFieldEdit[list.size()]);
    }

    /**
     * Returns an array of <code>AddInheritedFieldEdit</code>s that exists in
     * the collection, based on the specified arguments.
     * 
     * @param edits given edits
     * @param className the className of the owner class that is being edited.
     * @param fieldName the name of the field to look for an add inherited field
     *            edit.
     * @return an array of <code>AddInheritedFieldEdit</code>s that exists in
     *         the collection, based on the specified name arguments
     */
    protected static AddInheritedFieldEdit[] getAddInheritedFieldEdits(
                            SchemaEditCollection edits, String className, String fieldName) {
        ArrayList list = new ArrayList();
        for (Iterator iter = edits.iterator(); iter.hasNext();) {
            SchemaEdit edit = (SchemaEdit) iter.next();
            if (edit.getType().equals("add-inherited-field")) {
                AddInheritedFieldEdit addField = (AddInheritedFieldEdit) edit;
                // Both declaring class and field name must match; the result may still hold
                // several edits if duplicates were queued.
                if (addField.getDeclaringClassName().equals(className)
                        && addField.getFieldName().equals(fieldName)) {
                    list.add(addField);
                }
            }
        }
        return (AddInheritedFieldEdit[]) list
                .toArray(new AddInheritedFieldEdit[list.size()]);
    }

    /**
     * Parses through the collection and looks for
     * <code>RemoveSuperClassEdit</code>s, which are then returned. Edits
     * wrapped in a <code>PlaceholderSchemaEdit</code> are unwrapped. A null
     * className matches any class.
     * 
     * @param edits a collection of edits that you are looking for an edit
     * @param className the name of the class that needs to be extracted
     * @param superClassName the name of the superclass edit
     * @param pushDownSuperClassName the name of the super class to push down to
     *            the datastore
     * @return the remove-super-class edits found in the collection
     */
    protected static RemoveSuperClassEdit[] getRemoveSuperClassEdit(
            SchemaEditCollection edits, String className,
            String superClassName, String pushDownSuperClassName) {
        ArrayList found = new ArrayList();
        for (Iterator iter = edits.iterator(); iter.hasNext();) {
            SchemaEdit edit = (SchemaEdit) iter.next();
            if (edit.getType().equals("remove-super-class")) {
                RemoveSuperClassEdit removeSuperClassEdit = null;
                // A placeholder wraps the real edit and reports the same type, so it is unwrapped
                // before its names are read.
                if (edit instanceof PlaceholderSchemaEdit) {
                    removeSuperClassEdit = (RemoveSuperClassEdit) ((PlaceholderSchemaEdit) edit)
                            .getEdit();
                } else {
                    removeSuperClassEdit = (RemoveSuperClassEdit) edit;
                }
                // A null className skips this filter and so matches edits for any class.
                if (className != null
                        && !removeSuperClassEdit.getClassName().equals(
                                className)) {
                    continue;
                }
                // The push-down superclass must match exactly, with two nulls counting as equal
                // and a null never matching a non-null name.
                if (removeSuperClassEdit.getSuperClassName().equals(
                        superClassName)
                        && ((pushDownSuperClassName == null && removeSuperClassEdit
                                .getPushDownSuperClassName() == null) || (pushDownSuperClassName != null && pushDownSuperClassName
                                .equals(removeSuperClassEdit
                                        .getPushDownSuperClassName())))) {
                    found.add(removeSuperClassEdit);
                }
            }
        }
        return (RemoveSuperClassEdit[]) found
                .toArray(new RemoveSuperClassEdit[found.size()]);
    }
    
    /**
     * Finds whether a pull-up-field edit exists in the <code>SchemaEditCollection</code>, 
     * whose declaring class name equals <code>UserSchemaField</code>'s class's name 
     * and fieldName equals <code>UserSchemaField</code>'s name.
     * 
     * @param edits the edits that are currently created and awaiting to be 
     *         added to the <code>SchemaEditCollection</code>.
     * @param field UserSchemaField based on which to look for a pull-up-field 
     *         edit.
     * @return true if the pull-up-field edit exists in the 
     *         <code>SchemaEditCollection</code>, otherwise false.
     */
    protected boolean pullUpEditExists(SchemaEditCollection edits, UserSchemaField field) {
        boolean result = false;
        for (Iterator iter = edits.iterator(); iter.hasNext();) {
            SchemaEdit edit = (SchemaEdit) iter.next();
            if (!edit.getType().equals("pull-up-field")) {
                continue;
            }
            PullUpFieldEdit pullUpEdit = (PullUpFieldEdit) edit;
            // Compares against the declaring class name of the edit and the field's own schema
            // class.
            if (pullUpEdit.getDeclaringClassName().equals(
                    field.getSchemaClass().getName())
                    && field.getName().equals(
                            pullUpEdit.getFieldName())) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * Finds whether a pull-up-field edit exists in the 
     * <code>SchemaEditCollection</code>, whose className equals <code>DatastoreSchemaField</code>'s 
     * baseField's owner class's name and fieldName equals <code>DatastoreSchemaField</code>'s 
     * baseField's field name.
     * 
     * @param edits the edits that are currently created and awaiting to be 
     *         added to the <code>SchemaEditCollection</code>.
     * @param field DatastoreSchemaField based on which to look for a 
     *         pull-up-field edit.
     * @return true if the pull-up-field edit exists in the 
     *         <code>SchemaEditCollection</code>, otherwise false.
     */
    protected boolean pullUpEditExists(SchemaEditCollection edits, DatastoreSchemaField field) {
        // The cast requires a DatastoreSchemaFieldImpl; matching uses the base field's owning
        // class, not the field's own class.
        AbstractSchemaField oldBaseField = ((DatastoreSchemaFieldImpl) field).getBaseField();
        boolean result = false;
        for (Iterator iter = edits.iterator(); iter.hasNext();) {
            SchemaEdit edit = (SchemaEdit) iter.next();
            if (!edit.getType().equals("pull-up-field")) {
                continue;
            }
            PullUpFieldEdit pullUpEdit = (PullUpFieldEdit) edit;
            // Here the edit's class name, not its declaring class name, is compared with the base
            // field's owner.
            if (pullUpEdit.getClassName().equals(
                    oldBaseField.getSchemaClass().getName())
                    && oldBaseField.getName().equals(
                            pullUpEdit.getFieldName())) {
                result = true;
                break;
            }
        }
        return result;
    }

}
