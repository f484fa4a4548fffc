package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * A schema edit to set the aux-info on a class.
 */
public final class UpdateAuxInfoClassEdit extends AbstractSchemaEdit {

    private static final String LOGNAME = UpdateAuxInfoClassEdit.class.getName();

    private final String _auxInfo;

    /**
     * Construct this schema edit with the specified information.
     *
     * @param className the class for which we are evolving the auxiliary info
     * @param auxInfo   the information used to tag a class
     */
    public UpdateAuxInfoClassEdit(String className, String auxInfo) {
        _className = className;
        _auxInfo = auxInfo;
    }

    /**
     * Construct this schema edit with the specified properties.
     *
     * @param properties the properties used to construct <code>this</code>
     */
    public UpdateAuxInfoClassEdit(Properties properties) {
        _className = properties.getProperty("class");
        _auxInfo = properties.getProperty("aux-info");

        // The class must be present when the edit is read from properties; aux-info may be absent.
        if(_className == null)
            throw PackageHelper.logException(LOGNAME, "UpdateAuxiliaryInfoClassEdit",
                                             new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES",
                                                                 new Object[]{getType()}));
    }

    /**
     * The edit type. This is also the primary key of this schema edit serialized
     * to the database.
     */
    public String getType() {
        return "update-class-aux-info";
    }

    /**
     * Get the properties associated <code>this</code>.
     *
     * @return the properties associated <code>this</code>
     */
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put("class", _className);
        // Properties rejects null values, so a null aux-info passed to the other constructor is
        // left out.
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
        _editor.updateClassAuxInfo(pClass, _auxInfo);
    }

    /**
     * Generate hashCode using field values of this
     */
    public int hashCode() {
        // Hashing the class name alone keeps equal edits on equal hashes. Edits on one class with
        // different aux-info share a hash but are not equal.
        return _className.hashCode();
    }

    /**
     * Check equality based on field values.
     * @param that the other object for comparison
     * @return true if the other object's field values are equal to ours
     */
    public boolean equals(Object that) {
        if(this == that) return true;
        if(that instanceof UpdateAuxInfoClassEdit) {
            UpdateAuxInfoClassEdit another = (UpdateAuxInfoClassEdit) that;
            // Two null aux-info values count as equal.
            return this._className.equals(another._className) &&
                            ((this._auxInfo == null && another._auxInfo == null)
                                            || (this._auxInfo != null && this._auxInfo.equals(another._auxInfo)));
        } else return false;
    }

    /**
     * Get the relative order of the edit
     */
    protected int getOrdering() {
        // Ordering 9 is the lowest value among the edits here.
        return 9;
    }
}
