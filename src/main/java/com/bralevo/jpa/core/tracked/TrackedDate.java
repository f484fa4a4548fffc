package com.bralevo.jpa.core.tracked;

/**
 * Interface implemented by all tracked date classes.
 */
public interface TrackedDate {

  /**
   * Remove StateManager reference to keep date pure java.util.Date type
   */
  public void disconnect();
}
