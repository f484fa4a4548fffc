package com.bralevo.odbms.model;

/**
 * Index schema object carrying a datastore LOID, like classes and fields.
 */
public interface DatastoreSchemaIndex extends SchemaIndex {

    /**
     * Returns the LOID of this index.
      *
      * @return the LOID of this index.
     */
    public long getLOID();
}
