package com.bralevo.odbms.model;

/**
 * A common interface for {@link DatastoreSchemaClass}, {@link DatastoreSchemaField} and {@link DatastoreSchemaIndex}.
 */
public interface DatastoreSchemaObject {

    /**
     * Return the unique logical object identifier (LOID) that is used as a primary key for the SchemaElement.
     *
     * @return a <code>long</code> value that represents the LOID of the <code>DatastoreSchemaObject</code>.
     */
    public long getLOID();

    /**
     * Returns a numeric constant that identifies the type code of this <code>SchemaObject</code> subclass
     *
     * @return One of the define values from <code>DatastoreSchemaClass</code>
     */
    public int getQueryTypeCode();

    /**
     * Returns <code>true</code> on if this is a <code>DatastoreSchemaObject</code> instance that hasn't yet been persisted.
     *
     * @return {@code <code>STATE == NEW</code>}
     */
    public boolean isNew();

    /**
     * Returns <code>true</code> on if this is a <code>DatastoreSchemaObject</code> that can't be regarded as equal to a
     * <code>DatastoreSchemaObject</code> instance that has been fetched from the datastore.
     *
     * @return {@code <code>STATE == EVOLVED</code>}
     */
    public boolean isEvolved();

    /**
     * Returns <code>true</code> on if this is a <code>DatastoreSchemaObject</code> instance that has been marked as deleted.
     *
     * @return {@code <code>STATE == DELETED</code>}
     */
    public boolean isDeleted();
}
