/*
 * State manager for an entity held only temporarily. It is registered on the instance and starts
 * INSERTED with no id. Every lifecycle operation it overrides throws, so it can only serve reads.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.core.metadata.ClassMetaData;

import java.util.Arrays;

import javax.persistence.LockModeType;

public class TemporaryStateManagerImpl extends StateManagerImpl
{

  TemporaryStateManagerImpl(BralevoEntityManagerImpl owner, ClassMetaData cmd, PersistenceCapable pc)
  {
    // Passes NULL_LOID as the id, then registers this manager on the instance itself.
    super(owner, cmd, NULL_LOID, null, pc);
    pc._vjpaSetStateManager(this);
    // Every entry in resolved is set to true, so the attributes are taken as already present.
    Arrays.fill(resolved, true);
    state = INSERTED;
  }

  // TODO in future we might want to implement some of the operations like
  // dirty marking

  @Override
  public void add(boolean isRoot, LockModeType lt)
  {
    // Each overridden lifecycle call throws "internal error", so this manager must never be added,
    // flushed, committed, rolled back, detached, persisted, refreshed or removed.
    throw new RuntimeException("internal error");

  }

  @Override
  void afterCommit()
  {
    throw new RuntimeException("internal error");
  }

  @Override
  void afterFlush()
  {
    throw new RuntimeException("internal error");
  }

  @Override
  void afterRollback()
  {
    throw new RuntimeException("internal error");
  }

  @Override
  public void detach()
  {
    throw new RuntimeException("internal error");
  }

  @Override
  public void persist()
  {
    throw new RuntimeException("internal error");
  }

  @Override
  public void refresh(LockModeType lockMode)
  {
    throw new RuntimeException("internal error");

  }

  @Override
  public void remove()
  {
    throw new RuntimeException("internal error");

  }

}
