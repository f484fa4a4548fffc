package com.bralevo.jpa.foundation;

/**
 * An immutable pair of two values.
 *
 * @param <X> type of the first value
 * @param <Y> type of the second value
 */
public class Pair<X, Y> {

  public final X x;
  public final Y y;

  /**
   * Either value may be null. The references are stored, not copied.
   */
  public Pair(X x, Y y) {
    this.x = x;
    this.y = y;
  }

  public static <X, Y> Pair<X, Y> of(X x, Y y) {
    return new Pair<X, Y>(x, y);
  }

}
