/*
 * Hands out cascade ids from a static counter that skips EMPTY_ID.
 */
package com.bralevo.jpa.core;

public class CascadeOperationIdentifier {

  public static int EMPTY_ID = 0;

  private static int cascadeId = EMPTY_ID;

  /**
   * Being synchronized, concurrent callers each receive a different value.
   */
  synchronized static int next() {
    cascadeId++;
    // The counter reaches 0 only after wrapping past Integer.MAX_VALUE through the negative
    // values; it then skips to 1.
    if (cascadeId == EMPTY_ID) cascadeId++;
    return cascadeId;
  }

}
