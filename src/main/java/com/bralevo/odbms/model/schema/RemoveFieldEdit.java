/*
 * Schema edit that removes a field declared by a class, named by class and field. It is built
 * directly or from the Properties keys "class" and "field", which getProperties writes back. apply
 * resolves the class and field in the datastore model and rejects inherited fields with
 * EVOLVING_INHERITED_FIELD; otherwise the editor removes the field. Equality and hash use both
 * names.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * An edit to remove a user-defined field.  <code>RemoveFieldEdit</code>
 * cannot be used to remove an inherited field.
 */
public final class RemoveFieldEdit extends AbstractSchemaEdit {
    private static final String LOGNAME = RemoveFieldEdit.class.getName();

    //  the field to remove
    private final String _fieldName;

    public RemoveFieldEdit(String className, String fieldName) {
        _className = className;
        _fieldName = fieldName;
    }

    //==================================================================
    //  AbstractSchemaEdit implementation
    //==================================================================

    public RemoveFieldEdit(Properties props) {
        _className = props.getProperty("class");
        _fieldName = props.getProperty("field");
        // Both keys are required; a missing one fails construction with
        // INVALID_SCHEMA_EDIT_PROPERTIES, naming this edit's type.
        if (_className == null || _fieldName == null) {
            throw PackageHelper.logException(LOGNAME, "RemoveFieldEdit",
                    new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES",
                    new Object[]{getType()}));

        }
    }

    public String getType() {
        return "remove-field";
    }

    public Properties getProperties() {
        Properties props = new Properties();
        props.put("class", _className);
        props.put("field", _fieldName);
        return props;
    }

    public String getFieldName() {
        return _fieldName;
    }

    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        if (LOGGING) LOGGER.entering(LOGNAME, "apply", new
                Object[]{_className, _fieldName});
        DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
        DatastoreSchemaField pField = getSchemaField(pModel, pClass, _fieldName);
        // Checked on the datastore field, so the user model is not consulted. An inherited field
        // stops the edit before the editor is called.
        if (pField.isInherited()) {
            throw PackageHelper.logException(LOGNAME, "apply", 
                    new SchemaException("EVOLVING_INHERITED_FIELD",
                    new Object[]{pField.toString(), pClass.toString(),
                    pModel.getDatastoreInfo().toString()}));
        } else
            _editor.removeFieldFromClass(pClass, pField, null);

        if (LOGGING) LOGGER.exiting(LOGNAME, "apply");
    }

    //==================================================================
    //  Object overrides
    //==================================================================

    public int hashCode() {
        // Sum of the two hashes that equals compares, so equal edits hash alike. If the int
        // addition overflows, the value only wraps around.
        return _className.hashCode() + _fieldName.hashCode();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof RemoveFieldEdit) {
            RemoveFieldEdit that = (RemoveFieldEdit) o;
            if (this._className.equals(that._className) &&
                    this._fieldName.equals(that._fieldName))
                return true;
            else
                return false;
        } else
            return false;
    }

    //==================================================================
    //  Ordering
    //==================================================================

    protected int getOrdering() {
        // Same ordering value as PushDownFieldEdit.
        return 2;
    }
}
