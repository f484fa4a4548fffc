package com.bralevo.jpa.core;

import com.bralevo.jpa.BralevoEntityManagerFactory;
import com.bralevo.jpa.Database;
import com.bralevo.jpa.core.entities.Address;
import com.bralevo.jpa.core.entities.Person;
import com.bralevo.odbms.StandIn;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.After;
import org.junit.Before;
import stubs.dbserver.Server;

/** The stand-in with a database jpa, and the factory of the unit jpa on it. */
public abstract class JpaTestBase {

    Server server;
    EntityManagerFactory emf;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server with an empty database jpa.
        server = StandIn.start();
        StandIn.create(server, "jpa");
        emf = factory("jpa");
    }

    /** The unit's factory on the stand-in's database jpa, with more properties as key, value. */
    EntityManagerFactory factory(String unit, String... props) {
        // Extra properties come in key, value pairs and an odd count throws. They are put after
        // the default URL, so a bralevo.connectionURL pair replaces it.
        Map<String, String> map = new HashMap<String, String>();
        map.put("bralevo.connectionURL", "jpa@localhost:" + server.getPort());
        for (int i = 0; i < props.length; i += 2) {
            map.put(props[i], props[i + 1]);
        }
        return Persistence.createEntityManagerFactory(unit, map);
    }

    @After
    public void tearDown() {
        // emf is null if setUp failed before the factory was built.
        if (emf != null) {
            emf.close();
        }
        server.stop();
    }

    /** Persists an entity with an address and a friend, commits, and returns its id. */
    long stored(String name) {
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        Person p = new Person(name, 30);
        p.setAddress(new Address("Oslo"));
        // The friend and the address are not persisted on their own; they reach the store through
        // p's cascades.
        p.getFriends().add(new Person("Bob", 5));
        p.getPhones().add("1");
        p.setBorn(new Date(0));
        em.persist(p);
        em.getTransaction().commit();
        em.close();
        return p.getId();
    }

    /** The entity as a new entity manager finds it. */
    Person other(long id) {
        // A new manager has no cached copy, so this shows what was stored. The manager is not
        // closed.
        return emf.createEntityManager().find(Person.class, id);
    }

    /** Replaces the factory by one on the databases jpa and a new jpa2, and returns them. */
    Database[] twoDatabases() throws Exception {
        StandIn.create(server, "jpa2");
        emf.close();
        // The URL lists both databases, separated by |. The tests expect jpa2 second in
        // getAllDatabases.
        emf = factory("jpa", "bralevo.connectionURL",
                "jpa@localhost:" + server.getPort() + "|jpa2@localhost:" + server.getPort());
        return ((BralevoEntityManagerFactory) emf).getAllDatabases();
    }
}
