package com.bralevo.jpa.core.tracked;

import java.util.Iterator;

import javax.persistence.LockModeType;

/**
 * Implemented by all tracked/mended collections. This allows direct access to common methods without the need for casting
 * to the specific type of collection.
 */
public interface TrackedCollection {

  /**
   * State of the TrackedMended collection
   */
  public enum ResolvedState {
    /**
     * NOT_RESOLVED holds only loids, and RESOLVING is transient while elements are added
     * internally. DISCONNECTED_NOT_RESOLVED rejects every access, while DISCONNECTED_READ_ONLY
     * rejects only writes.
     */
    NOT_RESOLVED,
    RESOLVING,
    RESOLVED,
    DISCONNECTED_NOT_RESOLVED, DISCONNECTED_READ_ONLY
}

  /**
   * Must be called before any "read" access to collection elements.
   */
  public void preRead(LockModeType lockMode);

  /**
   * Must be called before any "write" access to collection elements.
   */
  public void preWrite();

  /**
   * Whether the fulls collection was resolved from the back end
   */
  public boolean isResolved();

  /**
   * Return all loids that still represent not-resolved elements of the collections
   */
  public long[] getUnresolvedLoids();

  /**
   * Disconnect this collection from the back end and optionally resolve all unresolved data.
   */
  public void disconnect(boolean resolveUnresolved, boolean makeReadOnly);
  
  /**
   * Return an iterator over the collection.
   */
  public Iterator iterator();

}
