package com.bralevo.core.metadata.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an index on a class, field or property. Several of them can be grouped in
 * {@link VODIndices}.
 */
@Target(value = {ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface VODIndex {

    /**
     * The name of the index.
     */
    public String name() default "";

    /**
     * Whether to create index
     * @.settingDefault true
     */
    public boolean create() default true;

    /**
     * The type of index
     * @.settingDefault IndexType.Unspecified
     */
    public IndexType type() default IndexType.Unspecified;

    /**
     * Input array of members that construct index.
     * @.settingDefault {}
     */
    public String[] members() default {};

}
