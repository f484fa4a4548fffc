/*
 * Holds a query string and lock mode together with a cached query state that can be set later.
 */
package com.bralevo.jpa.core;

import java.io.Serializable;

import javax.persistence.LockModeType;

/**
 * A helper class - just to collect different parameters describing a query.
 *  
 */
public class QueryDefinition implements Serializable
{
  private static final long serialVersionUID = 1L;

  public final String queryString;
  public final LockModeType lockMode;
  /**
   * This field is left null until set and, unlike the other two fields, can be replaced at any
   * time through the setter.
   */
  private CachedQueryState cachedQueryState;

  public QueryDefinition(String queryString, LockModeType lockMode)
  {
    this.queryString = queryString;
    this.lockMode = lockMode;
  }
  
  public CachedQueryState getCachedQueryState()
  {
    return cachedQueryState;
  }

  public void setCachedQueryState(CachedQueryState cachedQueryState)
  {
    this.cachedQueryState = cachedQueryState;
  }

}
