/*
 * Drives the JPA provider end to end through EntityManagerFactory and EntityManager, using the
 * server, factory and helpers inherited from JpaTestBase. Each test usually stores a Person and
 * acts on it in one entity manager. It then reads the outcome through other(id), which uses a
 * separate, new manager, so the assertions see what was written rather than the first manager's
 * own instances. The tests cover persist and find, merge and refresh, change detection, rollback,
 * cascades, locking, a flush threshold, several databases, load-state utilities, generic access,
 * schema evolution and startup mistakes.
 */
package com.bralevo.jpa.core;

import static org.junit.Assert.*;

import com.bralevo.jpa.core.entities.Address;
import com.bralevo.jpa.core.entities.Person;
import com.bralevo.odbms.StandIn;

import java.util.Date;

import com.bralevo.jpa.BralevoEntityManager;
import com.bralevo.jpa.BralevoEntityManagerFactory;
import com.bralevo.jpa.Database;
import com.bralevo.jpa.core.entities.Note;
import com.bralevo.jpa.generic.DatabaseClass;
import com.bralevo.jpa.generic.DatabaseField;
import com.bralevo.jpa.generic.DatabaseObject;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.LockModeType;
import javax.persistence.LockTimeoutException;
import javax.persistence.OptimisticLockException;
import javax.persistence.PersistenceException;
import javax.persistence.PersistenceUnitUtil;
import javax.persistence.RollbackException;
import javax.persistence.spi.LoadState;
import javax.persistence.spi.ProviderUtil;

import org.junit.Test;

/** The JPA provider's jobs, started as an application starts it, against the stand-in. */
public class JpaJobsTest extends JpaTestBase {

    @Test
    public void persistAndFind() {
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        Person p = new Person("Ann", 41);
        // Sets a date, an enum, an address, a phone list and a note map, so the reload below
        // checks that each kind of attribute round-trips.
        p.setBorn(new Date(1000000L));
        p.setKind(Person.Kind.FAMILY);
        p.setAddress(new Address("Oslo"));
        p.getPhones().add("123");
        p.getNotes().put("k", "v");
        em.persist(p);
        em.getTransaction().commit();
        // The id is kept for the second manager. em is closed first, so find cannot hand back em's
        // instance.
        long id = p.getId();
        em.close();

        EntityManager em2 = emf.createEntityManager();
        Person q = em2.find(Person.class, id);
        assertEquals("Ann", q.getName());
        assertEquals(41, q.getAge());
        assertEquals(new Date(1000000L), q.getBorn());
        assertEquals(Person.Kind.FAMILY, q.getKind());
        assertEquals("Oslo", q.getAddress().getCity());
        assertEquals("[123]", q.getPhones().toString());
        assertEquals("v", q.getNotes().get("k"));
        // Within one manager, getReference for an id already loaded returns the very instance that
        // find returned.
        assertSame(q, em2.getReference(Person.class, id));
        em2.close();

        EntityManager em3 = emf.createEntityManager();
        Person solo = new Person("Solo", 7);
        // Persist with no transaction begun: no transaction may be left active afterwards, and
        // another manager must still find the entity stored.
        em3.persist(solo);
        assertFalse(em3.getTransaction().isActive());
        assertEquals("Solo", other(solo.getId()).getName());
    }

    @Test
    public void mergeRefreshDetachContainsClear() {
        long id = stored("Ann");
        EntityManager em = emf.createEntityManager();
        Person p = em.find(Person.class, id);
        assertTrue(em.contains(p));
        // After detach the entity is unmanaged, so the rename below reaches the database only
        // through merge.
        em.detach(p);
        assertFalse(em.contains(p));
        p.setName("Anna");
        em.getTransaction().begin();
        // merge returns the managed instance, and its name is checked; other(id) confirms that the
        // commit wrote it.
        Person merged = em.merge(p);
        em.getTransaction().commit();
        assertEquals("Anna", merged.getName());
        assertEquals("Anna", other(id).getName());

        em.getTransaction().begin();
        merged.setName("changed");
        // refresh reloads the state from the database, discarding the unsaved name "changed".
        em.refresh(merged);
        assertEquals("Anna", merged.getName());
        em.getTransaction().commit();
        // clear detaches every managed entity, merged included.
        em.clear();
        assertFalse(em.contains(merged));
        em.close();
    }

    @Test
    public void changesAreWrittenAtFlushAndCommit() {
        long id = stored("Ann");
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        Person p = em.find(Person.class, id);
        p.setAge(31);
        p.getPhones().add("2");
        // listIterator(2) inserts after the two entries of [1, 2], giving [1, 2, 3]. Adds made
        // through an iterator must count as changes, and so must the Date mutated in place by
        // setTime.
        p.getPhones().listIterator(2).add("3");
        p.getBorn().setTime(5000L);
        p.getNotes().put("a", "b");
        // flush writes the changes before commit, and the commit must then succeed with them
        // already sent.
        em.flush();
        em.getTransaction().commit();
        Person q = other(id);
        assertEquals(31, q.getAge());
        assertEquals("[1, 2, 3]", q.getPhones().toString());
        assertEquals(5000L, q.getBorn().getTime());
        assertEquals("b", q.getNotes().get("a"));
    }

    @Test
    public void rollbackDiscardsChanges() {
        long id = stored("Ann");
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        em.find(Person.class, id).setName("Zed");
        em.persist(new Person("New", 1));
        // The flush sends the rename and the new entity before rollback. Rollback must undo
        // flushed work too, not only pending changes.
        em.flush();
        em.getTransaction().rollback();
        assertEquals("Ann", other(id).getName());
    }

    @Test
    public void removeAndCascadesOnPersistAndRemove() {
        // stored gives Ann an address and one friend named Bob.
        long id = stored("Ann");
        Person p = other(id);
        assertEquals(1, p.getFriends().stream().count());
        long addressId = p.getAddress().getId();
        long friendId = p.getFriends().get(0).getId();
        assertEquals("Bob", other(friendId).getName());
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        // Removing Ann must cascade to her address, which the null find below checks. It must not
        // cascade to her friend, who has to survive.
        em.remove(em.find(Person.class, id));
        em.getTransaction().commit();
        assertNull(other(id));
        assertNull(emf.createEntityManager().find(Address.class, addressId));
        assertNotNull(other(friendId));
    }

    @Test
    public void removeByReference() {
        long id = stored("Ann");
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        // A reference can start unloaded, as the load-state test shows; removing it must still
        // delete the stored object.
        em.remove(em.getReference(Person.class, id));
        em.getTransaction().commit();
        assertNull(other(id));
    }

    @Test
    public void lockModesAndStaleVersion() {
        long id = stored("Ann");
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        Person p = em.find(Person.class, id);
        // Every LockModeType is applied once to a managed entity inside a transaction. None may
        // throw, and the commit must still succeed.
        for (LockModeType mode : LockModeType.values()) {
            em.lock(p, mode);
        }
        em.getTransaction().commit();

        ((BralevoEntityManagerFactory) emf).setDbParameter("lock_wait_timeout", "1", true);
        // With lock_wait_timeout just set to 1, the waiter's blocked lock below gives up with an
        // exception instead of waiting on the holder.
        EntityManager holder = emf.createEntityManager();
        EntityManager waiter = emf.createEntityManager();
        holder.getTransaction().begin();
        waiter.getTransaction().begin();
        // holder takes a write lock first. waiter's write lock on the same object must then fail
        // with a LockTimeoutException saying the lock could not be acquired.
        holder.lock(holder.find(Person.class, id), LockModeType.PESSIMISTIC_WRITE);
        Person held = waiter.find(Person.class, id);
        try {
            waiter.lock(held, LockModeType.PESSIMISTIC_WRITE);
            fail();
        } catch (LockTimeoutException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Could not acquire lock"));
        }
        // Both transactions are rolled back, so the next part starts with no locks held.
        holder.getTransaction().rollback();
        waiter.getTransaction().rollback();

        // a and b load the same version. a commits first, so b's commit finds a stale version and
        // must roll back with an OptimisticLockException as its cause.
        EntityManager a = emf.createEntityManager();
        EntityManager b = emf.createEntityManager();
        a.getTransaction().begin();
        b.getTransaction().begin();
        Person pa = a.find(Person.class, id);
        Person pb = b.find(Person.class, id);
        pa.setName("A");
        a.getTransaction().commit();
        pb.setName("B");
        try {
            b.getTransaction().commit();
            fail();
        } catch (RollbackException e) {
            assertTrue(e.getCause() instanceof OptimisticLockException);
        }
    }

    @Test
    public void flushThresholdFlushesDuringTheTransaction() {
        emf.close();
        // Reopens the factory with bralevo.flushThreshold 2. After one persist, one object is
        // pending in the cache; the second persist reaches the threshold and flushes, leaving none
        // pending.
        emf = factory("jpa", "bralevo.flushThreshold", "2");
        BralevoEntityManagerImpl em = (BralevoEntityManagerImpl) emf.createEntityManager();
        em.getTransaction().begin();
        em.persist(new Person("A", 1));
        assertEquals(1, em.getCache().getNumModifiedObjects());
        em.persist(new Person("B", 2));
        assertEquals(0, em.getCache().getNumModifiedObjects());
        em.getTransaction().rollback();
    }

    @Test
    public void severalDatabases() throws Exception {
        // twoDatabases replaces emf with a factory whose connection URL lists jpa and then jpa2.
        Database[] dbs = twoDatabases();
        assertEquals("jpa2", dbs[1].getName());
        BralevoEntityManager em = (BralevoEntityManager) emf.createEntityManager();
        em.getTransaction().begin();
        Person a = new Person("A", 1);
        // a goes to jpa2 by name. After setDefaultDatabase, b goes to jpa2 through a plain
        // persist. c names dbs[0], which overrides the default, and lands in jpa.
        em.persist(dbs[1], a);
        em.setDefaultDatabase(dbs[1]);
        Person b = new Person("B", 2);
        em.persist(b);
        Person c = new Person("C", 3);
        em.persist(dbs[0], c);
        em.getTransaction().commit();
        BralevoEntityManager em2 = (BralevoEntityManager) emf.createEntityManager();
        // A fresh manager finds each entity by its id alone, across both databases, and reports
        // which database holds it.
        assertEquals("jpa2", em2.getDatabase(em2.find(Person.class, a.getId())).getName());
        assertEquals("jpa2", em2.getDatabase(em2.find(Person.class, b.getId())).getName());
        assertEquals("jpa", em2.getDatabase(em2.find(Person.class, c.getId())).getName());
        assertEquals("B", em2.find(Person.class, b.getId()).getName());
    }

    @Test
    public void persistenceUnitUtilAndProviderUtil() {
        long id = stored("Ann");
        PersistenceUnitUtil util = emf.getPersistenceUnitUtil();
        EntityManager em = emf.createEntityManager();
        // A reference starts unloaded, and calling a getter loads it. After that, the unit util
        // and the provider util both report it as loaded, while a non-entity gives UNKNOWN.
        Person ref = em.getReference(Person.class, id);
        assertEquals(Long.valueOf(id), util.getIdentifier(ref));
        assertFalse(util.isLoaded(ref));
        ref.getName();
        assertTrue(util.isLoaded(ref));
        assertTrue(util.isLoaded(ref, "name"));
        ProviderUtil provider = new BralevoPersistence().getProviderUtil();
        assertEquals(LoadState.LOADED, provider.isLoaded(ref));
        assertEquals(LoadState.UNKNOWN, provider.isLoaded("not an entity"));
    }

    @Test
    public void genericAccess() {
        long id = stored("Ann");
        // A second factory on the same unit, with bralevo.genericAccess true, reaches entities
        // through DatabaseClass, DatabaseField and DatabaseObject instead of Person. It is closed
        // in finally, so a failed assertion does not leave it open.
        EntityManagerFactory generic = factory("jpa", "bralevo.genericAccess", "true");
        try {
            DatabaseClass person = DatabaseClass.forName("Person", generic);
            DatabaseField name = person.getDeclaredField("name");
            assertEquals("java.lang.String", name.getTypeName());
            EntityManager em = generic.createEntityManager();
            em.getTransaction().begin();
            DatabaseObject ann = em.find(DatabaseObject.class, id);
            // The class from forName is the same instance that the found object's getType returns.
            assertSame(person, ann.getType());
            assertEquals("Ann", name.get(ann));
            // A value set through the field inside the transaction is written at commit, just like
            // a setter on Person.
            name.set(ann, "Anna");
            DatabaseObject bob = person.newInstance();
            name.set(bob, "Bob");
            em.persist(bob);
            em.getTransaction().commit();
            assertEquals("Anna", other(id).getName());
            // The loid that the generic object reports serves as the id for finding it as a
            // Person.
            assertEquals("Bob", other(bob.getLoid()).getName());
        } finally {
            generic.close();
        }
    }

    @Test
    public void schemaEvolution() {
        // Stores a Note through the unit notes, then opens the same database with notes-v2, whose
        // Note has pages.
        EntityManagerFactory v1 = factory("notes");
        EntityManager em = v1.createEntityManager();
        em.getTransaction().begin();
        Note note = new Note("hello");
        em.persist(note);
        em.getTransaction().commit();
        v1.close();
        try {
            // With schemaEvolve false the changed class must be refused, with a message that names
            // pages.
            factory("notes-v2", "bralevo.schemaEvolve", "false");
            fail();
        } catch (PersistenceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("pages"));
        }
        // With schemaEvolve true, the old object loads as the new class, keeping its text and
        // reading pages as 0.
        EntityManagerFactory v2 = factory("notes-v2", "bralevo.schemaEvolve", "true");
        com.bralevo.jpa.core.entities.v2.Note evolved = v2.createEntityManager().find(
                com.bralevo.jpa.core.entities.v2.Note.class, note.getId());
        assertEquals("hello", evolved.getText());
        assertEquals(0, evolved.getPages());
        v2.close();
    }

    @Test
    public void harmlessMistakes() {
        // Each block expects one mistake to fail with its own exception type, and with a message
        // or code that identifies the mistake.
        try {
            factory("broken");
            fail();
        } catch (PersistenceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("has not been enhanced"));
        }
        try {
            factory("nosuchunit");
            fail();
        } catch (PersistenceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("nosuchunit"));
        }
        // An unknown database in the connection URL must give code 7001, the code that removing an
        // unknown database gives.
        try {
            factory("jpa", "bralevo.connectionURL", "nosuchdb@localhost:" + server.getPort());
            fail();
        } catch (PersistenceException e) {
            assertEquals(7001, StandIn.code(e));
        }
        try {
            // Persisting a String, which is not an entity, must throw an IllegalArgumentException.
            emf.createEntityManager().persist("not an entity");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not"));
        }
    }
}
