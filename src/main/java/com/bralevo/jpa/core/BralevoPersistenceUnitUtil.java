package com.bralevo.jpa.core;

import com.bralevo.jpa.core.metadata.ClassMetaData;
import com.bralevo.jpa.core.metadata.MetaData;

import javax.persistence.PersistenceUnitUtil;
import javax.persistence.spi.LoadState;

public class BralevoPersistenceUnitUtil implements PersistenceUnitUtil
{

  final MetaData metaData;

  BralevoPersistenceUnitUtil(MetaData metaData)
  {
    this.metaData = metaData;
  }

  /**
   * Returns the id as a boxed Long without checking the entity's state. Throws
   * IllegalArgumentException for non-entities and for classes this unit's metadata does not know.
   */
  public Object getIdentifier(Object entity)
  {
    // TODO think about getIdentifier(entity)
    // - it should work just like the provider for transient and detached objects
    // - it should only work for managed objects for instance created by an EM
   
    if (entity instanceof PersistenceCapable)
    {
      ClassMetaData cmd = metaData.getClassFromInstance(entity);
      if (cmd == null)
      {
        throw new IllegalArgumentException("Passed object is not an entity");
      }
      return ((PersistenceCapable) entity)._vjpaGetId();
    }
    else
    {
      throw new IllegalArgumentException("Passed object is not an entity");
    }
  }

  /**
   * Both UNKNOWN and NOT_LOADED map to false.
   */
  public boolean isLoaded(Object entity)
  {
    if (ProviderUtilImpl.theInstance.isLoaded(entity) == LoadState.LOADED)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public boolean isLoaded(Object entity, String attributeName)
  {
    if (ProviderUtilImpl.theInstance.isLoaded(entity, attributeName) == LoadState.LOADED)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

}
