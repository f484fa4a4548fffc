/*
 * Entry point the JPA bootstrap uses to get entity manager factories from this provider. Only the
 * named-unit path works. Container-managed creation throws, and load-state queries go to one
 * shared helper instance.
 */
package com.bralevo.jpa.core;

import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.ProviderUtil;

public class BralevoPersistence implements PersistenceProvider
{
  public BralevoPersistence()
  {
  }

  @SuppressWarnings("unchecked")
  public EntityManagerFactory createContainerEntityManagerFactory(PersistenceUnitInfo persistenceUnitName, Map properties)
  {
    // The container bootstrap path is not supported, so a container must not pick this provider
    // for a PersistenceUnitInfo.
    throw new NotImplementedException();
  }

  @SuppressWarnings("unchecked")
  public EntityManagerFactory createEntityManagerFactory(String persistenceUnitName, Map propsOverride)
  {
    // The factory is built with the calling thread's context class loader, so the result depends
    // on which thread calls this.
    return new BralevoEntityManagerFactoryImpl(persistenceUnitName, Thread.currentThread().getContextClassLoader(), propsOverride);
  }

  public ProviderUtil getProviderUtil()
  {
    return ProviderUtilImpl.theInstance;
  }
}
