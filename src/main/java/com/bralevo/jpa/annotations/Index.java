/*
 * Runtime-visible annotation for classes that gives an index a name and lists the attribute names
 * it is built on.
 */
package com.bralevo.jpa.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Index {

    String name();                          //Index name

    String[] attributes();

}
