package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Arrays;
import java.util.Properties;

/**
 * A schema edit to set the initial value on a field.
 */
public final class UpdateInitValFieldEdit extends AbstractSchemaEdit {

    private static final String LOGNAME = UpdateInitValFieldEdit.class.getName();

    private final String _fieldName;
    /**
     * Compared by content in equals.
     */
    private final byte[] _initVal;

    /**
     * Construct this schema edit with the specified information.
     *
     * @param className the class for which we are evolving the field's initial value
     * @param fieldName the field for which we are evolving the initial value
     * @param initVal   the initial value of the field
     */
    public UpdateInitValFieldEdit(String className, String fieldName, byte[] initVal) {
        _className = className;
        _fieldName = fieldName;
        _initVal = initVal;
    }

    /**
     * Construct this schema edit with the specified properties.
     *
     * @param properties the properties used to construct this edit
     */
    public UpdateInitValFieldEdit(Properties properties) {
        _className = properties.getProperty("class");
        _fieldName = properties.getProperty("field");
        // init-val is passed through toBytes and not checked here. Only class and field are
        // required.
        _initVal = toBytes(properties.getProperty("init-val"));

        if(_className == null || _fieldName == null)
            throw PackageHelper.logException(LOGNAME, "UpdateAuxiliaryInfoFieldEdit",
                                             new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES",
                                                                 new Object[]{getType()}));
    }

    /**
     * The edit type. This is also the primary key of this schema edit serialized
     * to the database.
     */
    public String getType() {
        return "update-field-init-val";
    }

    /**
     * The properties associated <code>this</code>
     *
     * @return the properties associated <code>this</code>
     */
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put("class", _className);
        properties.put("field", _fieldName);
        properties.put("init-val", toString(_initVal));
        return properties;
    }

    /**
     * Apply <code>this</code> edit storing state in temporary model.
     * 
     * @param uModel the user model
     * @param pModel the datastore model
     */
    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
        DatastoreSchemaField pField = getSchemaField(pModel, pClass, _fieldName);

        // An initial value may only be set on a field the class declares itself. An inherited
        // field is rejected.
        if(pField.isInherited()) {
            throw PackageHelper.logException(LOGNAME, "apply",
                                             new SchemaException("EVOLVING_INHERITED_FIELD",
                                                                 new Object[]{pField.toString(), pClass.toString(),
                                                                              pModel.getDatastoreInfo().toString()}));
        }
        _editor.updateFieldInitVal(pClass, pField, _initVal);
    }

    /**
     * Generate hashCode using field values of this
     */
    public int hashCode() {
        // Sums the two name hashes, and int overflow wraps silently. The byte contents are left
        // out, which keeps equal edits on equal hashes.
        return _className.hashCode() + _fieldName.hashCode();
    }

    /**
     * Check equality based on field values.
     * @param that the other object for comparison
     * @return true if the other object's field values are equal to ours
     */
    public boolean equals(Object that) {
        if(this == that) return true;
        if(that instanceof UpdateInitValFieldEdit) {
            UpdateInitValFieldEdit another = (UpdateInitValFieldEdit) that;
            // Arrays.equals compares contents and treats two null arrays as equal.
            return this._className.equals(another._className) &&
                            this._fieldName.equals(another._fieldName) &&
                            Arrays.equals(this._initVal, another._initVal);
        } else return false;
    }

    /**
     * Get the relative order of the edit
     */
    protected int getOrdering() {
        return 11;
    }
}
