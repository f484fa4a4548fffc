package com.bralevo.jpa.enhancer.prototype;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An InjectionHandler is an object that can inject code inside the method with which it is annotated. It has to be
 * annotated with an empty method in a Prototype.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface InjectionHandler {

    /**
     * The handler class is instantiated reflectively via its no-argument constructor.
     */
    Class<? extends MethodInjectionHandler> value();
}
