/*
 * Drives DatastoreManager and its factory through schema, object, lock, timestamp, pooling and
 * multi-database jobs against a server that is started fresh for each test. setUp starts the
 * server, creates database "dmt", opens a factory and a manager from it and defines the
 * Person/Address schema; tearDown closes the manager, then the factory, then stops the server.
 * Helpers build the schema model, define it in its own transaction, create unsaved Person objects
 * and load objects by LOID. Most tests wrap their work between beginTransaction and
 * commitTransaction or rollbackTransaction, and several open a second manager to see what one
 * connection does to another.
 */
package com.bralevo.odbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.odbms.info.DBActivityInfo;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.SchemaIndexType;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaModel;
import com.bralevo.odbms.model.schema.AddFieldEdit;
import com.bralevo.odbms.model.schema.RemoveFieldEdit;
import com.bralevo.odbms.model.schema.RenameFieldEdit;
import com.bralevo.odbms.model.schema.SchemaEdit;
import com.bralevo.odbms.model.schema.SchemaEditCollection;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.dbserver.Server;

/** The client library's jobs against the database server stand-in. */
public class DatastoreManagerTest {

    /**
     * Per-test state: setUp replaces all three before every test, so nothing stored by one test is
     * seen by the next.
     */
    private Server server;
    private DatastoreManagerFactory factory;
    private DatastoreManager dm;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.create(server, "dmt");
        factory = new DatastoreManagerFactory(StandIn.info(server, "dmt", StandIn.USER, ""), null);
        dm = factory.getDatastoreManager();
        // Defining the schema here lets every test find Person and Address without setting them up
        // itself.
        define(dm, model(false));
    }

    @After
    public void tearDown() {
        // The null checks let tearDown still reach server.stop() when setUp failed before the
        // manager or factory was assigned.
        if (dm != null) {
            dm.close();
        }
        if (factory != null) {
            factory.close();
        }
        server.stop();
    }

    /** Person has a string, a reference to Address and a list of Persons; Address has a string. */
    private static UserSchemaModel model(boolean withAge) {
        UserSchemaModel m = new UserSchemaModel();
        UserSchemaClass address = new UserSchemaClass("Address", null, m);
        address.newField("city", String.class);
        UserSchemaClass person = new UserSchemaClass("Person", null, m);
        person.newField("name", String.class);
        person.newField("address", address);
        person.newListField("friends", person);
        if (withAge) {
            person.newField("age", int.class);
        }
        return m;
    }

    /**
     * Runs the definition in a transaction of its own and commits it, so the schema is in place
     * for every later transaction on that manager.
     */
    private static void define(DatastoreManager dm, UserSchemaModel m) {
        dm.beginTransaction();
        dm.getSchemaEditor().define(m, true, 0);
        dm.commitTransaction();
    }

    /**
     * Looked up anew on each call rather than kept, so after evolve, index changes or drop it
     * returns the stored class as it now is, and null once Person is dropped.
     */
    private DatastoreSchemaClass person() {
        return dm.getSchemaEditor().findClass("Person", dm.getPrimaryDatastoreInfo());
    }

    /**
     * The object exists only on the client until it is passed to groupWriteObjects; only its name
     * is set, other fields keep their defaults.
     */
    private DatastoreObject newPerson(String name) {
        DatastoreSchemaClass c = person();
        DatastoreObject o = c.newInstance(dm);
        o.writeString(c.findField("name"), name);
        return o;
    }

    /**
     * Builds an empty object for the LOID and reads it without locking; a false from readObject
     * means no stored object, so callers get null, as the delete and rollback tests rely on. Each
     * successful read in this file is followed by connectAndInitTimestampFromBytes before any
     * field is read.
     */
    private DatastoreObject load(long loid) {
        DatastoreObject o = new DatastoreObject(loid, dm.getPrimaryDatastoreInfo());
        if (!dm.readObject(o, DataStoreLockMode.NOLOCK, (short) 0)) {
            return null;
        }
        o.connectAndInitTimestampFromBytes(dm, dm.getPrimaryDatastoreInfo());
        return o;
    }

    /**
     * Uses the loaded object's own schema class, so it works for any class with a name field, not
     * only the current Person.
     */
    private static String name(DatastoreObject o) {
        return o.readString(o.getSchemaClass().findField("name"));
    }

    @Test
    public void schemaDefineFindEvolveRenameAndIndex() {
        DatastoreSchemaClass p = person();
        assertNotNull(p);
        assertNotNull(p.findField("friends"));
        assertNotNull(dm.getSchemaEditor().findClass("Address", dm.getPrimaryDatastoreInfo()));
        dm.beginTransaction();
        DatastoreObject old = newPerson("Old");
        // Old is stored under the first schema so the test can check that an object written before
        // evolution still reads after it.
        dm.groupWriteObjects(new DatastoreObject[] {old}, (short) 0);
        dm.commitTransaction();

        dm.beginTransaction();
        UserSchemaModel evolved = model(true);
        // define with false hands back the edit collections instead of applying the new model;
        // evolve then applies them to the stored schema.
        dm.getSchemaEditor().evolve(evolved, dm.getSchemaEditor().define(evolved, false, 0));
        dm.commitTransaction();
        assertNotNull(person().findField("age"));
        dm.beginTransaction();
        assertEquals("Old", name(load(old.getLOID())));
        // age was never written for Old, yet reads as 0: the added int field comes back at its
        // zero value for objects stored before it existed.
        assertEquals(0, load(old.getLOID()).readInt(person().findField("age")));
        dm.commitTransaction();

        dm.beginTransaction();
        DatastoreSchemaField[] fields = {person().findField("name")};
        // The index is built over the name field alone; fresh person() lookups after each commit
        // show it present and then gone.
        dm.getSchemaEditor().createIndex("byName", person(), fields, SchemaIndexType.BTREE_INDEX);
        dm.commitTransaction();
        assertNotNull(person().getIndex("byName"));
        dm.beginTransaction();
        dm.getSchemaEditor().dropIndex(person().getIndex("byName"));
        dm.commitTransaction();
        assertNull(person().getIndex("byName"));

        dm.beginTransaction();
        dm.getSchemaEditor().renameClass(dm.getSchemaEditor().findClass("Address", dm.getPrimaryDatastoreInfo()), "Place");
        dm.commitTransaction();
        assertNotNull(dm.getSchemaEditor().findClass("Place", dm.getPrimaryDatastoreInfo()));

        dm.beginTransaction();
        // Dropping Person is checked by findClass returning null through person().
        dm.getSchemaEditor().drop(new String[] {"Person"}, true, 0);
        dm.commitTransaction();
        assertNull(person());
    }

    @Test
    public void objectsWriteReadChangeAndDelete() {
        dm.beginTransaction();
        // A freshly issued LOID from the primary datastore is never 0.
        long loid = dm.getNewLoid(dm.getPrimaryDatastoreInfo());
        assertTrue(loid != 0);
        DatastoreObject ann = newPerson("Ann");
        DatastoreObject bob = newPerson("Bob");
        // A null result from a group write means every object in the array was written.
        assertNull(dm.groupWriteObjects(new DatastoreObject[] {ann, bob}, (short) 0));
        dm.commitTransaction();

        dm.beginTransaction();
        DatastoreObject a = load(ann.getLOID());
        assertEquals("Ann", name(a));
        // Both objects start empty and are filled by one group read with read locks; null again
        // means all were found, and only the one whose field is read gets connected.
        DatastoreObject[] both = {new DatastoreObject(ann.getLOID(), dm.getPrimaryDatastoreInfo()),
            new DatastoreObject(bob.getLOID(), dm.getPrimaryDatastoreInfo())};
        assertNull(dm.groupReadObjects(both, DataStoreLockMode.RLOCK, (short) 0));
        both[1].connectAndInitTimestampFromBytes(dm, dm.getPrimaryDatastoreInfo());
        assertEquals("Bob", name(both[1]));

        // A loaded object is allocated before a field is changed, the same order the second
        // manager uses in staleTimestampIsReported.
        a.allocate();
        a.writeString(a.getSchemaClass().findField("name"), "Anna");
        dm.groupWriteObjects(new DatastoreObject[] {a}, (short) 0);
        dm.commitTransaction();
        dm.beginTransaction();
        assertEquals("Anna", name(load(ann.getLOID())));

        // deleteObject reports true for an object that exists; the group delete handles Bob, and
        // both then load as null in a new transaction.
        assertTrue(dm.deleteObject(load(ann.getLOID())));
        dm.groupDeleteObjects(new DatastoreObject[] {load(bob.getLOID())}, (short) 0);
        dm.commitTransaction();
        dm.beginTransaction();
        assertNull(load(ann.getLOID()));
        assertNull(load(bob.getLOID()));
        dm.commitTransaction();
    }

    @Test
    public void rolledBackWriteIsGone() {
        dm.beginTransaction();
        DatastoreObject o = newPerson("Gone");
        dm.groupWriteObjects(new DatastoreObject[] {o}, (short) 0);
        // Inside its own transaction the uncommitted write is already readable; after rollback the
        // same LOID is not found.
        assertNotNull(load(o.getLOID()));
        dm.rollbackTransaction();
        dm.beginTransaction();
        assertNull(load(o.getLOID()));
        dm.commitTransaction();
    }

    @Test
    public void locksActivityInfoAndDbParameter() {
        dm.beginTransaction();
        DatastoreObject a = newPerson("A");
        DatastoreObject b = newPerson("B");
        dm.groupWriteObjects(new DatastoreObject[] {a, b}, (short) 0);
        dm.commitTransaction();
        dm.beginTransaction();
        // dm takes a write lock on A and a read lock on B, so the activity info counts two locks
        // and one transaction, under the user it connected as.
        dm.lockObject(load(a.getLOID()), DataStoreLockMode.WLOCK, (short) 0);
        dm.groupLockObjects(new DatastoreObject[] {load(b.getLOID())}, DataStoreLockMode.RLOCK, (short) 0);
        DBActivityInfo info = dm.getActivityInfo(null, null, null, dm.getPrimaryDatastoreInfo());
        assertEquals(2, info.getDBLockInfo().length);
        assertEquals(1, info.getDBTransactionInfo().length);
        assertEquals(StandIn.USER, info.getDBConnectInfo()[0].getUserName());
        // The wait check below expects the conflicting lock request to take at least 1000 ms, so
        // this value is counted in whole seconds.
        dm.setDbParameter("lock_wait_timeout", "1", true, dm.getPrimaryDatastoreInfo());

        // A separate factory gives this manager its own connection and transaction, so its lock
        // requests compete with dm's.
        DatastoreManager other = new DatastoreManagerFactory(StandIn.info(server, "dmt", StandIn.USER, ""), null)
                .getDatastoreManager();
        try {
            other.beginTransaction();
            DatastoreObject theirs = new DatastoreObject(a.getLOID(), other.getPrimaryDatastoreInfo());
            long start = System.currentTimeMillis();
            try {
                // A write lock on A conflicts with dm's write lock and must end in
                // SM_LOCK_TIMEDOUT; fail() catches a lock that is granted instead.
                other.lockObject(theirs, DataStoreLockMode.WLOCK, (short) 0);
                fail();
            } catch (DatastoreException e) {
                assertEquals(DatastoreErrorCodes.SM_LOCK_TIMEDOUT, e.getDatastoreErrorCode());
            }
            assertTrue(System.currentTimeMillis() - start >= 1000);
            // A read lock on B is granted even though dm holds a read lock on it, since read locks
            // do not block each other.
            other.groupLockObjects(new DatastoreObject[] {new DatastoreObject(b.getLOID(), other.getPrimaryDatastoreInfo())},
                    DataStoreLockMode.RLOCK, (short) 0);
            other.commitTransaction();
        } finally {
            other.close();
        }
        // dm commits only after the other manager is closed, keeping its locks in force for the
        // whole conflict check.
        dm.commitTransaction();
    }

    @Test
    public void staleTimestampIsReported() {
        dm.beginTransaction();
        DatastoreObject o = newPerson("T");
        dm.groupWriteObjects(new DatastoreObject[] {o}, (short) 0);
        dm.commitTransaction();

        dm.beginTransaction();
        DatastoreObject mine = load(o.getLOID());
        // A null result means the loaded object's timestamp still matches the stored one.
        assertNull(dm.groupCheckTimestamps(new DatastoreObject[] {mine}, DataStoreLockMode.NOLOCK));
        dm.commitTransaction();

        // A second manager from the same factory rewrites the object and commits, so the copy held
        // in mine becomes out of date.
        DatastoreManager other = factory.getDatastoreManager();
        try {
            other.beginTransaction();
            DatastoreObject theirs = new DatastoreObject(o.getLOID(), other.getPrimaryDatastoreInfo());
            other.readObject(theirs, DataStoreLockMode.NOLOCK, (short) 0);
            theirs.connectAndInitTimestampFromBytes(other, other.getPrimaryDatastoreInfo());
            theirs.allocate();
            theirs.writeString(theirs.getSchemaClass().findField("name"), "changed");
            other.groupWriteObjects(new DatastoreObject[] {theirs}, (short) 0);
            other.commitTransaction();
        } finally {
            other.close();
        }

        dm.beginTransaction();
        // Now the check reports the object, with its LOID as the first entry of objects.
        GroupOperationResult stale = dm.groupCheckTimestamps(new DatastoreObject[] {mine}, DataStoreLockMode.NOLOCK);
        assertNotNull(stale);
        assertEquals(o.getLOID(), stale.objects[0]);
        dm.commitTransaction();
    }

    @Test
    public void missingObjectIsNotFound() {
        dm.beginTransaction();
        // A LOID that was issued but never written reads as missing: readObject returns false and
        // a group read lists it in objectsNotFound.
        long loid = dm.getNewLoid(dm.getPrimaryDatastoreInfo());
        assertFalse(dm.readObject(new DatastoreObject(loid, dm.getPrimaryDatastoreInfo()), DataStoreLockMode.NOLOCK, (short) 0));
        GroupOperationResult r = dm.groupReadObjects(
                new DatastoreObject[] {new DatastoreObject(loid, dm.getPrimaryDatastoreInfo())}, DataStoreLockMode.NOLOCK, (short) 0);
        assertEquals(loid, r.objectsNotFound[0]);
        dm.commitTransaction();
    }

    @Test
    public void schemaMismatchIsReported() {
        dm.beginTransaction();
        // Comparing the evolved model without applying it marks the first collection as needing
        // evolution while the stored Person still has no age field; the rollback discards the
        // transaction.
        SchemaEditCollection[] edits = dm.getSchemaEditor().define(model(true), false, 0);
        assertTrue(edits[0].isEvolutionRequired());
        assertNull(person().findField("age"));
        dm.rollbackTransaction();
    }

    @Test
    public void subclassFieldMayHideSuperclassField() {
        UserSchemaModel m = new UserSchemaModel();
        UserSchemaClass base = new UserSchemaClass("Base", null, m);
        base.newField("x", int.class);
        new UserSchemaClass("Sub", new UserSchemaClass[] {base}, m).newField("x", String.class);
        define(dm, m);
        // Sub keeps its own x as well as Base's, so it has two fields rather than one replacing
        // the other.
        assertEquals(2, dm.getSchemaEditor().findClass("Sub", dm.getPrimaryDatastoreInfo()).getFields().length);
    }

    @Test
    public void editsOfOneClassKeepTheirRankAmongOtherClasses() {
        SchemaEditCollection c = new SchemaEditCollection();
        SchemaEdit rename = new RenameFieldEdit("Person", "name", "title");
        SchemaEdit remove = new RemoveFieldEdit("Person", "friends");
        c.add(rename);
        c.add(new AddFieldEdit("Address", "zip"));
        c.add(remove);
        // Ordering is done against the unevolved model; only the relative order of the two Person
        // edits is asserted, with the removal ahead of the rename though it was added later.
        List<SchemaEdit> ordered = Arrays.asList(c.getOrderedEdits(model(false)));
        assertTrue(ordered.indexOf(remove) < ordered.indexOf(rename));
    }

    /** An enum whose toString is not its constant name. */
    enum Size { SMALL { public String toString() { return "small"; } } }

    @Test
    public void enumWithOwnToStringReadsBack() {
        UserSchemaModel m = new UserSchemaModel();
        new UserSchemaClass("Box", null, m).newField("size", Size.class);
        define(dm, m);
        dm.beginTransaction();
        DatastoreSchemaClass c = dm.getSchemaEditor().findClass("Box", dm.getPrimaryDatastoreInfo());
        DatastoreObject o = c.newInstance(dm);
        o.writeObject(c.findField("size"), Size.SMALL);
        dm.groupWriteObjects(new DatastoreObject[] {o}, (short) 0);
        dm.commitTransaction();
        dm.beginTransaction();
        assertEquals(Size.SMALL, load(o.getLOID()).readObject(c.findField("size")));
        dm.commitTransaction();
    }

    @Test
    public void nullPrimitiveArrayReadsBackAsNull() throws Exception {
        UserSchemaModel m = new UserSchemaModel();
        new UserSchemaClass("Scores", null, m).newField("values", int[].class);
        define(dm, m);
        dm.beginTransaction();
        DatastoreSchemaClass c = dm.getSchemaEditor().findClass("Scores", dm.getPrimaryDatastoreInfo());
        DatastoreObject o = c.newInstance(dm);
        // The int array field is written as null rather than as an empty array.
        o.writeObject(c.findField("values"), null);
        dm.groupWriteObjects(new DatastoreObject[] {o}, (short) 0);
        dm.commitTransaction();
        // The read goes through a separate factory and connection, and must give null, not an
        // empty array.
        DatastoreManagerFactory fresh = new DatastoreManagerFactory(StandIn.info(server, "dmt", StandIn.USER, ""), null);
        DatastoreManager other = fresh.getDatastoreManager();
        try {
            other.beginTransaction();
            DatastoreSchemaClass stored = other.getSchemaEditor().findClass("Scores", other.getPrimaryDatastoreInfo());
            DatastoreObject back = new DatastoreObject(o.getLOID(), other.getPrimaryDatastoreInfo());
            assertTrue(other.readObject(back, DataStoreLockMode.NOLOCK, (short) 0));
            back.connectAndInitTimestampFromBytes(other, other.getPrimaryDatastoreInfo());
            assertNull(back.readObject(stored.findField("values")));
            other.commitTransaction();
        } finally {
            other.close();
            fresh.close();
        }
    }

    @Test
    public void transactionOverTwoDatabases() throws Exception {
        StandIn.create(server, "dmt2");
        DatastoreManagerFactory both = new DatastoreManagerFactory(StandIn.info(server, "dmt", StandIn.USER, ""), null);
        // One factory connects to both databases; define sets up the schema through the manager
        // built from it.
        both.connect(StandIn.info(server, "dmt2", StandIn.USER, ""), null);
        DatastoreManager two = both.getDatastoreManager();
        try {
            define(two, model(false));
            // The first coordinated datastore is the one added by connect, dmt2; objects are
            // created from the class found there and in the primary, then written and committed
            // together in one group write.
            DatastoreInfo second = two.getCoordinatedDatastoreInfo()[0];
            two.beginTransaction();
            DatastoreSchemaClass c = two.getSchemaEditor().findClass("Person", second);
            DatastoreObject far = c.newInstance(two);
            far.writeString(c.findField("name"), "far");
            DatastoreObject near = newPersonIn(two);
            two.groupWriteObjects(new DatastoreObject[] {far, near}, (short) 0);
            two.commitTransaction();
            two.beginTransaction();
            // Each object is read back with the datastore info it was created in.
            assertTrue(two.readObject(new DatastoreObject(far.getLOID(), second), DataStoreLockMode.NOLOCK, (short) 0));
            assertTrue(two.readObject(new DatastoreObject(near.getLOID(), two.getPrimaryDatastoreInfo()), DataStoreLockMode.NOLOCK, (short) 0));
            two.commitTransaction();
        } finally {
            two.close();
            both.close();
        }
    }

    /**
     * Same as newPerson but for any manager, always in its primary datastore and with a fixed
     * name.
     */
    private static DatastoreObject newPersonIn(DatastoreManager m) {
        DatastoreSchemaClass c = m.getSchemaEditor().findClass("Person", m.getPrimaryDatastoreInfo());
        DatastoreObject o = c.newInstance(m);
        o.writeString(c.findField("name"), "near");
        return o;
    }

    @Test
    public void pooledConnectionsAreReused() {
        DatastoreManager second = factory.getDatastoreManager();
        // Closing the second manager hands its connection back, and the third still reads the
        // schema before the factory reports connection statistics.
        second.close();
        DatastoreManager third = factory.getDatastoreManager();
        third.beginTransaction();
        assertNotNull(third.getSchemaEditor().findClass("Person", third.getPrimaryDatastoreInfo()));
        third.commitTransaction();
        third.close();
        assertTrue(factory.getConnectionStatistics().length > 0);
    }

    /** A factory close refused while a transaction holds a connection leaves the pool usable. */
    @Test
    public void refusedFactoryCloseLeavesThePoolUsable() {
        dm.beginTransaction();
        try {
            // The close fails while dm's transaction holds a connection; dm must still be able to
            // commit and run another transaction afterwards.
            factory.close();
            fail();
        } catch (DatastoreException e) {
            // the pool still has an allocated connection
        }
        dm.commitTransaction();
        dm.beginTransaction();
        dm.commitTransaction();
    }

    /** A manager built directly names its statistics before its coordinator exists. */
    @Test
    public void directManagerWithStatisticsOn() {
        // The property is cleared in finally so later tests run without it; the test passes as
        // long as building and closing the manager throw nothing.
        System.setProperty("bralevo.statistics", "on");
        try {
            new DatastoreManagerImp(StandIn.info(server, "dmt", StandIn.USER, ""), null, null).close();
        } finally {
            System.clearProperty("bralevo.statistics");
        }
    }

    @Test
    public void disconnectingThePrimaryKeepsTheOtherDatastores() throws Exception {
        StandIn.create(server, "dmt2");
        DatastoreManager direct = new DatastoreManagerImp(StandIn.info(server, "dmt", StandIn.USER, ""), null, null);
        try {
            direct.connect(StandIn.info(server, "dmt2", StandIn.USER, ""), null);
            try {
                // Disconnecting the primary is refused with DatastoreException, and the connected
                // second datastore is still listed afterwards.
                direct.disconnect(direct.getPrimaryDatastoreInfo());
                fail();
            } catch (DatastoreException expected) {
            }
            assertEquals(1, direct.getCoordinatedDatastoreInfo().length);
        } finally {
            direct.close();
        }
    }

    @Test
    public void directManagerGivesTheStateOfANamedDatastore() throws Exception {
        StandIn.create(server, "dmt2");
        DatastoreManagerImp direct = new DatastoreManagerImp(StandIn.info(server, "dmt", StandIn.USER, ""), null, null);
        try {
            DatastoreInfo second = direct.connect(StandIn.info(server, "dmt2", StandIn.USER, ""), null);
            direct.beginTransaction();
            // Within one transaction, the state asked for by the second database's name must equal
            // the state returned for a null name.
            assertEquals(direct.getFTSState(null), direct.getFTSState(second.getDatabase()));
        } finally {
            direct.close();
        }
    }
}
