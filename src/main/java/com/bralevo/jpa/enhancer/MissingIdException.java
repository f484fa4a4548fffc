/*
 * Thrown by JpaClassEnhancer.enhance when an entity's metadata has no id attribute, before its
 * bytecode is read.
 */
package com.bralevo.jpa.enhancer;

public class MissingIdException extends EnhancerException {

	private static final long serialVersionUID = 5713320070800438601L;

	public MissingIdException(String className) {
		super("missing ID annotation or mapping for " + className);
	}

}
