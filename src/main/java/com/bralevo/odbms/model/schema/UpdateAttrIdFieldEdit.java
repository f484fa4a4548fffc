package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * A schema edit to update the attribute id of an inherited field from the superclass declaring it.
 */
public final class UpdateAttrIdFieldEdit extends AbstractSchemaEdit {

    private static final String LOGNAME = UpdateAttrIdFieldEdit.class.getName();

    private final String _declaringClassName;
    private final String _fieldName;

    /**
     * Construct this schema edit with the specified information.
     *
     * @param className          the class name
     * @param declaringClassName the name of the class where the inherted field is declared
     * @param fieldName          the name of the field to which we are setting the attr id
     */
    public UpdateAttrIdFieldEdit(String className, String declaringClassName, String fieldName) {
        _className = className;
        _declaringClassName = declaringClassName;
        _fieldName = fieldName;
    }

    /**
     * Construct this schema edit with the specified properties.
     *
     * @param properties the properties used to construct the schema edit
     */
    public UpdateAttrIdFieldEdit(Properties properties) {
        _className = properties.getProperty("class");
        _declaringClassName = properties.getProperty("declaring-class");
        _fieldName = properties.getProperty("field");

        // All three properties are required, so a missing one fails at construction rather than
        // when the edit is applied.
        if(_className == null || _declaringClassName == null || _fieldName == null)
            throw PackageHelper.logException(LOGNAME, "UpdateAttrIdFieldEdit",
                                             new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES",
                                                                 new Object[]{getType()}));
    }

    /**
     * The edit type. This is also the primary key of this schema edit serialized
     * to the database.
     */
    public String getType() {
        return "update-field-attr-id";
    }

    /**
     * Get the properties associated <code>this</code>.
     * 
     * @return the properties associated <code>this</code>
     */
    public Properties getProperties() {
        Properties properties = new Properties();
        // Properties rejects null values, so every name must be non-null here, including names
        // passed to the first constructor.
        properties.put("class", _className);
        properties.put("declaring-class", _declaringClassName);
        properties.put("field", _fieldName);
        return properties;
    }

    /**
     * Apply <code>this</code> edit storing state in temporary model. 
     */
    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        if(LOGGING) LOGGER.entering(LOGNAME, "apply", new Object[]{_className,
                                                                   _declaringClassName, _fieldName});

        // The field is found through the user model's declaring class. Its qualified name is then
        // used to look up the matching field in the datastore class.
        UserSchemaClass uDeclaringClass = getSchemaClass(uModel, _declaringClassName);
        UserSchemaField uInheritedField = getSchemaField(uDeclaringClass, _fieldName);

        DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
        DatastoreSchemaField pField = pClass.getField(uInheritedField.getQualifiedName());
        
        if(pField == null)
            throw PackageHelper.logException(LOGNAME, "apply",
                                             new SchemaException("FIELD_NOT_FOUND",
                                                                 new Object[]{pClass.toString(),
                                                                              _fieldName, pModel.getDatastoreInfo().toString()}));
        
        // Only an inherited field takes its attribute id from a superclass, so any other field is
        // rejected.
        if(!pField.isInherited()) {
            throw PackageHelper.logException(LOGNAME, "apply",
                                             new SchemaException("FIELD_NOT_INHERITED",
                                                                 new Object[]{pField.toString(),
                                                                              pClass.toString(), pModel.getDatastoreInfo().toString()}));
        }

        DatastoreSchemaClass[] superclasses = pClass.getSuperClasses();
        DatastoreSchemaClass pSuperClass = null;
        
        // Stops at the first superclass, in getSuperClasses order, that has a field with the same
        // qualified name.
        for(int i = 0; i < superclasses.length && null == pSuperClass; i++) {
            if(null != superclasses[i].getField(pField.getQualifiedName())) {
                pSuperClass = superclasses[i];
            }
        }
        
        if(pSuperClass == null) {
            throw PackageHelper.logException(LOGNAME, "apply",
                                             new SchemaException("INHERITED_FIELD_NOT_FOUND",
                                                                 new Object[]{pField.toString(),
                                                                              pClass.toString(), pModel.getDatastoreInfo().toString()}));
        }
        
        _editor.updateFieldAttrId(pClass, pSuperClass, pField);
        if(LOGGING) LOGGER.exiting(LOGNAME, "apply");
    }

    /**
     * Generate hashCode using field values of this
     */
    public int hashCode() {
        // Uses only the class and field names, matching equals. The declaring class name takes
        // part in neither, so edits that differ only in it are equal.
        return _className.hashCode() ^ _fieldName.hashCode();
    }

    /**
     * Check equality based on field values.
     * @param that the other object for comparison
     * @return true if the other object's field values are equal to ours
     */
    public boolean equals(Object that) {
        if(this == that) return true;
        if(that instanceof UpdateAttrIdFieldEdit) {
            UpdateAttrIdFieldEdit another = (UpdateAttrIdFieldEdit) that;
            return this._className.equals(another._className) &&
                            this._fieldName.equals(another._fieldName);
        } else return false;
    }

    /**
     * Get the relative order of the edit
     */
    protected int getOrdering() {
        // Same ordering value as the aux-info and init-val field edits.
        return 11;
    }
}
