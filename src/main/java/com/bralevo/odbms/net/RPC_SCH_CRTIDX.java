/*
 * Asks the server to create an index on a named field of the class identified by a loid. The
 * constructor stores the field name, class loid and index type. send writes them as a request, and
 * receive reads the reply header and returns its error code.
 */
package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public final class RPC_SCH_CRTIDX extends RPC {

	public static final int TYPE = -1;

	private static final boolean LOGGING = PackageHelper.isLoggable(RPC_SCH_CRTIDX.class);

	private static final String LOGNAME = RPC_SCH_CRTIDX.class.getName();

	/**
	 * Written as a string after the request header.
	 */
	private final String _fieldName;

	private final int[] _type;

	private final long _loid;

	public RPC_SCH_CRTIDX(SocketChannel sc, String fieldName, long loid, int type, NetStatistics statistics) {
		super(sc, statistics);
		if (LOGGING)
			LOGGER.entering(LOGNAME, "RPC_SCH_CRTIDX", new Object[] {fieldName, LoidUtil.asString(loid)});
		if (_statistics != null)
			_statistics.entering(this);
		_fieldName = fieldName;
		// Wrapped in a one-element array because initializeRequest takes its int arguments as an
		// array.
		_type = new int[1];
		_type[0] = type;
		_loid = loid;
		if (LOGGING)
			LOGGER.exiting(LOGNAME, "RPC_SCH_CRTIDX");
	}

	/**
	 * Send the contents of this request.
	 */
	@Override
	public final void send() throws IOException {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "send");
			LOGGER.info("Sending request");
		}
		// The loid travels in the request header and the type as the single int argument; the
		// field name is appended before finalizeRequest closes the message.
		initializeRequest(1, (short) 34, false, _type, null, _loid);
		ByteUtil.putString(_enetmsg, _fieldName, -1);
		finalizeRequest();
		long time = 0;
		if (_statistics != null)
			time = _statistics.time();
		long bytes = writeAll(_enetmsg);
		if (_statistics != null) {
			_statistics.update(0, bytes);
			_statistics.updateTime(2, time);
		}
	}

	/**
	 * Receive and unmarshal a response to the request.
	 */
	@Override
	public final int receive() throws IOException {
		if (LOGGING)
			LOGGER.finest("Reading response from OBE");
		// Clearing lets the reply overwrite the request in the same buffer.
		_enetmsg.clear();
		long time = 0;
		if (_statistics != null)
			time = _statistics.time();
		long bytes = readAll(_enetmsg);
		if (_statistics != null) {
			_statistics.update(1, bytes);
			_statistics.updateTime(3, time);
		}
		getResponse();
		if (LOGGING)
			LOGGER.info("Received response");
		if (_statistics != null) {
			_statistics.update(4, 1);
			_statistics.updateTime(5, _startTime);
			_statistics.exiting(this);
		}
		if (LOGGING)
			LOGGER.exiting(LOGNAME, "send", new Integer(_error));
		return _error;
	}
}
