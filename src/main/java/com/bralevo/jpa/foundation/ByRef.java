package com.bralevo.jpa.foundation;

import java.io.Serializable;

/**
 * Used to return values by a reference or to use a value in a closure.
 * 
 * @param <T>
 *          value type
 */
public class ByRef<T> implements Serializable {
  private static final long serialVersionUID = 1336931040481003440L;

  /**
   * Public and mutable so a callee or closure can write the result back.
   */
  public T value;

  public ByRef(T value) {
    super();
    this.value = value;
  }

  public static <T> ByRef<T> newRef(T value) {
    return new ByRef<T>(value);
  }

  /**
   * Starts out holding null.
   */
  public static <T> ByRef<T> newRef() {
    return new ByRef<T>(null);
  }

}
