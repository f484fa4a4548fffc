/*
 * Declares a datastore schema object that additionally exposes a name through getName.
 */
package com.bralevo.odbms.model;

public interface DatastoreSchemaMethod extends DatastoreSchemaObject {

    String getName();
}
