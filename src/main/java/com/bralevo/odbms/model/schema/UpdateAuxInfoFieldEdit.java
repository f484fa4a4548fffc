package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * A schema edit to set the aux-info on a field.
 */
public final class UpdateAuxInfoFieldEdit extends AbstractSchemaEdit {

    private static final String LOGNAME = UpdateAuxInfoFieldEdit.class.getName();

    private final String _fieldName;
    private final String _auxInfo;

    /**
     * Construct this schema edit with the specified information.
     *
     * @param className the class for which we are evolving the field's auxiliary info.
     * @param fieldName the field for which we are evolving the auxiliary info
     * @param auxInfo   the information used to tag a field in the class
     */
    public UpdateAuxInfoFieldEdit(String className, String fieldName, String auxInfo) {
        _className = className;
        _fieldName = fieldName;
        _auxInfo = auxInfo;
    }

    /**
     * Construct this schema edit with the specified properties.
     *
     * @param properties the properties used to construct this edit
     */
    public UpdateAuxInfoFieldEdit(Properties properties) {
        _className = properties.getProperty("class");
        _fieldName = properties.getProperty("field");
        _auxInfo = properties.getProperty("aux-info");

        // Class and field are required when reading from properties; a missing aux-info means none.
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
        return "update-field-aux-info";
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
        // Properties rejects null values, so a null aux-info is not stored.
        if(_auxInfo != null) properties.put("aux-info", _auxInfo);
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

        // Aux-info may only be set on a field the class declares itself. An inherited field throws
        // EVOLVING_INHERITED_FIELD.
        if(pField.isInherited()) {
            throw PackageHelper.logException(LOGNAME, "apply",
                                             new SchemaException("EVOLVING_INHERITED_FIELD",
                                                                 new Object[]{pField.toString(), pClass.toString(),
                                                                              pModel.getDatastoreInfo().toString()}));
        }
        _editor.updateFieldAuxInfo(pClass, pField, _auxInfo);
    }

    /**
     * Generate hashCode using field values of this
     */
    public int hashCode() {
        // XOR of the class and field name hashes, with aux-info left out, consistent with equals.
        // When both names are the same string the hash is 0.
        return _className.hashCode() ^ _fieldName.hashCode();
    }

    /**
     * Check equality based on field values.
     * @param that the other object for comparison
     * @return true if the other object's field values are equal to ours
     */
    public boolean equals(Object that) {
        if(this == that) return true;
        if(that instanceof UpdateAuxInfoFieldEdit) {
            UpdateAuxInfoFieldEdit another = (UpdateAuxInfoFieldEdit) that;
            // Two null aux-info values count as equal.
            return this._className.equals(another._className) &&
                            this._fieldName.equals(another._fieldName) &&
                            ((this._auxInfo == null && another._auxInfo == null)
                                            || (this._auxInfo != null && this._auxInfo.equals(another._auxInfo)));
        } else return false;
    }

    /**
     * Get the relative order of the edit
     */
    protected int getOrdering() {
        return 11;
    }
}
