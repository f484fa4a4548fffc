/*
 * Opens a client session in two stages. send() connects to the host and port given at construction
 * and writes a request holding the database name, the local OS user name and a version string.
 * receive() reads the reply, takes a second port from its first two-byte value, closes the first
 * channel and opens a new one to that port. On the new channel it writes a connect request
 * (timeout, client process id, access flags, loid count, protocol version, socket addresses,
 * session, host, user, password) and reads back the values that the getters expose. send() must
 * run before receive(), which reuses the buffer and channel that send() creates.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * OBE Connect
 */
public final class RPC_CONNECT extends RPC {

    /**
     * Option bits for the options argument; receive() tests READ_ONLY_ACCESS in _options to decide
     * whether write access is requested.
     */
    public static final short NONE = 0x0000;
    public static final short READ_ONLY_ACCESS = 0x0001;

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_CONNECT.class);
    private static final String LOGNAME = RPC_CONNECT.class.getName();
    private final String _database;
    private final String _host;
    private final String _user;
    private final String _session;
    private final int _loids;
    private final int _timeout;
    private final short _options;
    private String _password;
    private final int _clientPID;
    /**
     * Starts as the port passed to the constructor; a successful receive() overwrites it with the
     * port named in the first reply, so getPort() then returns the second port.
     */
    private int _port;
    private short _dbid;
    private int _flags;
    private int _dbtype;
    private int _betype;
    private int _coordinator;
    private int _participant;
    /**
     * Set only when _loids is positive; otherwise stays 0.
     */
    private long _loid;
    private int _partnersProtocolVersion;
    /**
     * Built by send() and reused by receive() to read the first reply; receive() sets it to null
     * in its finally block, so each receive() needs a send() before it.
     */
    private ByteBuffer ssdmsg;
    private int _databaseLayoutVersion;
    /**
     * Stays 0 unless the second reply carries at least eight 4-byte values.
     */
    private int _schemaVersion = 0;
    /**
     * Read access is always requested and write access is added unless READ_ONLY_ACCESS is set;
     * O_CONNECT_INFO_TCP is written as the tag in front of the address and port block.
     */
    private static int DB_F_READ_ACCESS = 0x00000001;
    private static int DB_F_WRITE_ACCESS = 0x00000002;
    private static int O_CONNECT_INFO_TCP = 0x00000002;

    /**
     * Only stores the arguments; no network I/O happens until send(). connectTimeout is in
     * milliseconds, because receive() sends it divided by 1000. Logging masks the password as
     * "****".
     */
    public RPC_CONNECT(String database, String host, int port, String user
            , String password, String session, int loids, int connectTimeout
            , short options, int clientPID) {
        super(null);
        if (LOGGING)
            LOGGER.entering(LOGNAME,
                    "RPC_CONNECT(database, host, port, user, password, session, loids, connectTimeout, options)",
                    new Object[]{database, host, new Integer(port), user, "****", session, new Integer(loids),
                            new Integer(connectTimeout), new Short(options)});
        _database = database;
        _host = host;
        _port = port;
        _user = user;
        _password = password;
        _session = session;
        _loids = loids;
        _timeout = connectTimeout;
        _options = options;
        _clientPID = clientPID;
        if (LOGGING) LOGGER.exiting(LOGNAME, "RPC_CONNECT()");
    }

    public final void send() throws IOException {
        if (LOGGING) LOGGER.entering(LOGNAME, "send");
        if (LOGGING) LOGGER.info("Sending request to ssd");
        if (LOGGING) LOGGER.log(
                Level.FINER,
                "Opening connection to ssd using port # [{0}]"
                , new Integer(_port)
        );
        // Blocking connect to the first service; this channel is replaced in receive().
        _sc = SocketChannel.open(new InetSocketAddress(_host, _port));

        // Payload layout: three strings, alignment to a 4-byte boundary, the ints 1 and 256, then
        // 10 bytes of padding, all inside a 2024-byte buffer.
        ByteBuffer bytes = ByteUtil.allocate(2024);
        ByteUtil.putString(bytes, _database, -1);
        ByteUtil.putString(bytes, System.getProperty("user.name"), -1);
        ByteUtil.putString(bytes, "8.0.0", -1);
        ByteUtil.align(bytes, (byte) 4);
        bytes.putInt(1);
        bytes.putInt(256);
        ByteUtil.pad(bytes, 10);
        int[] is = new int[2];
        short[] ss = new short[2];
        // When any loids are requested, the first short carries READ_ONLY_ACCESS, otherwise NONE;
        // both ints and the second short stay zero.
        ss[0] = _loids > 0 ? READ_ONLY_ACCESS : NONE;
        // The buffer reference is passed before flip() runs, and flip() sets the limit to the
        // bytes written, so remaining() gives the payload length.
        ssdmsg = createRequest(1, Constants.RPC_SIZEOF_SSD_MSG, (short) 0, false, is, ss
                , bytes
                , bytes.flip().remaining()
                , 0L
        );
        if (LOGGING) LOGGER.finest("Writing request to ssd");
        writeAll(ssdmsg);
    }

    public int receive() throws IOException {
        try {
            // clear() resets position and limit so the buffer that held the request can take the
            // reply.
            ssdmsg.clear();
            if (LOGGING) LOGGER.finest("Reading response from ssd");
            readAll(ssdmsg);
            if (LOGGING) LOGGER.finest("Response read from ssd");
            Response response = getResponse(ssdmsg);
            // On an error the code is returned at once: no second connection is made and the first
            // channel is not closed here.
            if (_error != 0) {
                if (LOGGING) LOGGER.exiting(LOGNAME, "send", new Integer(_error));
                return _error;
            }
            // The mask turns the signed short into an unsigned port; for example, a value of
            // 0xFC18 (-1000 as a short) becomes 64536.
            _port = (response.msgs2Bytes[0] & 0xFFFF);
            // The first channel is closed before _sc is replaced, so its reference is not lost
            // while still open.
            _sc.close();
            if (LOGGING) LOGGER.info("Received response from ssd");

            if (LOGGING) {
                LOGGER.log(
                        Level.INFO,
                        "Opening connection to OBE using port # [{0}]"
                        , new Integer(_port)
                );
            }
            _sc = SocketChannel.open(new InetSocketAddress(_host, _port));
            _sc.socket().setSendBufferSize(65536);
            _sc.socket().setReceiveBufferSize(65536);
            _sc.socket().setKeepAlive(true);
            _sc.socket().setTcpNoDelay(true);
            // With options NONE, flags = 1 | 2 = 3; with READ_ONLY_ACCESS set, flags stays 1.
            int flags = DB_F_READ_ACCESS;
            if ((_options & READ_ONLY_ACCESS) == 0) flags |= DB_F_WRITE_ACCESS;
            int myProtocolVersion = 0x323;

            initializeRequest(
                    1
                    , (short) 0x0001
                    , false
                    , new int[]{
                    1
                    , _timeout / 1000                   //connect timeout
                    , _clientPID                       //clientPID
                    , flags                             //session access
                    , _loids                                   //loids
                    , myProtocolVersion                 //protocol version
            }
                    , null
                    , 0L
            );
            // getAddress() returns 4 bytes for IPv4 and 16 for IPv6, so the length of this block
            // depends on the address family.
            byte[] localAddress = _sc.socket().getLocalAddress().getAddress();
            byte[] remoteAddress = _sc.socket().getInetAddress().getAddress();
            int remotePort = _sc.socket().getPort();
            int localPort = _sc.socket().getLocalPort();
            ByteUtil.putString(_enetmsg, _user, -1);
            _enetmsg.putInt(O_CONNECT_INFO_TCP);
            _enetmsg.put(remoteAddress);
            _enetmsg.put(localAddress);
            // Ports above 32767 are written as negative shorts, but their low 16 bits are
            // unchanged.
            _enetmsg.putShort((short) remotePort);
            _enetmsg.putShort((short) localPort);
            ByteUtil.pad(_enetmsg, 16);
            ByteUtil.putString(_enetmsg, _session, -1);
            ByteUtil.putString(_enetmsg, _host, -1);
            ByteUtil.putString(_enetmsg, null, -1);
            ByteUtil.putString(_enetmsg, "8.0.0", -1);
            ByteUtil.putString(_enetmsg, System.getProperty("user.name"), -1);
            ByteUtil.putString(_enetmsg, _password, -1);
            // Must come after every payload write and before writeAll, since the request is
            // finished here.
            finalizeRequest();
            if (LOGGING) LOGGER.finest("Writing request to OBE");
            writeAll(_enetmsg);
            // The request buffer is reused to read the reply.
            _enetmsg.clear();
            if (LOGGING) LOGGER.finest("Reading response from OBE");
            readAll(_enetmsg);
            // getResponse() sets _error, which is checked next.
            response = getResponse();
            if (_error != 0) return _error;
            _dbid = response.msgs2Bytes[0];
            _flags = response.msgs4Bytes[0];
            _dbtype = response.msgs4Bytes[1];
            _betype = response.msgs4Bytes[2];
            _coordinator = response.msgs4Bytes[3];
            _participant = response.msgs4Bytes[4];
            // Reset so the value is 0 whenever the reply has fewer than seven 4-byte values.
            _databaseLayoutVersion = 0;

            // older partners send fewer 4-byte values
            if (response.num4Bytes >= 6) {
                _partnersProtocolVersion = response.msgs4Bytes[5];

                if (response.num4Bytes >= 7) {
                    _databaseLayoutVersion = response.msgs4Bytes[6];

                    if (response.num4Bytes >= 8) {
                        _schemaVersion = response.msgs4Bytes[7];
                    }
                }
            }
            else {
                _partnersProtocolVersion = 0x2BC;
            }

            if (_loids > 0) {
                // The loid is read as the next 8 bytes at the position getResponse() left in
                // _enetmsg.
                _loid = _enetmsg.getLong();
                if (LOGGING) {
                    LOGGER.log(
                            Level.FINEST
                            , "LOID [{0}] returned", LoidUtil.asString(_loid)
                    );
                }
            }
            if (LOGGING) LOGGER.info("Response received from OBE");
            if (LOGGING) LOGGER.exiting(LOGNAME, "send", new Integer(0));
            return 0;
        }
        finally {
            // Runs on every exit path, including error returns and exceptions.
            ssdmsg = null;
        }
    }

    /**
     * Before a successful receive() this is the first channel, which receive() closes once the
     * first reply has no error.
     */
    public final SocketChannel getSocketChannel() {
        return _sc;
    }

    public final int getBEType() {
        return _betype;
    }

    public final int getCoordinatorCount() {
        return _coordinator;
    }

    public final short getDBID() {
        return _dbid;
    }

    public final int getDBType() {
        return _dbtype;
    }

    public final int getFlags() {
        return _flags;
    }

    public final long getLoid() {
        return _loid;
    }

    public final int getParticipantCount() {
        return _participant;
    }

    public final int getPartnersProtocolVersion() {
        return _partnersProtocolVersion;
    }

    public final int getDatabaseLayoutVersion() {
        return _databaseLayoutVersion;
    }

    public final int getPort() {
        return _port;
    }

    public int getSchemaVersion() {
        return _schemaVersion;
    }

    /**
     * The password and the version fields are left out of the text.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer(getClass().getName());
        buffer.append('(');
        buffer.append(_database);
        buffer.append(", ");
        buffer.append(_host);
        buffer.append(", ");
        buffer.append(_user);
        buffer.append(", ");
        buffer.append(_session);
        buffer.append(", ");
        buffer.append(_port);
        buffer.append(", ");
        buffer.append(_dbid);
        buffer.append(", ");
        buffer.append(_flags);
        buffer.append(", ");
        buffer.append(_dbtype);
        buffer.append(", ");
        buffer.append(_betype);
        buffer.append(", ");
        buffer.append(_coordinator);
        buffer.append(", ");
        buffer.append(_participant);
        buffer.append(", ");
        buffer.append(LoidUtil.asString(_loid));
        buffer.append(", ");
        buffer.append(_error);
        buffer.append(')');
        return buffer.toString();
    }
}
