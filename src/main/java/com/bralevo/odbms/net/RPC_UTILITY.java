/*
 * Sends a text utility command to a server process reached by host and port instead of by a
 * channel handed in: the constructor passes null to the base class, and send() opens its own
 * SocketChannel and stores it in _sc. send() packs database, user, a fixed version string, two
 * ints, padding and the command into a buffer, wraps it with createRequest into ssdmsg and writes
 * it. receive() reads the reply into that same buffer, calls getResponse(ssdmsg) and returns
 * _error, or 0. Because ssdmsg is set to null after each receive(), every receive() needs its own
 * send() before it.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public final class RPC_UTILITY extends RPC {

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_UTILITY.class);

    private static final String LOGNAME = RPC_UTILITY.class.getName();
	
	private ByteBuffer ssdmsg;

	private final String database;

	private final String host;

	private final String user;

	private final String password;

	private String utilityCommand;

    private int port;

    public RPC_UTILITY(final String database, final String host, final int port, final String user, final String password,
        final String utilityCommand) {
		super(null);
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_UT_GENERIC(database, host, port, user, password, utilityCommand)",
                new Object[] {database, host, new Integer(port), user, (password == null) ? null : "****", utilityCommand});
        }
        this.database = database;
		this.host = host;
        this.port = port;
        // With no user given, the JVM's user.name property is used in its place.
        this.user = (user == null) ? System.getProperty("user.name") : user;
		this.password = password;
		this.utilityCommand = utilityCommand;
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_UT_GENERIC()");
        }
    }

    @Override
    public final void send() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "send");
        }
        if (LOGGING) {
            LOGGER.info("Sending request to ssd");
        }
        if (LOGGING) {
            LOGGER.log(Level.FINER, "Opening connection to ssd using port # [{0}]", new Integer(port));
        }
        // A new channel is opened on each send() and assigned to _sc, replacing whatever was
        // there.
        _sc = SocketChannel.open(new InetSocketAddress(host, port));
		ByteBuffer bytes = ByteUtil.allocate(2024);
		ByteUtil.putString(bytes, database, -1);
        ByteUtil.putString(bytes, user, -1);
		ByteUtil.putString(bytes, "8.0.0", -1);
		ByteUtil.align(bytes, (byte) 4);
		bytes.putInt(1);
		bytes.putInt(256);
		ByteUtil.pad(bytes, 19);
		ByteUtil.putString(bytes, utilityCommand, -1);
		int[] ints = new int[2];
		short[] shorts = new short[2];
		shorts[0] = 1;
		// bytes.flip() runs while the arguments are evaluated, so createRequest gets the buffer
		// already flipped, with position 0, and a length equal to the payload written above.
		ssdmsg = createRequest(1, Constants.RPC_SIZEOF_SSD_MSG, (short) 0, false, ints, shorts,
				bytes, bytes.flip().remaining(), 0);
		if (LOGGING) {
            LOGGER.finest("Writing request to ssd");
        }
        writeAll(ssdmsg);
    }

    @Override
    public final int receive() throws IOException {
        try {
			ssdmsg.clear();
            if (LOGGING) {
                LOGGER.finest("Reading response from ssd");
            }
			readAll(ssdmsg);
            if (LOGGING) {
                LOGGER.finest("Response read from ssd");
            }
			getResponse(ssdmsg);
            if (_error != 0) {
                if (LOGGING) {
                    LOGGER.exiting(LOGNAME, "send", new Integer(_error));
                }
				return _error;
			}
		} finally {
			// The finally block clears ssdmsg even when readAll or getResponse throws, so a second
			// receive() without a new send() fails with NullPointerException at ssdmsg.clear().
			ssdmsg = null;
		}
        return 0;
	}

    @Override
    public String toString() {
		// The result shows database, host, user, port and _error; password and utilityCommand are
		// left out.
		StringBuffer buffer = new StringBuffer(getClass().getName());
		buffer.append('(');
		buffer.append(database); // database
		buffer.append(", ");
		buffer.append(host); // host
		buffer.append(", ");
		buffer.append(user); // user
		buffer.append(", ");
		buffer.append(port); // port
		buffer.append(", ");
		buffer.append(_error); // error
		buffer.append(')');
		return buffer.toString();
	}

    public String get_database() {
        return database;
    }

}
