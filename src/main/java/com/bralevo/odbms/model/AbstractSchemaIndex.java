/*
 * Wraps a datastore index as a name, an indexed schema class, an index type and an ordered list of
 * SchemaField objects. Subclasses fill the list through the protected addFields and setFields
 * methods, and the getters expose it or build name arrays from it in list order. toString, equals
 * and hashCode all read the same four parts. Each calls a method on the indexed class, so that
 * class must be set before any of them runs.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.common.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A general wrapper for a datastore index.
 */
public abstract class AbstractSchemaIndex implements SchemaIndex {

    /**
     * Package-wide logging switch, read once from PackageHelper when the class loads.
     */
    static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    /**
     * Class name passed to PackageHelper.logException as the source of logged exceptions.
     */
    private static final String LOGNAME = AbstractSchemaIndex.class.getName();

    /**
     * The name of the index.
     */
    protected String indexName;

    /**
     * The <code>SchemaClass</code> that the index depends on.
     */
    protected SchemaClass indexedClass;

    /**
     * The list of fields that the index depends on.
     */
    private List indexedFields = new ArrayList();

    /**
     * The index type.
     */
    protected SchemaIndexType indexType;

    public String getIndexName() {
        return indexName;
    }

    public SchemaIndexType getIndexType() {
        return indexType;
    }

    public SchemaClass getIndexedSchemaClass() {
        return indexedClass;
    }

    /**
     * Returns the backing list itself, so changes a caller makes show up in the name arrays,
     * toString, equals and hashCode.
     */
    public List getIndexedSchemaFields() {
        return indexedFields;
    }

    public String[] getQualifiedFieldNames() {
        // One slot per field in list order, empty when no fields were added; each element is cast
        // to SchemaField, so any other object placed in the list through addFields(Collection)
        // makes this throw ClassCastException.
        String[] fieldNames = new String[indexedFields.size()];
        Iterator iter = indexedFields.iterator();
        int i = 0;
        while (iter.hasNext()) {
            fieldNames[i] = ((SchemaField) iter.next()).getQualifiedName();
            i++;
        }
        return fieldNames;
    }

    public String[] getFieldNames() {
        String[] fieldNames = new String[indexedFields.size()];
        Iterator iter = indexedFields.iterator();
        int i = 0;
        while (iter.hasNext()) {
            fieldNames[i] = ((SchemaField) iter.next()).getName();
            i++;
        }
        return fieldNames;
    }

    /**
     * Get read-only String representation of this SchemaIndex.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append('{');

        // Append name
        buffer.append("name=");
        buffer.append(getIndexName() != null ? getIndexName() : "null");

        // Append schema class
        buffer.append("; class=").append(
                getIndexedSchemaClass().getName());

        // Append indexed fields
        buffer.append("; fields=[");
        Iterator fieldIterator = indexedFields.iterator();
        int i = 0;
        while (fieldIterator.hasNext()) {
            // The separator goes before every field but the first, so two fields a and b give the
            // text fields=[a, b].
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(((SchemaField) fieldIterator.next())
                    .getQualifiedName());
            i++;
        }
        buffer.append(']');

        // Append index type
        buffer.append("; type=").append(getIndexType());

        buffer.append('}');
        return buffer.toString();
    }

    protected void addFields(SchemaField[] fields) {
        // Arrays.asList wraps the array without copying it, and addAll then copies its elements
        // into the list.
        addFields(Arrays.asList(fields));
    }

    protected void addFields(Collection fields) {
        // Appends after existing entries and keeps duplicates, so adding the same field twice
        // lists it twice.
        indexedFields.addAll(fields);
    }

    protected void setFields(Collection fields) {
        // Clearing first makes this a replace rather than an append.
        indexedFields.clear();
        addFields(fields);
    }

    protected void setFields(SchemaField[] fields) {
        // An empty array is rejected with a ModelException keyed FATAL_SCHEMA_INVALID that carries
        // this index's toString text; PackageHelper.logException receives it and its return value
        // is thrown. The Collection overload has no such check.
        if (fields.length == 0) {
            throw PackageHelper.logException(LOGNAME, "setFields", new ModelException(
                    "FATAL_SCHEMA_INVALID", new Object[]{toString()}));
        }
        setFields(Arrays.asList(fields));
    }

    // -------------------- Other object methods --------------------

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Objects of any AbstractSchemaIndex subclass can compare equal, since only the four parts
        // are checked, and each later check runs only while the earlier ones matched.
        if (obj instanceof AbstractSchemaIndex) {
            AbstractSchemaIndex another = (AbstractSchemaIndex) obj;
            boolean equal = true;

            // Check index names
            if (indexName == null) {
                if (another.indexName != null) {
                    equal = false;
                }
            } else {
                if (!indexName.equals(another.indexName)) {
                    equal = false;
                }
            }

            // Check index class
            if (equal) {
                if (!indexedClass.equals(another.indexedClass)) {
                    equal = false;
                }
            }

            // Check index types
            if (equal) {
                if (indexType == null) {
                    if (another.indexType != null) {
                        equal = false;
                    }
                } else {
                    if (!indexType.equals(another.indexType)) {
                        equal = false;
                    }
                }
            }

            // Check fields
            if (equal) {
                // Fields must match pairwise in list order, and the size check first keeps the
                // other iterator from running out; for example [a, b] and [b, a] are not equal.
                if (getIndexedSchemaFields().size()
                        == another.getIndexedSchemaFields().size()) {
                    Iterator thisFieldsIterator
                            = getIndexedSchemaFields().iterator();
                    Iterator anotherFieldsIterator
                            = another.getIndexedSchemaFields().iterator();
                    while (thisFieldsIterator.hasNext()) {
                        if (!thisFieldsIterator.next().equals(
                                anotherFieldsIterator.next())) {
                            equal = false;
                            break;
                        }
                    }
                } else {
                    equal = false;
                }
            }

            return equal;
        }

        return false;
    }

    public int hashCode() {
        // Adds up the parts' hash codes, so field order does not change the result; the index type
        // is hashed through its toString text.
        int hashCode = 0;

        // Get hash code for index name
        hashCode += getIndexName() != null ? getIndexName().hashCode() : 0;

        // Hash class
        hashCode += getIndexedSchemaClass().hashCode();

        // Hash indexed fields
        Iterator iter = getIndexedSchemaFields().iterator();
        while (iter.hasNext()) {
            hashCode += iter.next().hashCode();
        }

        // Hash index type
        hashCode += getIndexType().toString().hashCode();

        return hashCode;
    }
}
