package com.bralevo.jpa.enhancer;

/**
 * Thrown when one field or property carries two mapping annotations, for example @OneToOne and
 * @ManyToOne.
 */
public class DuplicateMappingException extends EnhancerException {

	/**
	 * Kept fixed so an instance stored with the enhanced class still deserializes after
	 * recompiling.
	 */
	private static final long serialVersionUID = 2245136913378816245L;

	public DuplicateMappingException(String className, String attributeName) {
		super("more than one mapping annotation on attribute '" + attributeName + "' of class " + className);
	}

}
