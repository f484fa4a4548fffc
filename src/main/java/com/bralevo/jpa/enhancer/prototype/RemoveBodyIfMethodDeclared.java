package com.bralevo.jpa.enhancer.prototype;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Specifies that the method annotated is a Prototype for a method declared in the current class.
 * In that case any method with the specified prototype returns immediately
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RemoveBodyIfMethodDeclared {
	/**
	 * The name of the method in the enhanced class.
	 */
	String value();
}
