/*
 * Runtime marker that keeps a prototype method from being copied.
 */
package com.bralevo.jpa.enhancer.prototype;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DontCopy {
}
