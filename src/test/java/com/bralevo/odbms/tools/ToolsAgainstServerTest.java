/*
 * Drives the database tools through their main methods against a fresh server for each test,
 * naming databases as name@localhost:port. Failures surface as RuntimeExceptions, and fails and
 * connect turn them into the numeric code from StandIn.code, or 0 on success, so each step is
 * checked by the code the next call returns. The tests cover creating and removing databases,
 * volumes and users, DBReader over single objects, and replicas with Comparedb.
 */
package com.bralevo.odbms.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.DatastoreManagerFactory;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaModel;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import com.bralevo.odbms.StandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.dbserver.Server;

/** The command-line tools, run through their main, against the database server stand-in. */
public class ToolsAgainstServerTest {

    private Server server;
    private String at;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // Suffix appended to each database name passed to the tools.
        at = "@localhost:" + server.getPort();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns 0 when r completes and otherwise its error code; exceptions other than
     * RuntimeException pass through.
     */
    private static int fails(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            return StandIn.code(e);
        }
        return 0;
    }

    /**
     * Returns 0 only if a DatastoreManager can be obtained; the factory is closed in finally
     * either way, and skipped if construction itself threw.
     */
    private int connect(String db, String user, String password) {
        DatastoreManagerFactory f = null;
        try {
            f = new DatastoreManagerFactory(StandIn.info(server, db, user, password), null);
            f.getDatastoreManager().close();
            return 0;
        } catch (RuntimeException e) {
            return StandIn.code(e);
        } finally {
            if (f != null) {
                f.close();
            }
        }
    }

    @Test
    public void makeCreateStopStartAndRemove() {
        Makedb.main(new String[] {"-g", "t1" + at});
        Makedb.main(new String[] {"-p", "t2" + at});
        // With -p, the registry entry has the type personal.
        assertEquals("personal", server.getRegistry().get("t2").getType());
        // Making t1 a second time must fail with 7096.
        assertEquals(7096, fails(new Runnable() {
            public void run() {
                Makedb.main(new String[] {"-g", "t1" + at});
            }
        }));
        Createdb.main(new String[] {"t1" + at});
        assertEquals(0, connect("t1", StandIn.USER, ""));
        Stopdb.main(new String[] {"t1" + at});
        // After Stopdb a connection fails with 4082, and after Startdb it works again.
        assertEquals(4082, connect("t1", StandIn.USER, ""));
        Startdb.main(new String[] {"t1" + at});
        assertEquals(0, connect("t1", StandIn.USER, ""));
        Removedb.main(new String[] {"t1" + at});
        // A second Removedb must fail with 7001, the same code connect gives for rep after
        // Removereplica below.
        assertEquals(7001, fails(new Runnable() {
            public void run() {
                Removedb.main(new String[] {"t1" + at});
            }
        }));
    }

    @Test
    public void addvolDbuserAndDbinfo() {
        Makedb.main(new String[] {"-g", "t3" + at});
        Createdb.main(new String[] {"t3" + at});
        // The same volume v1 with the long option spellings; after the short-form Addvol it must
        // fail with 7039.
        final String[] vol = {"-volName", "v1", "-volPath", "/tmp/v1", "-volSize", "1G", "-extSize", "4", "t3" + at};
        Addvol.main(new String[] {"-n", "v1", "-p", "/tmp/v1", "-s", "1G", "-e", "4", "t3" + at});
        assertEquals(7039, fails(new Runnable() {
            public void run() {
                Addvol.main(vol);
            }
        }));
        Dbuser.main(new String[] {"-add", "-n", "bob", "-passwd", "pw1", "-m", "rw", "-role", "NORMAL", "t3" + at});
        assertEquals(0, connect("t3", "bob", "pw1"));
        // With the old password given, the change takes effect: pw1 now fails with 7081 and pw2
        // works.
        Dbuser.main(new String[] {"-chpasswd", "-n", "bob", "-opasswd", "pw1", "-passwd", "pw2", "t3" + at});
        assertEquals(7081, connect("t3", "bob", "pw1"));
        assertEquals(0, connect("t3", "bob", "pw2"));
        // carol is added without a password and then given pw3 without -opasswd.
        Dbuser.main(new String[] {"-add", "-n", "carol", "t3" + at});
        Dbuser.main(new String[] {"-chpasswd", "-n", "carol", "-passwd", "pw3", "t3" + at});
        assertEquals(0, connect("t3", "carol", "pw3"));
        Dbinfo.main(new String[] {"-d", "t3" + at});
        // After Dbinfo -d, bob's connection fails with 7245 although his password is right; after
        // Dbinfo -m and the deletion it fails with 3031 instead.
        assertEquals(7245, connect("t3", "bob", "pw2"));
        Dbinfo.main(new String[] {"-m", "t3" + at});
        Dbuser.main(new String[] {"-delete", "-n", "bob", "t3" + at});
        assertEquals(3031, connect("t3", "bob", "pw2"));
    }

    /** DBReader shows objects given by LOID (a null string is healthy), exports the broken ones (-ef) and reads that file (-of). */
    @Test
    public void dbReaderReadsByLoidAndExportsBrokenObjects() throws Exception {
        StandIn.create(server, "rd");
        DatastoreManagerFactory f = new DatastoreManagerFactory(StandIn.info(server, "rd", StandIn.USER, ""), null);
        DatastoreManager dm = f.getDatastoreManager();
        UserSchemaModel m = new UserSchemaModel();
        new UserSchemaClass("Note", null, m).newField("text", String.class);
        dm.beginTransaction();
        dm.getSchemaEditor().define(m, true, 0);
        dm.commitTransaction();
        dm.beginTransaction();
        DatastoreSchemaClass c = dm.getSchemaEditor().findClass("Note", dm.getPrimaryDatastoreInfo());
        DatastoreObject ok = c.newInstance(dm);
        DatastoreObject bad = c.newInstance(dm);
        DatastoreObject none = c.newInstance(dm);
        ok.writeObject(c.findField("text"), "fine");
        // A null string, which DBReader must not report as broken.
        none.writeObject(c.findField("text"), null);
        bad.writeObject(c.findField("text"), "soon broken");
        // Writes the int 1 << 20 (1048576) at the text field's storage offset over the string just
        // written, so DBReader must report this object as broken.
        bad.writeInt(c.findField("text").getStorageOffset(), 1 << 20);
        dm.groupWriteObjects(new DatastoreObject[] {ok, bad, none}, (short) 0);
        dm.commitTransaction();
        // The manager and factory are closed before DBReader opens its own connection.
        dm.close();
        f.close();
        String okLoid = DatastoreLoid.asString(ok.getLOID());
        String badLoid = DatastoreLoid.asString(bad.getLOID());
        String noneLoid = DatastoreLoid.asString(none.getLOID());

        File errors = File.createTempFile("broken", ".loids");
        errors.deleteOnExit();
        // All three objects are read by LOID in one run, and the broken ones are written to the
        // temporary file.
        String out = captured(new String[] {"-d", "rd" + at, "-o", okLoid, badLoid, noneLoid, "-if", "-e", "-ef", errors.getPath()});
        assertTrue(out, out.contains("text                               5=\"fine\""));
        assertTrue(out, out.contains("[" + badLoid + ":] seems to be broken"));
        assertFalse(out, out.contains("[" + noneLoid + ":] seems to be broken"));
        assertTrue(out, out.contains("Corrupted count: 1"));
        BufferedReader exported = new BufferedReader(new FileReader(errors));
        // The file holds exactly the bad LOID on one line and nothing after it.
        assertEquals(badLoid, exported.readLine());
        assertEquals(null, exported.readLine());

        // -of reads the LOIDs from that file, so only the bad object is listed and ok's LOID must
        // not appear.
        out = captured(new String[] {"-d", "rd" + at, "-of", errors.getPath(), "-il"});
        assertTrue(out, out.contains("##  [" + badLoid + " : Note]"));
        assertFalse(out, out.contains(okLoid));
    }

    /**
     * Runs DBReader with System.out redirected to a buffer and restored in finally, even if the
     * tool throws.
     */
    private static String captured(String[] args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            DBReader.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void replicaCompareAndRemoveReplica() throws Exception {
        StandIn.create(server, "src");
        StandIn.create(server, "other");
        DatastoreManagerFactory f = new DatastoreManagerFactory(StandIn.info(server, "src", StandIn.USER, ""), null);
        com.bralevo.odbms.DatastoreManager dm = f.getDatastoreManager();
        dm.beginTransaction();
        com.bralevo.odbms.model.UserSchemaModel m = new com.bralevo.odbms.model.UserSchemaModel();
        // src gets a Thing class while other stays empty, so the two differ.
        new com.bralevo.odbms.model.UserSchemaClass("Thing", null, m).newField("label", String.class);
        dm.getSchemaEditor().define(m, true, 0);
        dm.commitTransaction();
        dm.close();
        f.close();

        Createreplica.main(new String[] {"src" + at, "rep" + at});
        // The replica must compare equal to src by value.
        Comparedb.main(new String[] {"-value", "src" + at, "rep" + at});
        // Comparing src with other must fail with 7225.
        assertEquals(7225, fails(new Runnable() {
            public void run() {
                Comparedb.main(new String[] {"src" + at, "other" + at});
            }
        }));
        Removereplica.main(new String[] {"rep" + at});
        // Once removed, the replica can no longer be connected to.
        assertEquals(7001, connect("rep", StandIn.USER, ""));
    }
}
