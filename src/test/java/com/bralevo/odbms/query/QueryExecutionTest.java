/*
 * Runs queries through DatastoreManager against one database, "qdb", which store() fills once for
 * the whole class: a schema of Address, Person and its subclass Employee, then three addresses and
 * six people, all committed before any test runs. store() leaves a transaction open, so every test
 * queries inside it, and stop() rolls it back; the one test that writes rolls back and begins
 * again so the shared data stays as listed. Queries are built with the helpers f, e and q. run and
 * set turn the returned DatastoreLoid array into longs, and set sorts them when order does not
 * matter.
 */
package com.bralevo.odbms.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.DatastoreManagerFactory;
import com.bralevo.odbms.StandIn;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaModel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.dbserver.Server;

/**
 * Queries through the client API (DatastoreManager.executeQuery, cursors, locateAllClasses,
 * loadSchema) against the stand-in, over objects stored once:
 * <pre>
 * Person   name  age score address  friends     | Employee (a Person) salary
 * ann      Ann   30  1.5   paris    [bob]       | eve  Eve 28 4.0 rome   []    5000
 * bob      Bob   25  2.5   berlin   []          | abe  Abe 50 0.0 berlin []    7000
 * carl     Carl  41  3.0   paris    [ann, bob]
 * dora     Dora  35  0.5   null     [carl]
 * </pre>
 */
public class QueryExecutionTest {

    private static Server server;
    private static DatastoreManagerFactory factory;
    private static DatastoreManager dm;
    /**
     * LOIDs of the stored people and addresses, read from each object right after newInstance and
     * before the write, so expected results can be named by person.
     */
    private static long ann, bob, carl, dora, eve, abe, paris, berlin, rome;

    @BeforeClass
    public static void store() throws Exception {
        server = StandIn.start();
        StandIn.create(server, "qdb");
        factory = new DatastoreManagerFactory(StandIn.info(server, "qdb", StandIn.USER, ""), null);
        dm = factory.getDatastoreManager();
        UserSchemaModel m = new UserSchemaModel();
        UserSchemaClass address = new UserSchemaClass("Address", null, m);
        address.newField("city", String.class);
        UserSchemaClass person = new UserSchemaClass("Person", null, m);
        person.newField("name", String.class);
        person.newField("age", int.class);
        person.newField("score", double.class);
        person.newField("address", address);
        // friends is a dynamic field of Person references; person() writes it as an array of
        // LOIDs, possibly empty.
        person.newDynamicField("friends", person);
        // Employee lists Person as its only superclass, so a Person query also returns eve and abe
        // unless setSubClasses(false) is set.
        UserSchemaClass employee = new UserSchemaClass("Employee", new UserSchemaClass[] {person}, m);
        employee.newField("salary", long.class);
        // The schema is defined and committed in its own transaction before any object is made,
        // since cls() looks classes up through the schema editor.
        dm.beginTransaction();
        dm.getSchemaEditor().define(m, true, 0);
        dm.commitTransaction();

        dm.beginTransaction();
        DatastoreObject[] a = {address("Paris"), address("Berlin"), address("Rome")};
        paris = a[0].getLOID();
        berlin = a[1].getLOID();
        rome = a[2].getLOID();
        DatastoreObject[] p = {newObject("Person"), newObject("Person"), newObject("Person"),
            newObject("Person"), newObject("Employee"), newObject("Employee")};
        ann = p[0].getLOID();
        bob = p[1].getLOID();
        carl = p[2].getLOID();
        dora = p[3].getLOID();
        eve = p[4].getLOID();
        abe = p[5].getLOID();
        person(p[0], "Ann", 30, 1.5, paris, bob);
        person(p[1], "Bob", 25, 2.5, berlin);
        person(p[2], "Carl", 41, 3.0, paris, ann, bob);
        // An address of 0 leaves Dora with no address, which nullChecks relies on and which puts
        // her last when ordering by city descending.
        person(p[3], "Dora", 35, 0.5, 0, carl);
        person(p[4], "Eve", 28, 4.0, rome);
        person(p[5], "Abe", 50, 0.0, berlin);
        // salary is looked up on Employee, since Person has no such field.
        p[4].writeLong(cls("Employee").findField("salary"), 5000L);
        p[5].writeLong(cls("Employee").findField("salary"), 7000L);
        dm.groupWriteObjects(a, (short) 0);
        dm.groupWriteObjects(p, (short) 0);
        dm.commitTransaction();
        // A transaction is left open for the tests; queries inside it see its uncommitted writes,
        // and stop() rolls it back.
        dm.beginTransaction();
    }

    @AfterClass
    public static void stop() {
        // The null checks cover a store() that failed before dm or factory was assigned.
        if (dm != null) {
            dm.rollbackTransaction();
            dm.close();
        }
        if (factory != null) {
            factory.close();
        }
        server.stop();
    }

    private static DatastoreSchemaClass cls(String name) {
        return dm.getSchemaEditor().findClass(name, dm.getPrimaryDatastoreInfo());
    }

    private static DatastoreObject newObject(String cls) {
        return cls(cls).newInstance(dm);
    }

    private static DatastoreObject address(String city) {
        DatastoreObject o = newObject("Address");
        o.writeObject(cls("Address").findField("city"), city);
        return o;
    }

    /**
     * Fills the Person fields that Employee inherits; address is a LOID (0 for none), and an empty
     * friends varargs stores no friends.
     */
    private static void person(DatastoreObject o, String name, int age, double score, long address,
                               long... friends) {
        DatastoreSchemaClass c = o.getSchemaClass();
        o.writeObject(c.findField("name"), name);
        o.writeInt(c.findField("age"), age);
        o.writeDouble(c.findField("score"), score);
        o.writeLOID(c.findField("address"), address);
        o.writeDynamicType(c.findField("friends"), friends);
    }

    // ---- building queries

    private static SubExpression f(String path) {
        // Wraps a field path such as "age" or "address.city" so it can stand on either side of an
        // Expression or in ordering and projection.
        return new SubExpression(new com.bralevo.odbms.query.Field(path));
    }

    private static Expression e(SubExpression lhs, Operator op, SubExpression rhs) {
        return new Expression(lhs, op, rhs);
    }

    private static Expression e(String field, Operator op, Object value) {
        // Picks the SubExpression constructor by value type: a String keeps its String form, an
        // Integer such as 41 goes to the int form, anything else goes as Object; tests needing a
        // double or long build their SubExpression directly.
        SubExpression rhs = value instanceof String ? new SubExpression((String) value)
                : value instanceof Integer ? new SubExpression(((Integer) value).intValue())
                : new SubExpression(value);
        return new Expression(f(field), op, rhs);
    }

    private static DatastoreQuery q(String cls, Expression where) {
        DatastoreQuery q = new DatastoreQuery(cls);
        // A null where leaves the query unfiltered, so every instance of the class and its
        // subclasses comes back.
        if (where != null) {
            q.setExpression(where);
        }
        return q;
    }

    /** The LOIDs a query returns, in result order. */
    private static long[] run(DatastoreQuery q) {
        // Without a projection, each result element is a DatastoreLoid; every call here passes
        // NOLOCK for both lock modes and 0 as the last argument.
        Object[] r = dm.executeQuery(q, DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0);
        long[] out = new long[r.length];
        for (int i = 0; i < r.length; i++) {
            out[i] = ((DatastoreLoid) r[i]).value();
        }
        return out;
    }

    private static long[] sorted(long... loids) {
        long[] s = loids.clone();
        Arrays.sort(s);
        return s;
    }

    /** The LOIDs a query returns, as a sorted set. */
    private static long[] set(DatastoreQuery q) {
        // Sorting both the expected and the actual arrays makes the comparison ignore result
        // order.
        return sorted(run(q));
    }

    // ---- one test per query feature

    @Test
    public void equalityAndRangeOnAPrimitiveField() {
        assertArrayEquals(sorted(carl), set(q("Person", e("age", Operator.EQUALS, 41))));
        // Ages 28 to 40: ann 30, dora 35 and eve 28 qualify, while carl at 41 fails the strict
        // upper bound.
        Expression range = e("age", Operator.GREATER_THAN_OR_EQUALS, 28).and(e("age", Operator.LESS_THAN, 41));
        assertArrayEquals(sorted(ann, dora, eve), set(q("Person", range)));
    }

    @Test
    public void andOrNot() {
        Expression or = e("name", Operator.EQUALS, "Ann").or(e("age", Operator.GREATER_THAN, 40));
        // Ann matches by name, carl 41 and abe 50 by age; ann meets both conditions and still
        // appears once.
        assertArrayEquals(sorted(ann, carl, abe), set(q("Person", or)));
        Expression not = e("age", Operator.LESS_THAN, 30).negate();
        assertArrayEquals(sorted(ann, carl, dora, abe), set(q("Person", not)));
        // The chain groups as (age < 30 or age > 40) and not address = Berlin: bob, eve, carl and
        // abe pass the first part, bob and abe live in Berlin, leaving carl and eve; grouping it
        // the other way would keep bob.
        Expression mixed = e("age", Operator.LESS_THAN, 30).or(e("age", Operator.GREATER_THAN, 40))
                .and(e(f("address"), Operator.EQUALS, new SubExpression(new DatastoreObject(berlin, null))).negate());
        assertArrayEquals(sorted(carl, eve), set(q("Person", mixed)));
    }

    @Test
    public void stringPattern() {
        // * matches any run of characters and ? exactly one: A* gives Ann and Abe, ?o? only the
        // three-letter Bob, as Dora has four letters.
        assertArrayEquals(sorted(ann, abe), set(q("Person", e("name", Operator.MATCHES, "A*"))));
        assertArrayEquals(sorted(bob), set(q("Person", e("name", Operator.MATCHES, "?o?"))));
        assertArrayEquals(sorted(bob, carl, dora, eve),
                set(q("Person", e("name", Operator.MATCHES, "A*").negate())));
    }

    @Test
    public void pathThroughAReference() {
        assertArrayEquals(sorted(ann, carl), set(q("Person", e("address.city", Operator.EQUALS, "Paris"))));
        // The comparison runs on the city string: Berlin sorts before Paris and Rome after it, and
        // Dora, with no address, is in neither result.
        assertArrayEquals(sorted(bob, abe), set(q("Person", e("address.city", Operator.LESS_THAN, "Paris"))));
    }

    @Test
    public void collectionWithAQuantifier() {
        // The variable fr ranges over each person's friends, and the constraint on fr.name decides
        // whether an element counts.
        Variable v = new Variable("fr", "Person");
        Expression exists = new Expression(new SubExpression(v, f("friends")), Operator.EXISTS, null)
                .quantifierConstraints(new Expression(new SubExpression(new com.bralevo.odbms.query.Field("name"), v),
                        Operator.EQUALS, new SubExpression("Bob")));
        // ann's friends are [bob] and carl's are [ann, bob]; dora's only friend is carl, so she is
        // left out.
        assertArrayEquals(sorted(ann, carl), set(q("Person", exists)));
        // The quantifier constraints are attached to the result of and(), so the age test and the
        // EXISTS over friends apply together: of ann and carl, only carl is older than 35.
        Expression oldWithFriendBob = e("age", Operator.GREATER_THAN, 35)
                .and(new Expression(new SubExpression(v, f("friends")), Operator.EXISTS, null))
                .quantifierConstraints(new Expression(new SubExpression(new com.bralevo.odbms.query.Field("name"), v),
                        Operator.EQUALS, new SubExpression("Bob")));
        assertArrayEquals(sorted(carl), set(q("Person", oldWithFriendBob)));
    }

    @Test
    public void parameter() {
        // A named Parameter is bound through a Map; the second query binds by position from an
        // Object array instead.
        Expression p = e(f("age"), Operator.GREATER_THAN, new SubExpression(new Parameter("min")));
        DatastoreQuery q = q("Person", p);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("min", Integer.valueOf(35));
        q.setParameters(params);
        assertArrayEquals(sorted(carl, abe), set(q));
        DatastoreQuery q2 = q("Person", e(f("name"), Operator.EQUALS, new SubExpression(new Parameter("n"))));
        q2.setParameters(new Object[] {"Dora"});
        assertArrayEquals(new long[] {dora}, run(q2));
    }

    @Test
    public void orderByAscendingAndDescending() {
        DatastoreQuery q = q("Person", null);
        // false sorts ascending and true descending, as the expected orders show; here the ages
        // run 25, 28, 30, 35, 41, 50.
        q.setOrderByExpression(new OrderByExpression[] {new OrderByExpression(f("age"), false)});
        assertArrayEquals(new long[] {bob, eve, ann, dora, carl, abe}, run(q));
        q = q("Person", null);
        // City descending, then name descending: Rome (eve), Paris (Carl before Ann), Berlin (Bob
        // before Abe), and dora, whose address is null, comes last.
        q.setOrderByExpression(new OrderByExpression[] {new OrderByExpression(f("address.city"), true),
            new OrderByExpression(f("name"), true)});
        assertArrayEquals(new long[] {eve, carl, ann, bob, abe, dora}, run(q));
    }

    @Test
    public void projection() {
        DatastoreQuery q = q("Person", e("age", Operator.LESS_THAN, 30));
        q.setOrderByExpression(new OrderByExpression[] {new OrderByExpression(f("age"), false)});
        // With a projection, each result is an Object[] of the projected values in the order
        // given, with primitives boxed; a path such as address.city yields the city string.
        q.setProjection(new Projection[] {new Projection(f("name")), new Projection(f("age")),
            new Projection(f("score")), new Projection(f("address.city"))});
        Object[] rows = dm.executeQuery(q, DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0);
        assertEquals(2, rows.length);
        assertEquals(Arrays.asList("Bob", Integer.valueOf(25), Double.valueOf(2.5), "Berlin"),
                Arrays.asList((Object[]) rows[0]));
        assertEquals(Arrays.asList("Eve", Integer.valueOf(28), Double.valueOf(4.0), "Rome"),
                Arrays.asList((Object[]) rows[1]));
        DatastoreQuery one = q("Person", e("name", Operator.EQUALS, "Carl"));
        // Projecting a collection field gives an Object[] of DatastoreLoid in stored order, here
        // Carl's [ann, bob].
        one.setProjection(new Projection[] {new Projection(f("friends"))});
        Object[] friends = (Object[]) dm.executeQuery(one, DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0)[0];
        assertEquals(Arrays.asList(new DatastoreLoid(ann), new DatastoreLoid(bob)), Arrays.asList(friends));
    }

    @Test
    public void subclassesIncludedAndExcluded() {
        Expression young = e("age", Operator.LESS_THAN, 30);
        assertArrayEquals(sorted(bob, eve), set(q("Person", young)));
        // setSubClasses returns the query, so it can be chained; with false, eve, an Employee,
        // drops out.
        assertArrayEquals(sorted(bob), set(q("Person", young).setSubClasses(false)));
        assertArrayEquals(sorted(eve, abe), set(q("Employee", null)));
        // salary is compared against a long SubExpression; only abe's 7000 exceeds 6000.
        assertArrayEquals(sorted(abe), set(q("Employee", e(f("salary"), Operator.GREATER_THAN, new SubExpression(6000L)))));
    }

    @Test
    public void cursorQueryOverMoreRowsThanOneBatch() {
        // Ordered by name, the six people are abe, ann, bob, carl, dora, eve; executeQuery returns
        // only the first batch of 4.
        DatastoreQuery q = cursor(4);
        assertArrayEquals(new long[] {abe, ann, bob, carl}, run(q));
        // a short batch ends the cursor: the client closes it itself
        Object[] next = dm.nextCursorQueryBatch(q, 4);
        // The second batch holds only the 2 rows that remain of the 4 asked for.
        assertEquals(Arrays.asList(new DatastoreLoid(dora), new DatastoreLoid(eve)), Arrays.asList(next));

        q = cursor(2);
        assertArrayEquals(new long[] {abe, ann}, run(q));
        assertEquals(Arrays.asList(new DatastoreLoid(bob), new DatastoreLoid(carl)),
                Arrays.asList(dm.nextCursorQueryBatch(q, 2)));
        // This cursor still has dora and eve left, so it is closed explicitly; asking it for
        // another batch must then fail with code 5504.
        dm.closeCursorQuery(q);
        try {
            dm.nextCursorQueryBatch(q, 4);
            // AssertionError is not a RuntimeException, so the catch below cannot swallow it.
            throw new AssertionError("a closed cursor still answers");
        } catch (RuntimeException expected) {
            assertEquals(5504, StandIn.code(expected));
        }
    }

    /**
     * Builds a cursor over all people ordered by name ascending, returning batch rows per call.
     */
    private static DatastoreQuery cursor(int batch) {
        DatastoreQuery q = q("Person", null);
        q.setOrderByExpression(new OrderByExpression[] {new OrderByExpression(f("name"), false)});
        q.setCursorQuery(true);
        q.setBatchSize(batch);
        return q;
    }

    @Test
    public void locateAllClassesAndLoadSchema() {
        // Only the three classes defined in store() are expected, compared as sorted LOID sets.
        long[] classes = dm.locateAllClasses(dm.getPrimaryDatastoreInfo(), false);
        assertArrayEquals(sorted(cls("Address").getLOID(), cls("Person").getLOID(), cls("Employee").getLOID()),
                sorted(classes));
        // After the schema is reloaded, class lookups and queries must still work with the same
        // names and fields.
        dm.getSchemaEditor().loadSchema();
        assertEquals("Person", cls("Person").getName());
        assertTrue(cls("Employee").findField("salary") != null);
        assertArrayEquals(sorted(carl), set(q("Person", e("age", Operator.EQUALS, 41))));
    }

    // ---- one test per operator family

    @Test
    public void comparisonOperators() {
        assertArrayEquals(sorted(ann, carl, dora, eve, abe), set(q("Person", e("age", Operator.NOT_EQUALS, 25))));
        assertArrayEquals(sorted(bob, eve, ann), set(q("Person", e("age", Operator.LESS_THAN_EQUALS, 30))));
        assertArrayEquals(sorted(carl, abe), set(q("Person", e("age", Operator.GREATER_THAN, 35))));
        // The double goes through its own SubExpression; >= keeps carl's 3.0 as well as eve's 4.0.
        assertArrayEquals(sorted(carl, eve), set(q("Person", e(f("score"), Operator.GREATER_THAN_OR_EQUALS, new SubExpression(3.0)))));
        // The string comparison is lexical: Carl, Dora and Eve sort after Bob, while Ann and Abe
        // sort before it.
        assertArrayEquals(sorted(carl, dora, eve), set(q("Person", e("name", Operator.GREATER_THAN, "Bob"))));
    }

    @Test
    public void nullChecks() {
        // The (Object) cast selects the Object constructor for null; only dora was stored with
        // address 0.
        assertArrayEquals(sorted(dora), set(q("Person", e(f("address"), Operator.EQUALS, new SubExpression((Object) null)))));
        assertArrayEquals(sorted(ann, bob, carl, eve, abe),
                set(q("Person", e(f("address"), Operator.NOT_EQUALS, new SubExpression((Object) null)))));
        // IS_EMPTY takes a single operand through the two-argument constructor; bob, eve and abe
        // were stored with no friends.
        assertArrayEquals(sorted(bob, eve, abe), set(q("Person", new Expression(Operator.IS_EMPTY, f("friends")))));
    }

    @Test
    public void intersectsIsIn() {
        // INTERSECTS against an int array acts as membership: 25 is bob, 41 is carl, and 99
        // matches nobody.
        assertArrayEquals(sorted(bob, carl), set(q("Person", e(f("age"), Operator.INTERSECTS, new SubExpression(new int[] {25, 41, 99})))));
        Expression friendOfAnnOrBob = e(f("friends"), Operator.INTERSECTS,
                new SubExpression(new DatastoreObject[] {new DatastoreObject(ann, null), new DatastoreObject(bob, null)}));
        // On a collection field, any overlap matches: ann lists bob, carl lists both, and dora's
        // only friend carl is not in the set.
        assertArrayEquals(sorted(ann, carl), set(q("Person", friendOfAnnOrBob)));
    }

    @Test
    public void quantifiersForAllAndNested() {
        Variable v = new Variable("fr", "Person");
        // NOT EXISTS fr in friends: fr.age < 30  ==  FOR ALL fr in friends: fr.age >= 30
        Expression none = new Expression(new SubExpression(v, f("friends")), Operator.EXISTS, null)
                .quantifierConstraints(new Expression(new SubExpression(new com.bralevo.odbms.query.Field("age"), v),
                        Operator.LESS_THAN, new SubExpression(30)));
        // The return value is dropped, so the expected result holds only if negate() changes none
        // itself.
        none.negate();
        // Only bob is younger than 30, so ann and carl, who list him, drop out; dora's friend carl
        // is 41, and people with no friends pass.
        assertArrayEquals(sorted(bob, dora, eve, abe), set(q("Person", none)));
        Variable w = new Variable("fr2", "Person");
        Expression viaPath = new Expression(new SubExpression(w, f("friends")), Operator.EXISTS, null)
                .quantifierConstraints(new Expression(new SubExpression(new com.bralevo.odbms.query.Field("address.city"), w),
                        Operator.EQUALS, new SubExpression("Berlin")));
        // The variable follows a path too: bob is the only friend living in Berlin.
        assertArrayEquals(sorted(ann, carl), set(q("Person", viaPath)));
    }

    @Test
    public void maxObjectsLimitsTheOrderedResult() {
        DatastoreQuery q = q("Person", null);
        q.setOrderByExpression(new OrderByExpression[] {new OrderByExpression(f("age"), true)});
        // The limit applies after ordering by age descending, so the two oldest, abe 50 and carl
        // 41, come back.
        q.setMaxObjects(2);
        assertArrayEquals(new long[] {abe, carl}, run(q));
    }

    @Test
    public void ownTransactionWritesAreVisible() {
        DatastoreObject zed = newObject("Person");
        person(zed, "Zed", 30, 0.0, rome);
        // Zed is written in the open transaction without a commit, and the next query already sees
        // it.
        dm.groupWriteObjects(new DatastoreObject[] {zed}, (short) 0);
        assertArrayEquals(sorted(ann, zed.getLOID()), set(q("Person", e("age", Operator.EQUALS, 30))));
        // Rolling back discards zed, and a new transaction is begun, so later tests again find the
        // shared transaction open and the data as stored.
        dm.rollbackTransaction();
        dm.beginTransaction();
        assertArrayEquals(sorted(ann), set(q("Person", e("age", Operator.EQUALS, 30))));
    }
}
