package com.bralevo.core.metadata.annotation;

/**
 * Groups several index definitions.
 */
public @interface VODIndices {

    /**
     * The grouped indices.
     */
    public VODIndex[] indices() default {};
}
