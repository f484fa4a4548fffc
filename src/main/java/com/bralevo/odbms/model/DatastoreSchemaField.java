/*
 * Declares the datastore-side view of a schema field: its declaring class, position and index
 * state, storage and memory offsets that can be set after creation, aggregate member lookup, and
 * flags for UTF-8 and null synthetic fields.
 */
package com.bralevo.odbms.model;

import java.util.Collection;

public interface DatastoreSchemaField extends SchemaField, DatastoreSchemaObject {

    boolean isIndexed();

    int getIndex();

    DatastoreSchemaClass getDeclaringSchemaClass();

    DatastoreSchemaField getAggregateField(int index);

    DatastoreSchemaField getDatastoreBaseField();

    int getStorageOffset();

    void setStorageOffset(int storageOffset);

    int getMemoryOffset();

    void setMemoryOffset(int memoryOffset);

    boolean isUTF8();

    Collection findIndexesOnField();

    boolean hasNullSyntheticField();

    boolean hasNullElementsSyntheticField();
}
