package com.bralevo.jpa.core;

import com.bralevo.jpa.core.metadata.AttributeMetaData;
import com.bralevo.jpa.core.tracked.TrackedCollection;

import javax.persistence.spi.LoadState;
import javax.persistence.spi.ProviderUtil;

/**
 * Singleton: the constructor is private and theInstance is the only instance.
 */
public class ProviderUtilImpl implements ProviderUtil
{

  public static final ProviderUtilImpl theInstance = new ProviderUtilImpl();

  private ProviderUtilImpl()
  {
  }

  public LoadState isLoaded(Object entity)
  {
    // TODO what's the meaning of this?
    // maybe its just state based -> if the object is transient, do not delegate to isLoaded(entity,attribute)
    if (entity instanceof PersistenceCapable)
    {
      // The cast assumes the state manager is a StateManagerImpl; any other implementation throws
      // ClassCastException.
      StateManagerImpl sm = (StateManagerImpl) ((PersistenceCapable) entity)._vjpaGetStateManager();
      if (sm == null)
      {
        // TODO what's the meaning of this?
        // this code means that no entityManager has an entity representation related to the passed entity param
        return LoadState.UNKNOWN;
      }
      // Any state other than HOLLOW counts as loaded.
      return sm.getState() != StateManager.HOLLOW ? LoadState.LOADED : LoadState.NOT_LOADED;
    }
    else
    {
      // TODO is this correct ? 
      return LoadState.UNKNOWN;
    }
  }

  public LoadState isLoadedWithReference(Object entity, String attributeName)
  {
    // TODO: The exact difference between these both methods is not so clear
    return isLoaded(entity, attributeName);
  }

  public LoadState isLoadedWithoutReference(Object entity, String attributeName)
  {
    // TODO The exact difference between these both methods is not so clear
    return isLoaded(entity, attributeName);
  }

  /**
   * UNKNOWN for non-entities, entities without a state manager, or attribute names missing from
   * the metadata. NOT_LOADED for hollow entities. Otherwise, references and tracked collections
   * report whether they are resolved.
   */
  LoadState isLoaded(Object entity, String attributeName)
  {
    if (entity instanceof PersistenceCapable)
    {
      StateManagerImpl sm = (StateManagerImpl) ((PersistenceCapable) entity)._vjpaGetStateManager();
      if (sm == null)
      {
        // this means that the passed entity is not managed by any entityManager
        // TODO is this correct?
        return LoadState.UNKNOWN;
      }
      if (sm.getState() == StateManager.HOLLOW) return LoadState.NOT_LOADED;
      AttributeMetaData amd = sm.cmd.getAttribute(attributeName);
      if (amd == null)
      {
        return LoadState.UNKNOWN;
      }
      switch (amd.getCategory())
      {
      case SINGLE_REFERENCE:
      case ARRAY_REFERENCES:
        return sm.isResolved(amd.getAbsAttributeNo()) ? LoadState.LOADED : LoadState.NOT_LOADED;
      case COLLECTION_REFERENCES:
      case MAP_PRIMITIVE_REFERENCE:
      case MAP_REFERENCE_PRIMITIVE:
      case MAP_REFERENCE_REFERENCE:
        // A value that is not a TrackedCollection, including null, counts as loaded.
        Object o = ((PersistenceCapable) entity)._vjpaGetAttribute(amd.getAbsAttributeNo());
        if (o instanceof TrackedCollection)
        {
          return ((TrackedCollection) o).isResolved() ? LoadState.LOADED : LoadState.NOT_LOADED;
        }
        else
        {
          return LoadState.LOADED;
        }
      // Attributes of any other category count as loaded once the entity is not hollow.
      default:
        return LoadState.LOADED;
      }
    }
    else
    {
      // TODO is this correct ? 
      return LoadState.UNKNOWN;
    }
  }
}
