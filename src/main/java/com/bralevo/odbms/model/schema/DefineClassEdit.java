/*
 * Describes a schema change that only names a new class; it serializes to and from Properties
 * under the single key class, and its apply changes neither model.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * Create a new class.
 */
public final class DefineClassEdit extends AbstractSchemaEdit {

    private static final String LOGNAME = DefineClassEdit.class.getName();

    /**
     * Create a new instance with the specified class name.
     */
    public DefineClassEdit(String className) {
        _className = className;
    }

    /**
     * This one loads the edit from the properties.
     */
    public DefineClassEdit(Properties properties) {
        // The class key is required; without it, the properties are rejected with
        // INVALID_SCHEMA_EDIT_PROPERTIES naming define-class.
        _className = properties.getProperty("class");

        if (_className == null) {
            throw PackageHelper.logException(LOGNAME,
                    "DefineClassEdit",
                    new SchemaException(
                            "INVALID_SCHEMA_EDIT_PROPERTIES",
                            new Object[]{getType()}));
        }
    }

    public String getType() {
        return "define-class";
    }

    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put("class", _className);
        return properties;
    }

    /**
     * No lookup or editor call is made, so applying this edit neither fails nor changes either
     * model.
     */
    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        // Do nothing.
    }

    @Override
    public int hashCode() {
        // Equality and the hash both rest on the class name alone, so two edits for the same class
        // are equal.
        return _className.hashCode();
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that instanceof DefineClassEdit) {
            final DefineClassEdit another = (DefineClassEdit) that;
            return _className.equals(another._className);
        }
        else {
            return false;
        }
    }

    @Override
    protected int getOrdering() {
        // Rank 4, the lowest of the ranks in these edits, which run from 4 to 12.
        return 4;
    }
}
