package com.bralevo.core.metadata.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Groups several index definitions.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface VODIndices {

    /**
     * The grouped indices.
     */
    public VODIndex[] indices() default {};
}
