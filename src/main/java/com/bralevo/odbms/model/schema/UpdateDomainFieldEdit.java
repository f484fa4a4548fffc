package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.SystemSchemaClass;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * A schema edit to set the domain on a field.
 */
public final class UpdateDomainFieldEdit extends AbstractSchemaEdit {

    private static final String LOGNAME = UpdateDomainFieldEdit.class.getName();

    private final String _fieldName;
    private final String _domainName;

    /**
     * Construct this schema edit with the specified information.
     *
     * @param className  the class for which we are evolving the field's domain
     * @param fieldName  the field for which we are evolving the domain
     * @param domainName the new domain for the field
     */
    public UpdateDomainFieldEdit(String className, String fieldName, String domainName) {
        _className = className;
        _fieldName = fieldName;
        _domainName = domainName;
    }

    /**
     * Construct this schema edit with the specified properties.
     *
     * @param properties the properties used to construct the schema edit
     */
    public UpdateDomainFieldEdit(Properties properties) {
        _className = properties.getProperty("class");
        _fieldName = properties.getProperty("field");
        _domainName = properties.getProperty("domain");

        // Domain is optional. When absent it stays null, and apply maps it to the null domain.
        if(_className == null || _fieldName == null)
            throw PackageHelper.logException(LOGNAME, "UpdateDomainFieldEdit",
                                             new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES",
                                                                 new Object[]{getType()}));
    }

    /**
     * The edit type. This is also the primary key of this schema edit serialized
     * to the database.
     */
    public String getType() {
        return "update-field-domain";
    }

    /**
     * Get the properties associated <code>this</code>.
     *
     * @return the properties associated <code>this</code>
     */
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put("class", _className);
        properties.put("field", _fieldName);
        // Properties rejects null values, so a null domain is not stored.
        if(_domainName != null) properties.put("domain", _domainName);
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
        DatastoreSchemaClass pDomain = null;

        // A missing domain name and the null domain's own name both resolve to
        // SystemSchemaClass.NULL_DOMAIN rather than to a model lookup.
        if(_domainName == null || SystemSchemaClass.NULL_DOMAIN.getName().equals(_domainName)) {
            pDomain = SystemSchemaClass.NULL_DOMAIN;
        } else {
            pDomain = getSchemaClass(pModel, _domainName);
        }

        if(pDomain == null) {
            throw PackageHelper.logException(LOGNAME, "apply",
                                             new SchemaException("CLASS_NOT_FOUND",
                                                                 new Object[]{_className,
                                                                              pModel.getDatastoreInfo().toString()}));
        }

        // The domain can only change between non-primitive classes. Either a primitive current
        // domain or a primitive new domain is rejected.
        if(pField.getDomain().isPrimitive() || pDomain.isPrimitive()) {
            throw PackageHelper.logException(LOGNAME, "apply",
                                             new SchemaException("FIELD_DOMAIN_IS_PRIMITIVE",
                                                                 new Object[]{_fieldName, _className,
                                                                              pModel.getDatastoreInfo().toString()}));
        }

        _editor.updateDomain(pClass, pField, pDomain);
    }

    /**
     * Generate hashCode using field values of this
     */
    public int hashCode() {
        // A null domain contributes 0, so the hash is then just the class and field hashes XORed.
        return _className.hashCode() ^ _fieldName.hashCode() ^
                        (_domainName == null ? 0 :
                                _domainName.hashCode());
    }

    /**
     * Check equality based on field values.
     * @param that the other object for comparison
     * @return true if the other object's field values are equal to ours
     */
    public boolean equals(Object that) {
        if(this == that) return true;
        if(that instanceof UpdateDomainFieldEdit) {
            UpdateDomainFieldEdit another = (UpdateDomainFieldEdit) that;
            return this._className.equals(another._className) &&
                            this._fieldName.equals(another._fieldName) &&
                            ((this._domainName == null && another._domainName == null)
                                            || (this._domainName != null && this._domainName.equals(another._domainName)));
        } else return false;
    }

    /**
     * Get the relative order of the edit
     */
    protected int getOrdering() {
        // Ordering 10 falls between the class aux-info edit at 9 and the other field edits at 11.
        return 10;
    }
}
