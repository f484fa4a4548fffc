/*
 * Builds a user-model index by storing its name, indexed class, index type and indexed fields in
 * the inherited AbstractSchemaIndex state.
 */
package com.bralevo.odbms.model;

public class UserSchemaIndex extends AbstractSchemaIndex {
    protected UserSchemaIndex(String indexName, UserSchemaClass indexedClass,
        UserSchemaField[] indexedFields, SchemaIndexType indexType) {
        this.indexName = indexName;
        this.indexedClass = indexedClass;
        this.indexType = indexType;
        this.setFields(indexedFields);
    }


}
