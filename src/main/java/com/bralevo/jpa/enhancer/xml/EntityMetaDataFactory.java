/*
 * Creates the metadata object for an entity, given its class name.
 */
package com.bralevo.jpa.enhancer.xml;

public interface EntityMetaDataFactory<T> {

	T createEntity(String entityName);
}
