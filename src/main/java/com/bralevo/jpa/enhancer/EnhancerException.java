package com.bralevo.jpa.enhancer;

/**
 * Base of the errors the enhancer raises for a class it cannot enhance. It is unchecked, and
 * serializable so that JpaClassTransformer can store it in the class for the factory to report.
 */
public class EnhancerException extends RuntimeException {

	private static final long serialVersionUID = -3416227735164093371L;

	public EnhancerException(String message) {
		super(message);
	}

	/**
	 * The message then becomes the cause's toString, or null when the cause is null.
	 */
	public EnhancerException(Throwable cause) {
		super(cause);
	}

}
