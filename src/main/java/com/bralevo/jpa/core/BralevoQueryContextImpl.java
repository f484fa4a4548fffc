/*
 * Implements the query context by delegating every call to one entity manager supplied at
 * construction. The only logic of its own is deciding whether a query should trigger a flush;
 * everything else forwards the arguments unchanged.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.Database;
import com.bralevo.jpa.core.metadata.MetaData;
import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.query.DatastoreQuery;

import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;

public class BralevoQueryContextImpl implements BralevoQueryContext
{

  private final BralevoEntityManagerImpl em;

  public BralevoQueryContextImpl(BralevoEntityManagerImpl em)
  {
    this.em = em;
  }

  public Configuration config()
  {
    // Configuration is read from the factory that created the entity manager, so every context of
    // that factory sees the same object.
    return em.factory.config;
  }

  public MetaData metaData()
  {
    return em.getMetaData_TestingOnly();
  }
  
  /**
   * A flush happens only in an active transaction and only when the effective mode is AUTO. For
   * example, with mode null and the entity manager set to COMMIT nothing is flushed, while mode
   * AUTO flushes even if the entity manager is set to COMMIT.
   */
  public void flushIfRequired(FlushModeType mode)
  {
    if (em.isActive())
    {
      if (mode == null)
      {
        if (em.getFlushMode() == FlushModeType.AUTO)
        {
          em.flush();
        }
      }
      else if (mode == FlushModeType.AUTO)
      {
        em.flush();
      }
    }
  }

  public PersistenceCapable[] read(long[] loids, boolean ignoreNotFoundObjects, LockModeType lockMode)
  {
    // Group reading is done by GroupReadHelper with this context's entity manager.
    return GroupReadHelper.read(loids, em, ignoreNotFoundObjects, lockMode);
  }

  public Object[] executeQuery(DatastoreQuery query, DataStoreLockMode lock, DataStoreLockMode classLock, int options)
  {
    return em.getDatastoreManager().executeQuery(query, lock, classLock, options);
  }

  public Database[] getDefaultQueryDatabases()
  {
    return em.getDefaultQueryDatabases();
  }

  public DatastoreInfo[] getDatastoreInfoForDatabases(Database[] databases)
  {
    return em.getDatastoreInfoForDatabases(databases);
  }

  public boolean isActive()
  {
    return em.isActive();
  }

}
