/*
 * Declares the datastore-side view of a schema class: its place in the class hierarchy, field and
 * method lookups, instance creation through a DatastoreManager, index lookups, and a link to a
 * UserSchemaClass.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreManager;

public interface DatastoreSchemaClass extends SchemaClass, DatastoreSchemaObject {

    DatastoreSchemaClass[] getSuperClasses();

    /**
     * Subclasses come back as long values, whereas superclasses are returned as schema class
     * objects.
     */
    long[] getSubClasses();

    DatastoreSchemaField[] getDeclaredFields();

    DatastoreSchemaField[] getFields();

    DatastoreSchemaField[] getAllFields();

    DatastoreSchemaField getDeclaredField(String name);

    DatastoreSchemaField getField(String name);

    DatastoreSchemaField getField(String declaringClassName,
                                           String fieldName);

    DatastoreSchemaField findField(String name);

    /**
     * AbstractSystemSchemaClass returns -1 here because it has no fields.
     */
    int indexOf(DatastoreSchemaField field);

    DatastoreSchemaField getTimestampField();

    int getDynamicFieldCount();

    DatastoreSchemaMethod[] getMethods();

    DatastoreObject newInstance(DatastoreManager datastore);

    DatastoreObject getInstance(DatastoreManager datastore, long loid,
                                         boolean isNew);

    DatastoreObject newAggregateInstance(DatastoreManager datastore);

    boolean isAssignableFrom(DatastoreSchemaClass another);

    boolean isDirectSubclass(DatastoreSchemaClass cls);

    void setUserSchemaClass(UserSchemaClass obj);

    UserSchemaClass getUserSchemaClass();

    DatastoreSchemaIndex getIndex(String indexName);

    DatastoreSchemaIndex getIndex(
            DatastoreSchemaField field, SchemaIndexType indexType);

    boolean isInternal();
}
