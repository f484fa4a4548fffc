package com.bralevo.jpa.core;

/**
 * Class managing the state of corresponding {@link PersistenceCapable}
 * instances.
 * 
 */
public interface StateManager
{
  
  /**
   * Id value meaning "no loid"; TemporaryStateManagerImpl passes it to its superclass.
   */
  long NULL_LOID = 0L;
  
  /**
   * The masks do not overlap the base states, so the sums below act as bitwise OR. For example,
   * DIRTY_FLUSHED = 64+16 = 80 and REINSERTED_REMOVED = 32+8+128 = 168.
   */
  int FLUSH_MASK=64;
  int REINSERTED_MASK=128;

  int TRANSIENT = 0;
  int DETACHED = 1;
  int HOLLOW = 2;
  int FILLED = 4;
  int INSERTED = 8;
  int DIRTY = 16;
  int REMOVED = 32;
  int REINSERTED = INSERTED+REINSERTED_MASK;

  int DIRTY_FLUSHED = FLUSH_MASK+DIRTY;
  int REMOVED_FLUSHED = FLUSH_MASK+REMOVED;
  int INSERTED_REMOVED = REMOVED+INSERTED;
  int REINSERTED_REMOVED = REMOVED+REINSERTED;

  /**
   * Load our object.
   */
  void load();

  /**
   * Used by the enhanced classes.
   */
  Object load(int absAttributeNo,Object value);

  /**
   * Called before an object is serialized.
   */
  void preSerialize();
  
  StateManager preClone();
  
  boolean isResolved(int absoluteAttrNo);
  
  void markDirty(int absAttributeNo);

  void remove();

  void detach();
  
  void persist();
  
  boolean isInserted();
  
  boolean isRemoved();
  
  boolean isDetached();

  boolean isHollow();

  int getTimestamp();

  void setTimestamp(int timestamp);
  
  int getCascadeId();
  
  void setCascadeId(int cascadeId);
}
