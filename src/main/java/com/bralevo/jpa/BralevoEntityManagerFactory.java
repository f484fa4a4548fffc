package com.bralevo.jpa;

import javax.persistence.EntityManagerFactory;

/**
 * Entity manager factory that can list every database it serves.
 */
public interface BralevoEntityManagerFactory extends EntityManagerFactory {
    public Database[] getAllDatabases();
}
