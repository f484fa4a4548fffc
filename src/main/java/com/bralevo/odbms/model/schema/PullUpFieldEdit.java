/*
 * Schema edit that moves a field declared in a class up into a named superclass. It is built from
 * three names, either directly or from the Properties keys "class", "declaring-class" and "field",
 * and getProperties writes those keys back. apply resolves the class, its field and the
 * superclass. It refuses if the superclass already declares a field of that name, and otherwise
 * hands the move to the editor. Equality and hash use all three names.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * An edit to pull a field up from a subclass to a superclass.
 *
 */
public final class PullUpFieldEdit extends AbstractSchemaEdit {
    private static final String LOGNAME = PullUpFieldEdit.class.getName();


    private final String _declaringClassName;
    private final String _fieldName;

    public PullUpFieldEdit(String className, String declaringClassName, String fieldName) {
        _className = className;
        _declaringClassName = declaringClassName;
        _fieldName = fieldName;
    }

    public PullUpFieldEdit(Properties props) {
        _className = props.getProperty("class");
        _declaringClassName = props.getProperty("declaring-class");
        _fieldName = props.getProperty("field");
        // All three keys are required; any missing one fails construction with
        // INVALID_SCHEMA_EDIT_PROPERTIES, naming this edit's type.
        if (_className == null || _declaringClassName == null || _fieldName == null) {
            throw PackageHelper.logException(LOGNAME, "PullUpFieldEdit",
                    new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES",
                    new Object[]{getType()}));

        }
    }

    public String getType() {
        return "pull-up-field";
    }

    public Properties getProperties() {
        Properties props = new Properties();
        props.put("class", _className);
        props.put("declaring-class", _declaringClassName);
        props.put("field", _fieldName);
        return props;
    }

    public String getDeclaringClassName() {
        return _declaringClassName;
    }

    public String getFieldName() {
        return _fieldName;
    }

    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        if (LOGGING) LOGGER.entering(LOGNAME, "apply", new
                Object[]{_className, _declaringClassName, _fieldName});
        DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
        DatastoreSchemaField pField = getSchemaField(pModel, pClass, _fieldName);
        // check superclass has no field already with that name
        DatastoreSchemaClass pSuperClass = getSuperClass(pModel, pClass, _declaringClassName);
        DatastoreSchemaField pSuperClassField = pSuperClass.getDeclaredField(pField.getName());
        // A field of the same name already declared in the superclass would collide after the
        // move. The edit therefore stops with FIELD_ALREADY_EXISTS and the editor is never called.
        if (pSuperClassField != null) {
            throw PackageHelper.logException(LOGNAME, "apply", 
                    new SchemaException("FIELD_ALREADY_EXISTS",
                    new Object[]{pSuperClassField.toString(), pSuperClass.toString(),
                    pModel.getDatastoreInfo().toString()}));
        }
        // pull up
        _editor.pullUpFieldToSuperClass(pClass, pSuperClass, pField);

        if (LOGGING) LOGGER.exiting(LOGNAME, "apply");
    }

    //==================================================================
    //  Object overrides
    //==================================================================

    public int hashCode() {
        // XOR of the same three hashes that equals compares, so equal edits always hash alike.
        return (_className.hashCode() ^ _declaringClassName.hashCode() ^ _fieldName.hashCode());
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof PullUpFieldEdit) {
            PullUpFieldEdit that = (PullUpFieldEdit) o;
            if (this._className.equals(that._className) &&
                    this._declaringClassName.equals(that._declaringClassName) &&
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
        // Ordering 6 sits between the removal and push-down edits at 2 and the drop-class edit at
        // 8.
        return 6;
    }
}
