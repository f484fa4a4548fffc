/*
 * Runtime-visible class annotation holding an array of Index annotations, so one class can declare
 * several indexes.
 */
package com.bralevo.jpa.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Indexes {
    Index[] value();
}
