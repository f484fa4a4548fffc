/*
 * Narrow view of an entity manager that query code works through. It gives access to
 * configuration, metadata, flushing, group reads, datastore query execution and database
 * selection, so query code never touches the entity manager directly.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.Database;
import com.bralevo.jpa.core.metadata.MetaData;
import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.query.DatastoreQuery;

import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;

public interface BralevoQueryContext
{
  Configuration config();
  
  MetaData metaData();

  /**
   * BralevoQueryContextImpl treats null as "use the entity manager's flush mode".
   */
  void flushIfRequired(FlushModeType atCommit);

  /**
   * BralevoQueryContextImpl passes the boolean on as ignoreNotFoundObjects.
   */
  PersistenceCapable[] read(long[] allOids, boolean b, LockModeType lockMode);

  /**
   * The implementation passes all four arguments unchanged to the entity manager's datastore
   * manager, where the last one is named options.
   */
  Object[] executeQuery(DatastoreQuery dsq, DataStoreLockMode requiredLockMode, DataStoreLockMode upgradeLockMode, int fetchDepth);

  Database[] getDefaultQueryDatabases();

  DatastoreInfo[] getDatastoreInfoForDatabases(Database[] queryDbs);

  /**
   * Mirrors the entity manager's isActive; flushIfRequired does nothing while this is false.
   */
  boolean isActive();

}
