/*
 * Describes a schema change that adds a synthetic field to a datastore class, based on an existing
 * field of that class, and serializes to Properties under class, field and synthetic-field. apply
 * resolves the datastore class and its base field, and takes the synthetic field's definition from
 * the user class of the same name. It refuses the change if the datastore class already declares a
 * field with the synthetic name, then asks the shared editor to add the field.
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
 * Add a synthetic field.
 */
public final class AddSyntheticFieldEdit extends AbstractSchemaEdit {

    private static final String LOGNAME =
            AddSyntheticFieldEdit.class.getName();

    /** The name of the field used as the basis for the synthetic field. */
    private final String _fieldName;

    /** The name of the synthetic field to be added. */
    private final String _syntheticFieldName;

    /**
     * Create a new instance with the specified class name, field name
     * and synthetic field name.
     */
    public AddSyntheticFieldEdit(String className, String fieldName,
            String syntheticFieldName) {
        _className = className;
        _fieldName = fieldName;
        _syntheticFieldName = syntheticFieldName;
    }

    /**
     * This one loads the edit from the properties.
     */
    public AddSyntheticFieldEdit(Properties properties) {
        // Only class and field are checked; synthetic-field is read but may be absent.
        _className = properties.getProperty("class");
        _fieldName = properties.getProperty("field");
        _syntheticFieldName =
                properties.getProperty("synthetic-field");

        if (_className == null || _fieldName == null) {
            throw PackageHelper.logException(LOGNAME,
                    "AddSyntheticFieldEdit",
                    new SchemaException(
                            "INVALID_SCHEMA_EDIT_PROPERTIES",
                            new Object[]{getType()}));
        }
    }

    public String getType() {
        return "add-synthetic-field";
    }

    public Properties getProperties() {
        final Properties properties = new Properties();
        properties.put("class", _className);
        properties.put("field", _fieldName);
        properties.put("synthetic-field", _syntheticFieldName);
        return properties;
    }

    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        final DatastoreSchemaClass pClass =
                getSchemaClass(pModel, _className);
        // The base field is resolved in the datastore model while the synthetic field's definition
        // comes from the user model, so both models must hold a class named _className.
        final DatastoreSchemaField pField =
                getSchemaField(pModel, pClass, _fieldName);
        final UserSchemaClass uClass = getSchemaClass(uModel, _className);
        final UserSchemaField uSyntheticField =
                getSchemaField(uClass, _syntheticFieldName);

        // Only fields declared directly on pClass are checked, by plain synthetic name, so an
        // inherited field with that name does not block the edit.
        final DatastoreSchemaField pSyntheticField =
                pClass.getDeclaredField(_syntheticFieldName);
        if (pSyntheticField != null) {
            // field already exists
            throw PackageHelper.logException(LOGNAME, "apply",
                    new SchemaException("FIELD_ALREADY_EXISTS",
                            new Object[] {
                            pSyntheticField, pClass, pModel.getDatastoreInfo()
                            }));
        }

        // pField is the datastore base field, and uSyntheticField supplies the definition of the
        // new field.
        _editor.addSyntheticFieldToClass(pClass, pField, uSyntheticField);
    }

    @Override
    public int hashCode() {
        // Sum of the three name hashes, with int overflow wrapping around, consistent with equals
        // over the same three names.
        return _className.hashCode() + _fieldName.hashCode() +
                _syntheticFieldName.hashCode();
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that instanceof AddSyntheticFieldEdit) {
            final AddSyntheticFieldEdit another =
                    (AddSyntheticFieldEdit) that;
            return _className.equals(another._className) &&
                    _fieldName.equals(another._fieldName) &&
                    _syntheticFieldName.equals(another._syntheticFieldName);
        }
        else {
            return false;
        }
    }

    @Override
    protected int getOrdering() {
        // Rank 7, after AddInheritedFieldEdit's 6 and before CreateIndexEdit's 12.
        return 7;
    }
}
