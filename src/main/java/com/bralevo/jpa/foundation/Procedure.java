/*
 * One-argument callback with no result, the void counterpart of Function.
 */
package com.bralevo.jpa.foundation;

public interface Procedure<T> {
  void run(T t);
}
