package com.bralevo.jpa.enhancer;

/**
 * Thrown while reading an entity's class file.
 */
public class DefaultConstructorNotFoundException extends EnhancerException {

	/**
	 * Kept fixed so a stored instance still deserializes after recompiling.
	 */
	private static final long serialVersionUID = 12085262L;

	public DefaultConstructorNotFoundException(String className) {
		super("no default (no-argument) constructor in entity class " + className);
	}

}
