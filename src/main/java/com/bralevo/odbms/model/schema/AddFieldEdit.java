/*
 * Records a request to add one named field to a named class, stored in properties under the keys
 * "class" and "field". apply checks that the class exists in both models and that the user class
 * declares the field. It refuses when the datastore class already declares that field, and
 * otherwise hands the datastore class and user field to the editor, which must have been set with
 * setEditor first. Equality and hashing rest on the class and field names.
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
 * Add a field to a datastore class.
 */
public final class AddFieldEdit extends AbstractSchemaEdit {

    private static final String LOGNAME = AddFieldEdit.class.getName();
    
    private final String _fieldName;

    public AddFieldEdit(String className, String fieldName) {
        this._className = className;
        this._fieldName = fieldName;
    }

    /**
     * Deserialize from properties.
     */
    public AddFieldEdit(Properties properties) {
        this._className = properties.getProperty("class");
        this._fieldName = properties.getProperty("field");
        if (_className == null || _fieldName == null) {
            throw PackageHelper.logException(LOGNAME, 
                    "AddFieldEdit", new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES",
                    		new Object[]{getType()}));
        }
    }

    /**
     * @see SchemaEdit#getType
     */
    public String getType() {
        return "add-field";
    }

    /**
     * Serialize to properties.
     */
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put("class", _className);
        properties.put("field", _fieldName);
        return properties;
    }

    public String getFieldName() {
        return _fieldName;
    }

    /**
     * Add a field to a datastore class.
     * 
     * @param uModel The user schema model to update.
     * @param pModel The datastore schema model to update.
     * @throws SchemaException if the field already exists.
     */
    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        // All three lookups run before the existence test, so a missing class or missing user
        // field is reported ahead of FIELD_ALREADY_EXISTS.
        DatastoreSchemaClass pClass = getSchemaClass(pModel, this._className);
        DatastoreSchemaField pField = pClass.getDeclaredField(_fieldName);
        UserSchemaClass uClass = getSchemaClass(uModel, this._className);
        UserSchemaField uField = getSchemaField(uClass, _fieldName);
        if (pField != null) {
            throw PackageHelper.logException(LOGNAME, 
                    "apply", new SchemaException("FIELD_ALREADY_EXISTS",
                    new Object[]{pField.toString(),pClass.toString(), 
                            pModel.getDatastoreInfo().toString()}));
        }
        _editor.addFieldToClass(pClass, uField);
    }

    /**
     * Both names must be non-null, since the public constructor does not check them and both
     * hashCode and equals dereference them.
     */
    public int hashCode() {
        return _className.hashCode() + _fieldName.hashCode();
    }

    public boolean equals(Object that) {
        if (this == that) {
            return true;
        } else if (that instanceof AddFieldEdit) {
            AddFieldEdit another = (AddFieldEdit) that;
            return this._className.equals(another._className)
                    && this._fieldName.equals(another._fieldName) ? true : false;
        } else {
            return false;
        }
    }

    /**
     * @see AbstractSchemaEdit#ADD_FIELD_EDIT_ORDERING
     */
    protected int getOrdering() {
        // The value 6 places this edit after DEFINE_CLASS_EDIT_ORDERING (4) and
        // ADD_SUPER_CLASS_EDIT_ORDERING (5) and before ADD_SYNTHETIC_FIELD_EDIT_ORDERING (7) on
        // the shared ordering scale.
        return ADD_FIELD_EDIT_ORDERING;
    }

}
