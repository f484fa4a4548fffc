// Stand-in for the database server: in-memory, for tests and local runs only.
// It checks no licence and keeps everything in memory for as long as it runs.
package stubs.dbserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The service port: utility commands (RPC_UTILITY) and the first leg of RPC_CONNECT, which is
 * answered with the port of a fresh session listener for that one connection.
 * Listens on loopback only.
 *
 * <pre>
 *   Server s = Server.start(0);   // a free port
 *   int port = s.getPort();
 *   ...
 *   s.stop();
 * </pre>
 */
public final class Server {

    /** The default service port. */
    public static final int DEFAULT_PORT = 5019;

    private final ServerSocket listener;
    private final Registry registry = new Registry();
    private final Utilities utilities = new Utilities(registry);
    private final Set<Session> sessions = new HashSet<Session>();
    private final Set<ServerSocket> sessionListeners = new HashSet<ServerSocket>();
    private volatile boolean running = true;
    private boolean verbose;

    private Server(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts a stand-in on loopback at {@code port} (0 for a free one). */
    public static Server start(int port) throws IOException {
        final Server s = new Server(port);
        Thread t = new Thread(new Runnable() {
            public void run() {
                s.acceptLoop();
            }
        }, "dbserver-" + s.getPort());
        t.setDaemon(true);
        t.start();
        return s;
    }

    /** Usage: {@code Server [port]}; the default is BRALEVO_SERVICE_PORT or 5019. */
    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        String env = System.getenv("BRALEVO_SERVICE_PORT");
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else if (env != null && env.length() > 0) {
            port = Integer.parseInt(env);
        }
        Server s = start(port);
        s.verbose = true;
        System.out.println("Database server stand-in listening on " + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + s.getPort());
        while (s.running) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** The databases, for tests that look at the server's state. */
    public Registry getRegistry() {
        return registry;
    }

    /** Stops listening and ends every session. */
    public void stop() {
        running = false;
        try {
            listener.close();
        } catch (IOException e) {
            // closing anyway
        }
        List<Session> open;
        synchronized (this) {
            open = new ArrayList<Session>(sessions);
            for (ServerSocket ss : sessionListeners) {
                try {
                    ss.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
        }
        for (int i = 0; i < open.size(); i++) {
            open.get(i).end();
        }
    }

    void log(String line) {
        if (verbose) {
            System.out.println(line);
        }
    }

    synchronized void sessionClosed(Session s) {
        sessions.remove(s);
    }

    private void acceptLoop() {
        while (running) {
            final Socket s;
            try {
                s = listener.accept();
            } catch (IOException e) {
                break;
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    serve(s);
                }
            }, "dbserver-service");
            t.setDaemon(true);
            t.start();
        }
    }

    /** One request on the service port: a utility command or a first connect leg. */
    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            Wire.Frame f = new Wire.Frame(Wire.read(in, Wire.SERVICE_FRAME));
            ByteBuffer v = f.var();
            String db = Wire.string(v);
            String osUser = Wire.string(v);
            Wire.string(v);
            Wire.align(v, f.varOffset, 4);
            v.getInt();
            v.getInt();
            int used = v.position() - f.varOffset;
            if (f.numV > used + 10) {
                v.position(v.position() + 19);
                String command = Wire.string(v);
                try {
                    utilities.run(db, command);
                    log("utility on " + db + ": " + command + " -> ok");
                    Wire.write(out, Wire.reply(Wire.SERVICE_FRAME, 1, 0, 0, null, null, 0L, null, 0));
                } catch (Utilities.Failure e) {
                    log("utility on " + db + ": " + command + " -> " + e.code + " " + e.getMessage());
                    Wire.write(out, Wire.reply(Wire.SERVICE_FRAME, 1, 0, e.code, null, null, 0L, null, 0),
                            Wire.errorStack(e.code, e.getMessage()));
                }
            } else if (registry.get(db) == null) {
                log("connect to " + db + " by " + osUser + " -> 7001");
                Wire.write(out, Wire.reply(Wire.SERVICE_FRAME, 1, 0, Utilities.UT_DB_NOT_FOUND, null, null, 0L, null, 0),
                        Wire.errorStack(Utilities.UT_DB_NOT_FOUND, "database " + db + " does not exist"));
            } else {
                openSession(out, db);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    /** Opens a listener for one session on a free loopback port and names it in the reply. */
    private void openSession(OutputStream out, String db) throws IOException {
        final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        synchronized (this) {
            sessionListeners.add(ss);
        }
        try {
            ss.setSoTimeout(30000);
            Wire.write(out, Wire.reply(Wire.SERVICE_FRAME, 1, 0, 0, new int[2],
                    new short[] {(short) ss.getLocalPort(), 0}, 0L, null, 0));
            Socket c = ss.accept();
            c.setTcpNoDelay(true);
            Session session = new Session(this, c, db);
            synchronized (this) {
                if (!running) {
                    c.close();
                    return;
                }
                sessions.add(session);
            }
            Thread t = new Thread(session, "dbserver-session");
            t.setDaemon(true);
            t.start();
        } catch (SocketTimeoutException e) {
            // the client never came back
        } finally {
            synchronized (this) {
                sessionListeners.remove(ss);
            }
            ss.close();
        }
    }

    /** UT_GENERIC op 6: the locks, transactions and connections of one database. */
    byte[] activity(StoredDatabase db) {
        List<Session> open;
        synchronized (db) {
            open = new ArrayList<Session>(db.sessions);
        }
        ByteArrayOutputStream locks = new ByteArrayOutputStream();
        ByteArrayOutputStream txs = new ByteArrayOutputStream();
        ByteArrayOutputStream conns = new ByteArrayOutputStream();
        int nl = 0;
        int nt = 0;
        for (int i = 0; i < open.size(); i++) {
            Session s = open.get(i);
            nl += s.lockRecords(locks);
            byte[] t = s.transactionRecord();
            if (t != null) {
                nt++;
                txs.write(t, 0, t.length);
            }
            byte[] c = s.connectRecord();
            conns.write(c, 0, c.length);
        }
        ByteBuffer h = ByteBuffer.allocate(24);
        h.putInt(nl).putInt(24).putInt(nt).putInt(52).putInt(open.size()).putInt(916);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(h.array(), 0, 24);
        all.write(locks.toByteArray(), 0, locks.size());
        all.write(txs.toByteArray(), 0, txs.size());
        all.write(conns.toByteArray(), 0, conns.size());
        return all.toByteArray();
    }
}
