package com.bralevo.jpa.foundation;

/**
 * Function with a single parameter
 * 
 * @param <P>
 *          parameter type
 * @param <R>
 *          returned value type
 */
public interface Function<P, R> {
  /**
   * Single-argument function; nulls are up to the implementation.
   */
  R apply(P t);
}
