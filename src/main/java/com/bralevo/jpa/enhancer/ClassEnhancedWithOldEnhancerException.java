package com.bralevo.jpa.enhancer;

/**
 * Thrown when a class carries the marker of an older enhancer version.
 */
public class ClassEnhancedWithOldEnhancerException extends EnhancerException {

	/**
	 * Kept fixed so a stored instance still deserializes after this class is recompiled.
	 */
	private static final long serialVersionUID = 6120470419861209735L;

	public ClassEnhancedWithOldEnhancerException(String message) {
		super(message);
	}

}
