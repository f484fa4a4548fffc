package com.bralevo.jpa.enhancer;

/**
 * Thrown while reading an entity's class file.
 */
public class DuplicateIdException extends EnhancerException {

	/**
	 * Kept fixed so a stored instance still deserializes after recompiling.
	 */
	private static final long serialVersionUID = 207790992L;

	public DuplicateIdException(String className) {
		super("more than one @Id attribute in class " + className);
	}

}
