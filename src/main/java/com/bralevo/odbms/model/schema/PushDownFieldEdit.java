/*
 * Schema edit that moves a field declared in a superclass down into one of its subclasses,
 * optionally keeping it in the base class. It is built from class, declaring-class and field names
 * plus that flag, either directly or from Properties, and getProperties writes the same four keys
 * back. apply requires the field to be declared in the superclass and not already declared in the
 * class; only then does the editor do the move. Equality and hash ignore the keep flag.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * An edit to push a field down from a superclass to a subclass.
 *
 */
public final class PushDownFieldEdit extends AbstractSchemaEdit {
    private static final String LOGNAME = PushDownFieldEdit.class.getName();


    private final String _declaringClassName;
    private final String _fieldName;
    private final boolean _keepInBaseClass;

    public PushDownFieldEdit(String className, String declaringClassName, String fieldName, boolean keepInBaseClass) {
        _className = className;
        _declaringClassName = declaringClassName;
        _fieldName = fieldName;
        _keepInBaseClass = keepInBaseClass;
    }

    public PushDownFieldEdit(Properties props) {
        _className = props.getProperty("class");
        _declaringClassName = props.getProperty("declaring-class");
        _fieldName = props.getProperty("field");
        // Boolean.valueOf gives false for a missing or non-"true" value, so the flag is optional
        // and only the three names are checked below.
        _keepInBaseClass = Boolean.valueOf(props.getProperty("keep-in-base-class")).booleanValue();
        if (_className == null || _declaringClassName == null || _fieldName == null) {
            throw PackageHelper.logException(LOGNAME, "PushDownFieldEdit",
                    new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES",
                    new Object[]{getType()}));

        }
    }

    public String getType() {
        return "push-down-field";
    }

    public Properties getProperties() {
        Properties props = new Properties();
        props.put("class", _className);
        props.put("declaring-class", _declaringClassName);
        props.put("field", _fieldName);
        props.put("keep-in-base-class", String.valueOf(_keepInBaseClass));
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
        // check class has no field already with that name
        DatastoreSchemaClass pSuperClass = getSuperClass(pModel, pClass, _declaringClassName);
        // The field is looked up among the superclass's declared fields only, so a field the
        // superclass itself inherits ends in INHERITED_FIELD_NOT_FOUND.
        DatastoreSchemaField pSuperClassField = pSuperClass.getDeclaredField(_fieldName);
        if (pSuperClassField != null) {
            // The subclass must not already declare a field of that name, or the push-down would
            // leave two of them. That case stops with FIELD_ALREADY_EXISTS.
            DatastoreSchemaField pField = pClass.getDeclaredField(pSuperClassField.getName());
            if (pField != null) {
                throw PackageHelper.logException(LOGNAME, "apply", 
                            new SchemaException("FIELD_ALREADY_EXISTS",
                            new Object[]{pSuperClassField.getName(), pClass.getName(),
                            pModel.getDatastoreInfo().toString()}));
            }

        } else {
            throw PackageHelper.logException(LOGNAME, "apply", 
                    new SchemaException("INHERITED_FIELD_NOT_FOUND",
                    new Object[]{_fieldName, pSuperClass.getName(),
                    pModel.getDatastoreInfo().toString()}));
        }
        // Only reached when the superclass field was found and there is no clash. The user model
        // and the keep flag are passed on to the editor.
        _editor.pushDownFieldFromSuperClass(pClass, pSuperClass, pSuperClassField, uModel, _keepInBaseClass);

        if (LOGGING) LOGGER.exiting(LOGNAME, "apply");
    }

    //==================================================================
    //  Object overrides
    //==================================================================

    public int hashCode() {
        // Two edits that differ only in keepInBaseClass are equal and hash alike, since neither
        // method reads that flag.
        return (_className.hashCode() ^ _declaringClassName.hashCode() ^ _fieldName.hashCode());
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof PushDownFieldEdit) {
            PushDownFieldEdit that = (PushDownFieldEdit) o;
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
        // Same ordering value as RemoveFieldEdit.
        return 2;
    }
}
