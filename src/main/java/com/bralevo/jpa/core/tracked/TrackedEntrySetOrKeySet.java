package com.bralevo.jpa.core.tracked;

import java.util.Set;

/**
 * Tracked version of the Set that the entrySet() or keySet() method of TrackedHashMap returns.
 * The returned Set is "dependent" on the TrackedHashMap which returned it, so any modifications to it have
 * to be tracked by the originating map (that is the actual collection that modifies the keys or values).
 *
 */
public class TrackedEntrySetOrKeySet extends TrackedValuesCollection implements Set {

  /**
   * The constructor is package-private. owner is the map that handed out this set, and changes
   * made through the set are tracked there.
   */
  TrackedEntrySetOrKeySet(TrackedCollection owner, Set set) {
    super(owner, set);
  }

}
