package com.bralevo.jpa.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is added to enhanced entity classes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VJpaEnhancerInfo
{
  /**
   * Runtime retention lets this value be read by reflection from the enhanced class.
   */
  int version();
}
