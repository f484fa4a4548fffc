/*
 * Schema edit that drops one class, identified only by name, from the datastore schema. It can be
 * built from a name or from a Properties set holding the key "class". getProperties writes that
 * same key back, so the edit round-trips. Equality and hash both rest on the class name alone.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * An edit operation to drop a class.
 */
public final class DropClassEdit extends AbstractSchemaEdit {
    private static final String LOGNAME = DropClassEdit.class.getName();

    //  the class to delete
    public DropClassEdit(String className) {
        _className = className;
    }

    //==================================================================
    //  AbstractSchemaEdit implementation
    //==================================================================

    public DropClassEdit(Properties props) {
        // The "class" key is required; without it construction fails with
        // INVALID_SCHEMA_EDIT_PROPERTIES, naming this edit's type.
        _className = props.getProperty("class");
        if (_className == null) {
            throw PackageHelper.logException(LOGNAME, "DropClassEdit",
                    new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES",
                    new Object[]{getType()}));
        }
    }

    public String getType() {
        return "drop-class";
    }

    public Properties getProperties() {
        Properties props = new Properties();
        props.put("class", _className);
        return props;
    }

    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        if (LOGGING) LOGGER.entering(LOGNAME, "apply", _className);
        // The class is looked up through the editor against the datastore info. If none is found,
        // the edit does nothing rather than failing.
        DatastoreSchemaClass pClass =
                _editor.findClass(_className, pModel.getDatastoreInfo());
        if (pClass != null)
            _editor.deleteClass(pClass, pModel);
        if (LOGGING) LOGGER.exiting(LOGNAME, "apply");
    }

    //==================================================================
    //  Object overrides
    //==================================================================

    public int hashCode() {
        return _className.hashCode();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof DropClassEdit) {
            DropClassEdit that = (DropClassEdit) o;
            return this._className.equals(that._className);
        } else
            return false;
    }

    //==================================================================
    //  Ordering
    //==================================================================

    protected int getOrdering() {
        // Fixed ordering value for this edit type; the other edits here return 0, 2 or 6.
        return 8;
    }
}
