/*
 * Adds or drops an index on one field of a datastore schema class, as one schema edit. The edit is
 * built either from explicit arguments or from a Properties set with the keys "class", "field",
 * "field-index" and "drop-index". getProperties writes those same keys back, so the edit can be
 * stored and rebuilt. apply resolves the class and the field in the datastore model and then hands
 * the change to the inherited editor.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

public final class UpdateFieldIndexEdit extends AbstractSchemaEdit {

    private static final String LOGNAME = UpdateFieldIndexEdit.class.getName();

    private final String _fieldName;

    private final int _index;

    private final boolean _drop;

    public UpdateFieldIndexEdit(String className, String fieldName,
                                int index, boolean drop) {
        assert (className != null);
        assert (fieldName != null);
        _className = className;
        _fieldName = fieldName;
        _index = index;
        _drop = drop;
    }

    /**
     * Rebuilds an edit from the keys written by getProperties.
     */
    public UpdateFieldIndexEdit(Properties properties) {
        assert (properties != null);
        _className = properties.getProperty("class");
        _fieldName = properties.getProperty("field");
        // A missing or non-numeric "field-index" makes parseInt throw NumberFormatException before
        // the null check below is reached.
        _index = Integer.parseInt(properties.getProperty("field-index"));
        // Only the presence of the key matters, so any value, even an empty one, means drop.
        _drop = (properties.getProperty("drop-index") != null);
        if (_className == null || _fieldName == null) {
            throw PackageHelper.logException(LOGNAME, "UpdateFieldIndexEdit",
                    new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES", new Object[]{getType()}));
        }
    }

    public String getType() {
        return "update-field-index";
    }

    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put("class", _className);
        properties.put("field", _fieldName);
        properties.put("field-index", Integer.toString(_index));
        // The key is omitted for an add, which is what the properties constructor reads as false.
        if (_drop) properties.put("drop-index", "true");
        return properties;
    }

    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
        DatastoreSchemaField pField = getSchemaField(pModel, pClass, _fieldName);
        // Inherited fields are refused before the editor is called, so the datastore model is left
        // unchanged.
        if (pField.isInherited()) {
            throw PackageHelper.logException(LOGNAME, "apply",
                    new SchemaException("EVOLVING_INHERITED_FIELD", new Object[] { pField.toString(),
                            pClass.toString(), pModel.getDatastoreInfo().toString() }));
        }
        _editor.updateFieldIndex(pClass, pField, _index, _drop);
    }

    public int hashCode() {
        // Uses the same class and field names that equals compares, so equal edits always share a
        // hash.
        return (_className.hashCode() ^ _fieldName.hashCode());
    }

    public boolean equals(Object that) {
        if (this == that) return true;
        if (that instanceof UpdateFieldIndexEdit) {
            UpdateFieldIndexEdit another = (UpdateFieldIndexEdit) that;
            return _className.equals(another._className) &&
                    _fieldName.equals(another._fieldName) &&
                    _index == another._index;
        } else {
            return false;
        }
    }

    protected int getOrdering() {
        // A drop reports 12 and an add reports 13, which gives the two kinds of edit distinct
        // ordering values.
        return _drop ? 12 : 13;
    }

}
