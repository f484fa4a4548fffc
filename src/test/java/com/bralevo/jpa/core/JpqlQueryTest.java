/*
 * Runs JPQL and named queries over four persons set up before each test and compares the names
 * returned, in order. people persists Ann, Bob, Cid and Dan_1 with ages, cities, phones and birth
 * times, commits, then swaps em for a fresh manager. q wraps a WHERE clause in a Person query
 * sorted by name. failure and error capture what a bad query throws, for the tests on checker
 * messages and unsupported features.
 */
package com.bralevo.jpa.core;

import static org.junit.Assert.*;

import com.bralevo.jpa.BralevoQuery;
import com.bralevo.jpa.Database;
import com.bralevo.jpa.core.entities.Address;
import com.bralevo.jpa.core.entities.Person;
import com.bralevo.query.ast.types.ASTTypeException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.persistence.TemporalType;

import org.junit.Before;
import org.junit.Test;

/** JPQL and named queries through EntityManager.createQuery, checked by the entities they return. */
public class JpqlQueryTest extends JpaTestBase {

    EntityManager em;

    @Before
    public void people() {
        em = emf.createEntityManager();
        em.getTransaction().begin();
        // Each person's phones are [own, "0"]. Kind is FAMILY only above age 30, so only Cid is
        // FAMILY. Cid has no address.
        person("Ann", 30, "Oslo", "1", 1000L);
        person("Bob", 25, "Bergen", "2", 2000L);
        person("Cid", 41, null, "3", 3000L);
        person("Dan_1", 30, "Oslo", "4", 4000L);
        em.getTransaction().commit();
        // The new manager has no open transaction, so tests read committed data and begin their
        // own transaction when they write.
        em = emf.createEntityManager();
    }

    void person(String name, int age, String city, String phone, long born) {
        Person p = new Person(name, age);
        // A null city leaves the address null, which the IS NULL tests rely on.
        p.setAddress(city == null ? null : new Address(city));
        p.getPhones().add(phone);
        p.getPhones().add("0");
        p.setBorn(new Date(born));
        p.setKind(age > 30 ? Person.Kind.FAMILY : Person.Kind.FRIEND);
        em.persist(p);
    }

    /** The names of the persons that the query returns, in their order. */
    static String names(Query q) {
        List<String> names = new ArrayList<String>();
        for (Object o : q.getResultList()) {
            names.add(((Person) o).getName());
        }
        return names.toString();
    }

    Query q(String where) {
        // Every q query ends in ORDER BY p.name, so the expected lists are alphabetical.
        return em.createQuery("SELECT p FROM Person p WHERE " + where + " ORDER BY p.name");
    }

    @Test
    public void comparisonWithParameter() {
        assertEquals("[Ann, Dan_1]", names(q("p.age = :a").setParameter("a", 30)));
        // Ann and Dan_1 are exactly 30 and fail "> 30", leaving Cid at 41.
        assertEquals("[Cid]", names(q("p.age > :a").setParameter("a", 30)));
    }

    @Test
    public void andOrNot() {
        assertEquals("[Ann]", names(q("p.age = 30 AND p.name <> 'Dan_1'")));
        assertEquals("[Bob, Cid]", names(q("p.age = 25 OR p.age = 41")));
        assertEquals("[Bob, Cid]", names(q("NOT (p.age = 30)")));
    }

    @Test
    public void like() {
        // %n% matches Ann and Dan_1. In the escaped pattern, !_ is a literal underscore. A_n
        // allows exactly one character between A and n.
        assertEquals("[Ann, Dan_1]", names(q("p.name LIKE :pat").setParameter("pat", "%n%")));
        assertEquals("[Dan_1]", names(q("p.name LIKE 'D%!_1' ESCAPE '!'")));
        assertEquals("[Ann]", names(q("p.name LIKE 'A_n'")));
    }

    @Test
    public void inList() {
        // Zed matches nobody and only drops out of the result.
        assertEquals("[Ann, Cid]", names(q("p.name IN ('Ann', 'Cid', 'Zed')")));
    }

    @Test
    public void isNull() {
        assertEquals("[Cid]", names(q("p.address IS NULL")));
        assertEquals("[Ann, Bob, Dan_1]", names(q("p.address IS NOT NULL")));
    }

    @Test
    public void pathThroughReference() {
        assertEquals("[Ann, Dan_1]", names(q("p.address.city = 'Oslo'")));
    }

    @Test
    public void collectionVariable() {
        // ph ranges over each person's phones, and only Bob holds '2'.
        assertEquals("[Bob]", names(em.createQuery("SELECT p FROM Person p, IN(p.phones) ph WHERE ph = '2'")));
    }

    @Test
    public void dates() {
        assertEquals("[Cid, Dan_1]", names(q("p.born > :d").setParameter("d", new Date(2500L), TemporalType.TIMESTAMP)));
        // Birth times are only a few seconds past the epoch, so every person falls before the
        // timestamp literal.
        assertEquals("[Ann, Bob, Cid, Dan_1]", names(q("p.born < {ts '2011-05-01 00:00:00'}")));
    }

    @Test
    public void functions() {
        assertEquals("[Ann]", names(q("UPPER(p.name) = 'ANN'")));
        assertEquals("[Ann]", names(q("LOWER(p.name) = 'ann'")));
        assertEquals("[Bob]", names(q("CONCAT(p.name, 'x') = 'Bobx'")));
        assertEquals("[Cid]", names(q("ABS(p.age) = 41")));
        // 41 mod 7 is 6, while 30 gives 2 and 25 gives 4, so only Cid matches.
        assertEquals("[Cid]", names(q("MOD(p.age, 7) = 6")));
        assertEquals("[Ann, Bob, Cid, Dan_1]", names(q("p.born < CURRENT_DATE")));
        assertEquals("[Ann, Bob, Cid, Dan_1]", names(q("p.born < CURRENT_TIMESTAMP")));
    }

    @Test
    public void orderBy() {
        // Age descending puts Cid at 41 first and Bob at 25 last. The tie at 30 falls to name
        // ascending, Ann before Dan_1.
        assertEquals("[Cid, Ann, Dan_1, Bob]", names(em.createQuery("SELECT p FROM Person p ORDER BY p.age DESC, p.name ASC")));
        assertEquals("[Dan_1, Cid, Bob, Ann]", names(em.createQuery("SELECT p FROM Person p ORDER BY p.name DESC")));
    }

    @Test
    public void projection() {
        assertEquals("[Ann, Dan_1]", em.createQuery("SELECT p.name FROM Person p WHERE p.age = 30 ORDER BY p.name").getResultList().toString());
    }

    @Test
    public void resultLargerThanBatch() {
        emf.close();
        // With bralevo.queryBatchSize 2, the four results exceed one batch, yet all must come back
        // in order.
        emf = factory("jpa", "bralevo.queryBatchSize", "2");
        em = emf.createEntityManager();
        assertEquals("[Ann, Bob, Cid, Dan_1]", names(em.createQuery("SELECT p FROM Person p ORDER BY p.name")));
    }

    @Test
    public void typedQuery() {
        List<Person> found = em.createQuery("SELECT p FROM Person p WHERE p.name = 'Bob'", Person.class).getResultList();
        assertEquals(25, found.get(0).getAge());
    }

    @Test
    public void lockModeInTransaction() {
        em.getTransaction().begin();
        // The query's PESSIMISTIC_WRITE lock runs inside the open transaction and leaves the
        // results unchanged.
        assertEquals("[Ann, Dan_1]", names(q("p.age = 30").setLockMode(LockModeType.PESSIMISTIC_WRITE)));
        em.getTransaction().commit();
    }

    @Test
    public void severalDatabases() throws Exception {
        // Eve is stored only in jpa2. The plain query reads both databases, while getResultList
        // given only dbs[1] sees just Eve.
        Database[] dbs = twoDatabases();
        em = emf.createEntityManager();
        em.getTransaction().begin();
        ((com.bralevo.jpa.BralevoEntityManager) em).persist(dbs[1], new Person("Eve", 30));
        em.getTransaction().commit();
        BralevoQuery<Person> q = em.createQuery("SELECT p FROM Person p WHERE p.age = 30 ORDER BY p.name", Person.class)
                .unwrap(BralevoQuery.class);
        assertEquals("[Ann, Dan_1, Eve]", names(q));
        assertEquals(1, q.getResultList(new Database[] {dbs[1]}).size());
    }

    @Test
    public void namedQueries() {
        // olderThan with 25 leaves out Bob, who is exactly 25.
        assertEquals("[Bob]", names(em.createNamedQuery("Person.byName").setParameter("n", "Bob")));
        assertEquals("[Ann, Cid, Dan_1]", names(em.createNamedQuery("Person.olderThan").setParameter("a", 25)));
    }

    /** The exception that running the query throws, or null. */
    Exception failure(String query, Object n) {
        try {
            Query q = em.createQuery(query);
            // A null n leaves :n unbound, which the unbound-parameter case relies on.
            if (n != null) {
                q.setParameter("n", n);
            }
            q.getResultList();
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Test
    public void mistakesGiveTheCheckersExceptions() {
        // The string ends at column 28, right after WHERE, where a condition is missing. The other
        // lines pin an unknown entity, an unknown field, a type mismatch, an unbound or wrongly
        // typed parameter, and DISTINCT as unsupported.
        assertTrue(failure("SELECT p FROM Person p WHERE", null).getMessage().startsWith("Illegal Query String: line 1:28"));
        assertEquals("Entity name does not exist: Nobody Node: p", failure("SELECT p FROM Nobody p", null).getMessage());
        assertTrue(failure("SELECT p FROM Person p WHERE p.nothing = 1", null) instanceof ASTTypeException);
        assertTrue(failure("SELECT p FROM Person p WHERE p.name = 5", null).getMessage().startsWith("Comparison operand types don't match"));
        assertEquals("Parameter :n not bound.", failure("SELECT p FROM Person p WHERE p.name = :n", null).getMessage());
        assertTrue(failure("SELECT p FROM Person p WHERE p.name = :n", 5).getMessage().contains("is incompatible with constraint"));
        assertTrue(failure("SELECT DISTINCT p FROM Person p", null) instanceof NotSupportedException);
    }

    // The rules that the jobs rest on: the checkers, then the conversion to datastore queries.

    /** The message of the exception that the query throws. */
    String error(String query) {
        // The query must fail; for a query that runs, failure returns null.
        return failure(query, null).getMessage();
    }

    @Test
    public void checkersRejectWhatTheyDoNotType() {
        // Each query breaks one typing rule and must be rejected with its message prefix. The
        // rules are: UPPER on a number, mixed IN literals, LIKE on a number, one parameter with
        // two types, ordering by an entity, selecting a collection, IN over a non-collection, an
        // undeclared variable, an unsupported function, IS NULL on a string and an unjoined range
        // variable.
        assertTrue(error("SELECT p FROM Person p WHERE UPPER(p.age) = 'A'").startsWith("Incompatible parameter"));
        assertTrue(error("SELECT p FROM Person p WHERE p.name IN ('a', 1)").startsWith("Literal list element types don't match"));
        assertTrue(error("SELECT p FROM Person p WHERE p.age LIKE '1%'").startsWith("LIKE requires String typed"));
        assertTrue(error("SELECT p FROM Person p WHERE p.name = :n OR p.age = :n").startsWith("inconsistent type constraints on param n"));
        assertTrue(error("SELECT p FROM Person p ORDER BY p.address").startsWith("illegal orderby path type"));
        assertTrue(error("SELECT p.friends FROM Person p").startsWith("only single reference paths allowed in select"));
        assertTrue(error("SELECT p FROM Person p, IN(p.name) x WHERE x = 'a'").startsWith("Not a collection type"));
        assertTrue(error("SELECT p FROM Person p WHERE q.name = 'a'").startsWith("Variable does not exist: q"));
        assertEquals("Unsupported function: SIZE", error("SELECT p FROM Person p WHERE SIZE(p.phones) = 1"));
        assertTrue(failure("SELECT p FROM Person p WHERE p.name IS NULL", null) instanceof NotSupportedException);
        assertTrue(error("SELECT p FROM Person p, Address a WHERE a.city = 'Oslo'").startsWith("join"));
    }

    @Test
    public void likeWildcardsAndEscapes() {
        em.getTransaction().begin();
        em.persist(new Person("A*c?", 1));
        em.getTransaction().commit();
        // The new name holds * and ?, which LIKE must take as ordinary characters, so A*% and %?
        // match only that name.
        assertEquals("[A*c?]", names(q("p.name LIKE 'A*%'")));
        assertEquals("[A*c?]", names(q("p.name LIKE '%?'")));
        assertEquals("[Dan_1]", names(q("p.name LIKE :pat ESCAPE '!'").setParameter("pat", "Dan!_%")));
        // With ! as escape, Da!% needs a literal % right after Da, which no name has, so nothing
        // matches.
        assertEquals("[]", names(q("p.name LIKE :pat ESCAPE '!'").setParameter("pat", "Da!%")));
    }

    @Test
    public void inWithParameters() {
        // A literal and a parameter can share one IN list, and a collection bound to :n can serve
        // as the whole list.
        assertEquals("[Bob, Cid]", names(q("p.age IN (25, :a)").setParameter("a", 41)));
        assertEquals("[Ann, Dan_1]", names(q("p.name IN :n").setParameter("n", java.util.Arrays.asList("Ann", "Dan_1"))));
    }

    @Test
    public void parameterUsedTwice() {
        // A parameter may appear twice when both uses agree on its type. = 30 or > 30 gives Ann,
        // Cid and Dan_1, and Bo% matches Bob through LIKE but not through equality.
        assertEquals("[Ann, Cid, Dan_1]", names(q("p.age = :a OR p.age > :a").setParameter("a", 30)));
        assertEquals("[Bob]", names(q("p.name = :x OR p.name LIKE :x").setParameter("x", "Bo%")));
    }

    @Test
    public void collectionVariablesThroughPaths() {
        em.getTransaction().begin();
        Person p = new Person("Eve", 50);
        Person friend = new Person("Fay", 51);
        friend.setAddress(new Address("Bergen"));
        friend.getPhones().add("9");
        p.getFriends().add(friend);
        em.persist(p);
        em.getTransaction().commit();
        // Eve's friend Fay lives in Bergen and holds phone 9. The first query follows a path
        // through the friends variable, and the second chains a second IN variable from f to its
        // phones.
        assertEquals("[Eve]", names(em.createQuery("SELECT p FROM Person p, IN(p.friends) f WHERE f.address.city = 'Bergen'")));
        assertEquals("[Eve]", names(em.createQuery("SELECT p FROM Person p, IN(p.friends) f, IN(f.phones) ph WHERE ph = '9'")));
        // Ann, Bob, Cid and Dan_1 each hold "0" and Fay holds "9", while Eve has no phones and
        // drops out. Ann matches both '1' and '0', yet appears once.
        assertEquals("[Ann, Bob, Cid, Dan_1, Fay]", names(em.createQuery(
                "SELECT p FROM Person p, IN(p.phones) ph WHERE ph = '1' OR ph = '0' OR ph = '9' ORDER BY p.name")));
    }
}
