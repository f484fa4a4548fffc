package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Get loid of a class in the database by specifying its name.
 */
public final class RPC_SCH_GETCLS extends RPC {

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_SCH_GETCLS.class);

    private static final String LOGNAME = RPC_SCH_GETCLS.class.getName();

    private final String _name;

    private long _loid;

    public RPC_SCH_GETCLS(SocketChannel sc, String name, NetStatistics statistics) {
        super(sc, statistics);
        if (LOGGING)
            LOGGER.entering(LOGNAME, "RPC_SCH_GETCLS", name);
        if (_statistics != null)
            _statistics.entering(this);
        _name = name;
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "RPC_SCH_GETCLS");
    }

    /**
     * Send the contents of this request.
     */
    @Override
    public final void send() throws IOException {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "send");
        if (LOGGING)
            LOGGER.info("Sending request");
        // _loid is still 0 here on a first send, because it is only assigned from the response.
        // The server looks the class up by name alone.
        initializeRequest(1, (short) 31, false, null, null, _loid);
        ByteUtil.putString(_enetmsg, _name, -1);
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
        _enetmsg.clear();
        long time = 0;
        if (_statistics != null)
            time = _statistics.time();
        long bytes = readAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(1, bytes);
            _statistics.updateTime(3, time);
        }
        Response response = getResponse();
        // Set even when the server reports an error, so check the return code before trusting
        // getLOID().
        _loid = response.loid;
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

    /**
     * Get the loid of the class from the response. This
     * is only valid after the receive call which will
     * unmarshal the response.
     * @return The loid from the response.
     */
    @Override
    public final long getLOID() {
        // Returns 0 before receive() has run.
        return _loid;
    }
}
