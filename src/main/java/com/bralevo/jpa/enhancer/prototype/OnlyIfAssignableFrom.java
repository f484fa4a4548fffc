package com.bralevo.jpa.enhancer.prototype;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Applies the implementation of the annotated method below only if the current class
 * being enhanced extends the passed in class.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface OnlyIfAssignableFrom {
	/**
	 * The class the enhanced class must extend for the method to apply.
	 */
	Class<?> value();
}
