package com.bralevo.jpa.enhancer.xml;

/**
 * {@link EntityMetaDataFactory} that returns <code>null</code>.
 */
public class NullEntityMetaDataFactory<T> implements EntityMetaDataFactory<T> {

	/**
	 * returns <code>null</code>
	 */
	@Override
	public T createEntity(String entityName) {
		// Callers treat null as "no metadata", so entities created through this factory are
		// registered under their name with a null value.
		return null;
	}
}
