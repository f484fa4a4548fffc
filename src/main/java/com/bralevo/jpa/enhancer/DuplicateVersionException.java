package com.bralevo.jpa.enhancer;

/**
 * Thrown while reading an entity's class file.
 */
public class DuplicateVersionException extends EnhancerException {

	/**
	 * Kept fixed so a stored instance still deserializes after recompiling.
	 */
	private static final long serialVersionUID = 89664102L;

	public DuplicateVersionException(String className) {
		super("more than one @Version attribute in class " + className);
	}

}
