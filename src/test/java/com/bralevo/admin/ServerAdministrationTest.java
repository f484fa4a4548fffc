/*
 * Tests ServerAdministration against a database server that StandIn.start launches before each
 * test and stops after it, so databases made in one test cannot reach another. Databases are
 * created, checked and removed in two ways: by name, host and port, and by a connection URL
 * string. Failures are checked through the error codes that StandIn.code reads from their
 * exceptions. A password set at creation must then decide whether a connection succeeds.
 */
package com.bralevo.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.odbms.DatastoreManagerFactory;
import com.bralevo.odbms.StandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.dbserver.Server;

/** com.bralevo.admin.ServerAdministration against the database server stand-in. */
public class ServerAdministrationTest {

    private Server server;
    private int port;

    @Before
    public void setUp() throws Exception {
        // The port is read from the running server rather than assumed, and every call below uses
        // it.
        server = StandIn.start();
        port = server.getPort();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void createVerifyAndRemoveByNameAndByUrl() throws Exception {
        ServerAdministration.createDatabase("adm1", "localhost", port, DatabaseType.GROUP, false, false, null, null);
        ServerAdministration.createDatabase("bralevo:adm2@localhost:" + port);
        // Both ways of addressing must see the databases just created, and an unknown name must
        // report false rather than throw.
        assertTrue(ServerAdministration.verifyDatabaseExists("adm1", "localhost", port));
        assertTrue(ServerAdministration.verifyDatabaseExists("bralevo:adm2@localhost:" + port));
        assertFalse(ServerAdministration.verifyDatabaseExists("nosuch", "localhost", port));
        ServerAdministration.removeDatabase("adm1", "localhost", port, true, null, null);
        ServerAdministration.removeDatabase("bralevo:adm2@localhost:" + port);
        assertFalse(ServerAdministration.verifyDatabaseExists("adm1", "localhost", port));
        assertFalse(ServerAdministration.verifyDatabaseExists("bralevo:adm2@localhost:" + port));
    }

    @Test
    public void creatingTwiceGives7096() throws Exception {
        ServerAdministration.createDatabase("twice", "localhost", port, DatabaseType.GROUP, false, false, null, null);
        try {
            ServerAdministration.createDatabase("twice", "localhost", port, DatabaseType.GROUP, false, false, null, null);
            // Reached only if the second create does not throw; the catch then requires the code
            // 7096.
            fail();
        } catch (ServerAdministrationException e) {
            assertEquals(7096, StandIn.code(e));
        }
    }

    @Test
    public void removingUnknownGives7001() {
        try {
            ServerAdministration.removeDatabase("ghost", "localhost", port, true, null, null);
            fail();
        } catch (ServerAdministrationException e) {
            assertEquals(7001, StandIn.code(e));
        }
    }

    @Test
    public void wrongPasswordOnConnectIsRefused() throws Exception {
        // The database gets an owner and password here, so later connections to it must
        // authenticate.
        ServerAdministration.createDatabase("locked", "localhost", port, DatabaseType.GROUP, false, false, "owner", "right");
        try {
            // A wrong password must throw a RuntimeException carrying code 7081. The right
            // password, tried afterwards, must connect, which ties the refusal to the password
            // alone.
            new DatastoreManagerFactory(StandIn.info(server, "locked", "owner", "wrong"), null).getDatastoreManager();
            fail();
        } catch (RuntimeException e) {
            assertEquals(7081, StandIn.code(e));
        }
        new DatastoreManagerFactory(StandIn.info(server, "locked", "owner", "right"), null).getDatastoreManager().close();
    }
}
