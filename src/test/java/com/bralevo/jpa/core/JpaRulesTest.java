/*
 * Checks the rules beneath the JPA jobs. It maps each LockModeType to a datastore lock mode and
 * checks when optimistic locks act at commit. It also checks which attributes each cascade bit
 * selects, and how manager and query flush modes decide whether pending persists are visible to a
 * query.
 */
package com.bralevo.jpa.core;

import static org.junit.Assert.*;

import com.bralevo.jpa.core.entities.Person;
import com.bralevo.jpa.core.metadata.AttributeMetaData;
import com.bralevo.jpa.core.metadata.ClassMetaData;
import com.bralevo.odbms.DataStoreLockMode;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.OptimisticLockException;
import javax.persistence.RollbackException;
import javax.persistence.TransactionRequiredException;
import javax.persistence.TypedQuery;

import org.junit.Test;

/** The rules that the JPA jobs rest on: lock modes, cascades and flush modes. */
public class JpaRulesTest extends JpaTestBase {

    @Test
    public void lockModesMapToDatastoreLocks() {
        for (LockModeType mode : LockModeType.values()) {
            // PESSIMISTIC_READ maps to RLOCK, PESSIMISTIC_WRITE and PESSIMISTIC_FORCE_INCREMENT to
            // WLOCK, and every other mode, the optimistic ones included, to NOLOCK.
            DataStoreLockMode expected = mode == LockModeType.PESSIMISTIC_READ ? DataStoreLockMode.RLOCK
                    : mode == LockModeType.PESSIMISTIC_WRITE || mode == LockModeType.PESSIMISTIC_FORCE_INCREMENT
                    ? DataStoreLockMode.WLOCK : DataStoreLockMode.NOLOCK;
            assertEquals(mode.toString(), expected, BralevoEntityManagerImpl.mapLockMode(mode));
        }
    }

    @Test
    public void lockModesAtCommit() {
        long id = stored("Ann");
        EntityManager em = emf.createEntityManager();
        Person p = em.find(Person.class, id);
        try {
            // lock outside a transaction must throw a TransactionRequiredException.
            em.lock(p, LockModeType.OPTIMISTIC);
            fail();
        } catch (TransactionRequiredException e) {
            // no transaction
        }

        // a forced increment raises the version of an unchanged entity
        em.getTransaction().begin();
        int version = p.getVersion();
        em.lock(p, LockModeType.OPTIMISTIC_FORCE_INCREMENT);
        em.getTransaction().commit();
        assertEquals(version + 1, other(id).getVersion());

        // an optimistic lock verifies an unchanged entity at commit
        em.getTransaction().begin();
        // The OPTIMISTIC lock changes nothing yet. Another manager then commits a change, so em's
        // commit must see the newer version and roll back.
        em.lock(p, LockModeType.OPTIMISTIC);
        EntityManager other = emf.createEntityManager();
        other.getTransaction().begin();
        other.find(Person.class, id).setAge(99);
        other.getTransaction().commit();
        try {
            em.getTransaction().commit();
            fail();
        } catch (RollbackException e) {
            assertTrue(e.getCause() instanceof OptimisticLockException);
        }
    }

    @Test
    public void cascadeBitsSelectTheAttributes() {
        ClassMetaData cmd = ((BralevoEntityManagerFactoryImpl) emf).getMetaData().getClassFromInstance(new Person());
        // Bit 1 selects address and friends, and bit 2 only address. The mask 1|4 finds a cascade
        // attribute; 4|8|16 finds none.
        assertEquals("[address, friends]", names(cmd.getCascadeAttributes(1)));
        assertEquals("[address]", names(cmd.getCascadeAttributes(2)));
        assertTrue(cmd.hasCascadeAttribute(1 | 4));
        assertFalse(cmd.hasCascadeAttribute(4 | 8 | 16));
    }

    private static String names(AttributeMetaData[] amds) {
        List<String> names = new ArrayList<String>();
        for (AttributeMetaData amd : amds) {
            names.add(amd.getName());
        }
        // Sorted so that the comparison does not depend on the order of getCascadeAttributes.
        java.util.Collections.sort(names);
        return names.toString();
    }

    @Test
    public void flushModesDecideWhatAQuerySees() {
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        em.persist(new Person("New", 1));
        TypedQuery<Person> q = em.createQuery("SELECT p FROM Person p WHERE p.name = 'New'", Person.class);
        // With COMMIT on the manager and no mode on the query, the pending persist stays unflushed
        // and the query sees 0. AUTO on the query overrides this and flushes, giving 1.
        em.setFlushMode(FlushModeType.COMMIT);
        assertEquals(0, q.getResultList().size());
        q.setFlushMode(FlushModeType.AUTO);
        assertEquals(1, q.getResultList().size());
        // The second New stays pending. AUTO on the manager but COMMIT on the query keeps it
        // unflushed, so the count stays 1: the query's own mode wins.
        em.persist(new Person("New", 2));
        em.setFlushMode(FlushModeType.AUTO);
        q.setFlushMode(FlushModeType.COMMIT);
        assertEquals(1, q.getResultList().size());
        // Rollback discards both persists, the flushed one as well.
        em.getTransaction().rollback();
    }
}
