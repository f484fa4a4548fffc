package com.bralevo.odbms.model;

import java.util.List;

/**
 * Simple interface for describing an index of one or more schema fields.  The
 * index name must be unique within the schema metamodel.  A schema field can
 * be included in several schema class indexes.
 */
public interface SchemaIndex
{

    /**
     * Returns the unique name of this index.
     * @return A possibly null arbitrary String.
     */
    public String getIndexName();

    /**
     * Return the type of this index.
     *
     * @return the index type of this index.
     */
    public SchemaIndexType getIndexType();

    /**
     * Returns the schema class that corresponds to this schema class index.
     * @return A non null schema class reference.
     */
    public SchemaClass getIndexedSchemaClass();

    /**
     * Returns the collection of schema fields that comprise this index.
     * @return A non null list of schema fields.
     */
    public List getIndexedSchemaFields();

    /**
     * Return an array of String[] of field names qualified by there declaring class names
     * that forms the compound index.
     *
     * @return null if no field names are combined to form the compound index.
     */
    public String[] getQualifiedFieldNames();
}
