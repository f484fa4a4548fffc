package com.bralevo.jpa.enhancer.prototype;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotate a method with this and the method of the given name in the enhanced class is
 * renamed to the annotated method. If the method in the prototype needs to be ignored
 * set the addIfNotFound value to false
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RenameFrom {
	/**
	 * Name of the method in the enhanced class that is taken over under the annotated method's
	 * name.
	 */
	String value();
	boolean addIfNotFound() default true;
}
