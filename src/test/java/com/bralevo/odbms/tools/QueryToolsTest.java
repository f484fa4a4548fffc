/*
 * Runs the DBReader and Comparedb tools through their main methods against a fresh server for each
 * test. Each server holds a database "rdb" with Person and Address classes and three committed
 * people, with ann listing bob and carl as friends. DBReader output is captured by swapping
 * System.out, and the effect of a repair is checked afterwards with a query through the test's own
 * DatastoreManager. Comparedb reports a difference by throwing, so a call that returns counts as
 * equal.
 */
package com.bralevo.odbms.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatabaseFactoryImpl;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.DatastoreManagerFactory;
import com.bralevo.odbms.StandIn;
import com.bralevo.odbms.admin.ServerAdministration;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaModel;
import com.bralevo.odbms.query.DatastoreQuery;
import com.bralevo.odbms.query.Expression;
import com.bralevo.odbms.query.Field;
import com.bralevo.odbms.query.Operator;
import com.bralevo.odbms.query.SubExpression;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.dbserver.Server;

/** DBReader on a class (show, test and repair flags) and Comparedb -classes, against the stand-in. */
public class QueryToolsTest {

    private Server server;
    private DatastoreManagerFactory factory;
    private DatastoreManager dm;
    /**
     * LOIDs of the three people, kept so expected output and query results can be written in terms
     * of them.
     */
    private long ann, bob, carl;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.create(server, "rdb");
        factory = new DatastoreManagerFactory(StandIn.info(server, "rdb", StandIn.USER, ""), null);
        dm = factory.getDatastoreManager();
        UserSchemaModel m = new UserSchemaModel();
        UserSchemaClass person = new UserSchemaClass("Person", null, m);
        person.newField("name", String.class);
        person.newDynamicField("friends", person);
        UserSchemaClass address = new UserSchemaClass("Address", null, m);
        address.newField("city", String.class);
        dm.beginTransaction();
        dm.getSchemaEditor().define(m, true, 0);
        dm.commitTransaction();
        dm.beginTransaction();
        DatastoreObject a = person("Ann");
        DatastoreObject b = person("Bob");
        DatastoreObject c = person("Carl");
        ann = a.getLOID();
        bob = b.getLOID();
        carl = c.getLOID();
        // Only ann gets friends; bob and carl keep an empty friends field, so after ann is
        // repaired all three must be empty.
        a.writeDynamicType(a.getSchemaClass().findField("friends"), new long[] {bob, carl});
        dm.groupWriteObjects(new DatastoreObject[] {a, b, c}, (short) 0);
        // Committed with no transaction left open, so the tools see the data.
        dm.commitTransaction();
    }

    @After
    public void tearDown() {
        if (dm != null) {
            dm.close();
        }
        if (factory != null) {
            factory.close();
        }
        server.stop();
    }

    private DatastoreObject person(String name) {
        DatastoreSchemaClass c = dm.getSchemaEditor().findClass("Person", dm.getPrimaryDatastoreInfo());
        DatastoreObject o = c.newInstance(dm);
        o.writeObject(c.findField("name"), name);
        return o;
    }

    private String url(String db) {
        // The tools take a database as name@host:port.
        return db + "@localhost:" + server.getPort();
    }

    private static String output(Runnable r) {
        // System.out is restored in finally, so a tool that throws does not leave later output
        // captured.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            r.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    private String dbreader(final String... args) {
        return output(new Runnable() {
            public void run() {
                DBReader.main(args);
            }
        });
    }

    @Test
    public void dbreaderShowsAClassInCursorBatches() {
        // The listing must name the class and show each object as "##  [LOID : Person]" with its
        // name, then end with done.
        String out = dbreader("-d", url("rdb"), "-u", StandIn.USER, "-c", "Person", "-i", "-ib", "-n", "2");
        assertTrue(out, out.contains("====== Class: 'Person' ======"));
        long[] all = {ann, bob, carl};
        for (int i = 0; i < all.length; i++) {
            assertTrue(out, out.contains("##  [" + DatastoreLoid.asString(all[i]) + " : Person]"));
        }
        assertTrue(out, out.contains("Ann") && out.contains("Bob") && out.contains("Carl"));
        assertFalse(out, out.contains("Address]"));
        assertTrue(out, out.trim().endsWith("done"));

        // -it runs the check mode, and none of the three objects may be reported broken.
        String test = dbreader("-d", url("rdb"), "-u", StandIn.USER, "-c", "Person", "-it");
        assertFalse(test, test.contains("broken"));
        assertTrue(test, test.trim().endsWith("done"));
    }

    @Test
    public void dbreaderRepairWritesAndCommits() {
        // Ann is chosen by her LOID string, and only her friends field is repaired.
        String out = dbreader("-d", url("rdb"), "-u", StandIn.USER, "-o", DatastoreLoid.asString(ann),
                "-rf", "-f", "friends");
        assertTrue(out, out.contains("Repair done"));
        // A new transaction is begun because setUp committed; the query must see the tool's
        // commit, with all three friends fields now empty, ann's included.
        dm.beginTransaction();
        DatastoreQuery q = new DatastoreQuery("Person");
        q.setExpression(new Expression(Operator.IS_EMPTY, new SubExpression(new Field("friends"))));
        Object[] r = dm.executeQuery(q, DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0);
        long[] loids = new long[r.length];
        for (int i = 0; i < r.length; i++) {
            loids[i] = ((DatastoreLoid) r[i]).value();
        }
        java.util.Arrays.sort(loids);
        long[] expected = {ann, bob, carl};
        java.util.Arrays.sort(expected);
        assertArrayEquals(expected, loids);
        dm.commitTransaction();
    }

    @Test
    public void comparedbClassesOnTwoDatabases() throws Exception {
        // The administration connection names no database, only a host and port.
        ConnectionInfo admin = new ConnectionInfo(
                new DatabaseFactoryImpl().newDatabaseInstance("", "localhost", server.getPort()), StandIn.USER, "");
        new ServerAdministration(admin).copyDB("rdb", "rdb2", false, false, false, null, null, false);
        // Comparing a fresh copy must return normally.
        Comparedb.main(new String[] {"-classes", "Person", url("rdb"), url("rdb2")});

        // an Address only in rdb2: Person still compares equal, Address does not
        DatastoreManagerFactory f2 = new DatastoreManagerFactory(StandIn.info(server, "rdb2", StandIn.USER, ""), null);
        DatastoreManager dm2 = f2.getDatastoreManager();
        try {
            dm2.beginTransaction();
            DatastoreSchemaClass c = dm2.getSchemaEditor().findClass("Address", dm2.getPrimaryDatastoreInfo());
            DatastoreObject o = c.newInstance(dm2);
            o.writeObject(c.findField("city"), "Oslo");
            dm2.groupWriteObjects(new DatastoreObject[] {o}, (short) 0);
            dm2.commitTransaction();
        } finally {
            // The second connection is closed before Comparedb runs again.
            dm2.close();
            f2.close();
        }
        Comparedb.main(new String[] {"-classes", "Person", url("rdb"), url("rdb2")});
        try {
            Comparedb.main(new String[] {"-classes", "Address", url("rdb"), url("rdb2")});
            // fail throws an AssertionError, which the RuntimeException catch below does not take.
            fail("an object only in rdb2 compares equal");
        } catch (RuntimeException expected) {
            // Only a positive error code is checked, not a particular one.
            assertEquals(true, StandIn.code(expected) > 0);
        }
    }
}
