/*
 * Describes a schema change that gives a datastore class an inherited field declared by another
 * user class, and converts to and from a Properties set under the keys class, declaring-class and
 * field. apply resolves the datastore class and the user field, and refuses the change if the
 * class already has a field with that qualified name. It then finds the first direct datastore
 * superclass that holds the field and passes all three to the shared editor. Equality and hashing
 * both use all three names, so two edits built from the same names count as one.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Add an inherited field to a class.
 */
public final class AddInheritedFieldEdit extends AbstractSchemaEdit {

    private static final String LOGNAME =
            AddInheritedFieldEdit.class.getName();

    /**
     * Name of the user class in which apply looks up the field definition; the field is resolved
     * there, not in the target class.
     */
    private final String _declaringClassName;

    /** The name of the field to be added. */
    private final String _fieldName;

    /**
     * Create a new instance with the specified class name, declaring
     * class name and field name.
     */
    public AddInheritedFieldEdit(String className, String declaringClassName,
            String fieldName) {
        _className = className;
        _declaringClassName = declaringClassName;
        _fieldName = fieldName;
    }

    /**
     * This one loads the edit from the properties.
     */
    public AddInheritedFieldEdit(Properties properties) {
        // All three keys are required; if any one is missing, the properties are rejected with
        // INVALID_SCHEMA_EDIT_PROPERTIES carrying the type add-inherited-field.
        _className = properties.getProperty("class");
        _declaringClassName =
                properties.getProperty("declaring-class");
        _fieldName = properties.getProperty("field");

        if (_className == null || _declaringClassName == null ||
                _fieldName == null) {
            throw PackageHelper.logException(LOGNAME, "AddFieldEdit",
                    new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES",
                            new Object[]{getType()}));
        }
    }

    public String getType() {
        return "add-inherited-field";
    }

    /**
     * The key names match those read by the Properties constructor, so the result can rebuild an
     * equal edit.
     */
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put("class", _className);
        properties.put("declaring-class", _declaringClassName);
        properties.put("field", _fieldName);
        return properties;
    }

    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        if (LOGGING) LOGGER.entering(LOGNAME, "apply", new Object[] {
                _className, _declaringClassName, _fieldName });
        final DatastoreSchemaClass pClass =
                getSchemaClass(pModel, _className);
        final UserSchemaClass uDeclaringClass =
                getSchemaClass(uModel, _declaringClassName);
        final UserSchemaField uInheritedField =
                getSchemaField(uDeclaringClass, _fieldName);
        // The lookup uses the user field's qualified name rather than the plain _fieldName, and a
        // match means the class already has the field, which is an error.
        final DatastoreSchemaField pField =
                pClass.getField(uInheritedField.getQualifiedName());
        if (pField != null) {
            // field already exists
            throw PackageHelper.logException(LOGNAME, "apply",
                    new SchemaException("FIELD_ALREADY_EXISTS",
                            new Object [] {
                                pField, pClass,
                                pModel.getDatastoreInfo().toString()
                            }));
        }

        DatastoreSchemaClass pSuperClass = null;
        final DatastoreSchemaClass[] superclasses = pClass.getSuperClasses();
        // Only the direct superclasses from getSuperClasses are checked, in array order, and the
        // loop stops at the first one holding the field; with superclasses [A, B] both holding it,
        // A is used.
        for (int i=0; i < superclasses.length && pSuperClass == null; i++) {
            if (superclasses[i].getField(
                    uInheritedField.getQualifiedName()) != null) {
                pSuperClass = superclasses[i];
            }
        }
        // No direct superclass has the field, so there is nothing to inherit from, and the edit
        // fails before the editor is touched.
        if (pSuperClass == null) {
            throw PackageHelper.logException(LOGNAME, "apply",
                    new SchemaException("INHERITED_FIELD_NOT_FOUND",
                            new Object[] {
                                uInheritedField, pClass,
                                pModel.getDatastoreInfo().toString()
                            }));
        }
        _editor.addInheritedFieldToClass(pClass, pSuperClass, uInheritedField);
        if (LOGGING) LOGGER.exiting(LOGNAME, "apply");
    }

    @Override
    public int hashCode() {
        // XOR of the three name hashes agrees with equals, which compares the same three names;
        // all three must be non-null here and in equals.
        return _className.hashCode() ^ _fieldName.hashCode() ^
                _declaringClassName.hashCode();
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that instanceof AddInheritedFieldEdit) {
            final AddInheritedFieldEdit another =
                    (AddInheritedFieldEdit) that;
            if (!(_className.equals(another._className) &&
                    _declaringClassName.equals(another._declaringClassName) &&
                    _fieldName.equals(another._fieldName))) {
                return false;
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Get the name of the class declaring the field to be added.
     */
    public String getDeclaringClassName() {
        return _declaringClassName;
    }

    /**
     * Get the name of the field to be added to the class.
     */
    public String getFieldName() {
        return _fieldName;
    }

    @Override
    protected int getOrdering() {
        // Fixed rank 6, between AddSuperClassEdit's 5 and AddSyntheticFieldEdit's 7, used when
        // edits are ordered against each other.
        return 6;
    }
}
