/*
 * Writes one object to the server: a metadata header built from the object's fields, then the
 * object's bytes, followed by reading the server's type-4 reply. initialize stores the object and
 * fills _enetmsg; send writes the header and the bytes, then clears the stored object. receive
 * reuses _enetmsg for the reply and returns its error code. Each send needs a preceding
 * initialize.
 */
package com.bralevo.odbms.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class RPC_OBJ_WRITE extends RPC {

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_OBJ_WRITE.class);

    private static final String LOGNAME = RPC_OBJ_WRITE.class.getName();

    /**
     * Set by initialize and taken and cleared by send.
     */
    NetObject myObject;

    public RPC_OBJ_WRITE(SocketChannel sc, NetStatistics statistics) {
        super(sc, statistics);
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_OBJ_WRITE");
        }

        // Statistics entry is recorded once at construction; receive records the matching exit.
        if (_statistics != null) {
            _statistics.entering(this);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_OBJ_WRITE");
        }
    }

    public void initialize(NetObject obj, short lock, NetStatistics statistics) {
        myObject = obj;
        super.initialize(statistics);
        super.initializeType4Request((short) 84, true, 1);
        // Runs before any field is read, so the header reflects whatever the callback updates;
        // _smLen is written twice, as the payload length and inside the metadata block.
        obj.preWriteCallback();
        _enetmsg.putInt(obj._smLen);
        _enetmsg.put((byte) (obj.isNew() ? 1 : 0));
        _enetmsg.put((byte) (obj.isSchema() ? 1 : 0));
        _enetmsg.putShort(lock);
        _enetmsg.putInt(0);
        _enetmsg.put(obj._smStsOm);
        _enetmsg.put(obj._smStsSm);
        _enetmsg.putShort(obj._smNdx);
        _enetmsg.putInt(obj._smLen);
        _enetmsg.putLong(obj._smLoid);
        _enetmsg.putInt(obj._smClsId);
        _enetmsg.putLong(obj._smClsLoid);
        _enetmsg.putLong(obj._smParLoid);
        _enetmsg.putInt(0);
        super.finalizeType4Request();
    }

    public void send() throws IOException {   
        NetObject obj = myObject;
        myObject = null;
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "send");
        }

        if (LOGGING) {
            LOGGER.info("Sending request");
        }

        final long time = _statistics != null ? _statistics.time() : 0;
        while (_enetmsg.hasRemaining()) {
            writeAll(_enetmsg);
        }
	// The object's buffer is fetched only after the header is fully written, keeping header and
	// payload in order on the channel.
	ByteBuffer _bytes = obj.getDuplicatedBytes();
        while (_bytes.hasRemaining()) {
            writeAll(_bytes);
        }

        if (_statistics != null) {
            // Bytes are counted from both buffers' limits, not from what writeAll returned.
            _statistics.update(0, _bytes.limit() + _enetmsg.limit() );
            _statistics.updateTime(2, time);
        }

    }

    public int receive() throws IOException {  
        /*
         * Receive response 
         */
        final long time = _statistics != null ? _statistics.time() : 0;
        // Clearing rewinds _enetmsg so the reply overwrites the sent request from position 0.
        _enetmsg.clear();
        long bytes = readAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(1, bytes);
            _statistics.updateTime(3, time);
        }

        // Only _error matters here; the reply carries no object data, so the returned response is
        // unused.
        getType4Response();

        /*
         * End of RPC 
         */
        if (LOGGING) {
            LOGGER.info("Received response");
        }

        if (_statistics != null) {
            _statistics.update(4, 1L);
            _statistics.updateTime(5, _startTime);
            _statistics.exiting(this);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "send", new Integer(_error));
        }
        return _error;

    }

}
