package com.bralevo.jpa;

import javax.persistence.EntityManagerFactory;

/**
 * Entity manager factory that can list every database it serves.
 */
public interface BralevoEntityManagerFactory extends EntityManagerFactory {
    public Database[] getAllDatabases();

    /**
     * Sets a parameter of the primary database; effectiveImmediately makes it take effect at once.
     */
    public void setDbParameter(String paramName, Object paramValue, boolean effectiveImmediately);
}
