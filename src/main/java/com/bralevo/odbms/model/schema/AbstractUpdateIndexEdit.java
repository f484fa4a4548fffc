/*
 * Describes one index change on a class: an optional index name, the owning class, an ordered list
 * of indexed field names and an index type, all fixed at construction. getProperties writes these
 * as four string properties, joining field names with commas and writing a missing name as the
 * literal "null". The properties constructor reads the same keys back, splitting the field list
 * through parseFieldNames. Subclasses supply getType and getLogName, and getType takes part in
 * equals, so two subclasses with different type strings never compare equal even for the same
 * index.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.SchemaIndexType;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Base for edits that add or remove indexes.
 */
public abstract class AbstractUpdateIndexEdit extends AbstractSchemaEdit {

    protected final String _indexName;
    protected final String[] _fieldNames;
    protected final SchemaIndexType _type;

    public abstract String getLogName();
    
    protected AbstractUpdateIndexEdit(String indexName, String className, 
            String[] fieldNames, SchemaIndexType type) {
        // These checks run only when the JVM has assertions enabled; otherwise a null class or
        // empty field list passes through unchecked.
        assert className != null;
        assert fieldNames != null;
        assert fieldNames.length > 0;
        this._indexName = indexName;
        this._className = className;
        this._fieldNames = fieldNames;
        this._type = type;
    }

    /**
     * Deserialize from properties.
     */
    protected AbstractUpdateIndexEdit(Properties properties) {
        assert properties != null;
        String prop = properties.getProperty("index");
        // The literal "null" is written by getProperties for a missing index name and read back as
        // null.
        this._indexName = prop.equals("null") ? null : prop;
        this._className = properties.getProperty("class");
        this._fieldNames = parseFieldNames(properties.getProperty("indexed-fields"));
        this._type = SchemaIndexType.toIndexType(properties.getProperty("index-type"));
        // A missing class or field list makes deserialization fail; parseFieldNames never returns
        // an empty array, so the length test cannot fail on its own.
        if (_className == null || _fieldNames.length == 0) {
            throw PackageHelper.logException(getLogName(),
                    "AddIndexEdit", 
                    new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES", 
                    		new Object[]{getType()}));
        }
    }

    /**
     * Serialize to properties.
     */
    public Properties getProperties() {
        Properties properties = new Properties();
        // Joins the names with commas, so ["a","b"] becomes "a,b"; a field name that itself
        // contains a comma would be read back as two names, so names must be comma-free to survive
        // a round trip.
        String fieldNames = _fieldNames.length > 0 ? _fieldNames[0] : "";
        for (int i = 1; i < _fieldNames.length; i++) {
            fieldNames += "," + _fieldNames[i];
        }
        properties.put("index", _indexName != null ? _indexName : "null");
        properties.put("class", _className);
        properties.put("indexed-fields", fieldNames);
        properties.put("index-type", _type.toString());
        return properties;
    }

    protected String getIndexName() {
        return _indexName;
    }

    protected String[] getFieldNames() {
        return _fieldNames;
    }

    protected SchemaIndexType getIndexType() {
        return _type;
    }

    public boolean equals(Object that) {
        if (this == that) {
            return true;
        } else if (that instanceof AbstractUpdateIndexEdit) {
            AbstractUpdateIndexEdit another = (AbstractUpdateIndexEdit) that;
            boolean result = true;
            // Edits whose type strings differ are unequal at once; otherwise index names match
            // when both are null or when they are equal strings.
            if (!this.getType().equals(another.getType())) {
                result = false;
            } else if (this._indexName == null) {
                if (another.getIndexName() != null) {
                    result = false;
                }
            } else if (!this._indexName.equals(another.getIndexName())) {
                result = false;
            }
            if (result) {
                if (!_type.equals(another.getIndexType())) {
                    result = false;
                } else if (_fieldNames.length == another.getFieldNames().length) {
                    for (int i = 0; i < _fieldNames.length; i++) {
                        if (!_fieldNames[i].equals(another.getFieldNames()[i])) {
                            result = false;
                            break;
                        }
                    }
                } else {
                    result = false;
                }
            }
            if (result && !_className.equals(another._className)) {
                result = false;
            }
            return result;
        }
        return false;
    }

    /**
     * Always returns at least one element: "a,bc" first finds the comma at index 1 and takes "a",
     * then starts after it at 2, finds no more commas and takes "bc"; an empty string yields [""].
     * The search begins at pos + 1, so a comma at index 0 is never treated as a separator and ",a"
     * comes back whole.
     */
    private String[] parseFieldNames(String valueString) {
        // Split the comma separated field names
        ArrayList list = new ArrayList();
        int pos = 0;
        while (pos != -1) {
            // Offset for the starting position
            int start = pos;
            if (start > 0)
                start++;

            // Look for the next comma
            pos = valueString.indexOf(",", pos + 1);

            // If we found it place it in the resulting array
            if (pos != -1) {
                list.add(valueString.substring(start, pos));
            } else {
                list.add(valueString.substring(start));
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    public int hashCode() {
        // The conditional operator binds loosest, so a named index hashes by its name alone and an
        // unnamed one by field count plus type hash; both stay consistent with equals, which
        // requires matching name, field count and type.
        return _indexName != null ? _indexName.hashCode() : 
                        0 + _fieldNames.length + _type.hashCode();
    }
}
