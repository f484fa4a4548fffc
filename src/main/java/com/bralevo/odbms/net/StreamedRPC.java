/*
 * Base for RPCs whose request is carried in the message buffer _enetmsg plus an optional extra
 * buffer _stream. send writes both buffers in that order. receive reads the response into _enetmsg
 * and then gets the error code from the subclass's complete. getRPCs builds one instance of each
 * concrete request type on a shared channel. read and write record byte counts and elapsed time
 * only when a statistics object is set.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public abstract class StreamedRPC extends RPC {

    /**
     * Size of the array getRPCs returns; it must equal the number of slots filled there, which is
     * 23.
     */
    private static final int MAX_TYPE = 23;

    private static final boolean LOGGING = PackageHelper.isLoggable(StreamedRPC.class);
    private static final String LOGNAME = StreamedRPC.class.getName();

    protected ByteBuffer _stream;

    protected StreamedRPC(SocketChannel sc) {
        super(sc);
    }

    /**
     * Every entry shares the same channel; only the two entries at slots 7 and 8 also receive the
     * server protocol version.
     */
    public static StreamedRPC[] getRPCs(SocketChannel sc, int serverProtocolVersion) {
        final StreamedRPC rpcs[] = new StreamedRPC[MAX_TYPE];
        rpcs[0] = new RPC_OBJ_DELETE(sc);
        rpcs[1] = new RPC_OBJ_GLOCK(sc);
        rpcs[2] = new RPC_OBJ_GREAD(sc);
        rpcs[3] = new RPC_OBJ_GWRITE(sc);
        rpcs[4] = new RPC_OBJ_LOCK(sc);
        rpcs[5] = new RPC_OBJ_RD(sc);
        rpcs[6] = new RPC_QRY_EXECUTE(sc);
        rpcs[7] = new RPC_TR_BEGIN(sc, serverProtocolVersion);
        rpcs[8] = new RPC_TR_BEGLOG(sc, serverProtocolVersion);
        rpcs[9] = new RPC_TR_COMLOG(sc);
        rpcs[10] = new RPC_TR_COMMIT(sc);
        rpcs[11] = new RPC_TR_COMMIT1(sc);
        rpcs[12] = new RPC_TR_DONELOG(sc);
        rpcs[13] = new RPC_TR_ROLLBACK(sc);
        rpcs[14] = new RPC_SET_SESSION_NAME(sc);
        rpcs[15] = new RPC_GET_DBSTATUS(sc);
        rpcs[16] = new RPC_ACTIVITY_INFO(sc);
        rpcs[17] = new RPC_QRY_FETCH(sc);
        rpcs[18] = new RPC_QRY_CLOSE(sc);
        rpcs[19] = new RPC_CREATE_INDEX(sc);
        rpcs[20] = new RPC_DELETE_INDEX(sc);
        rpcs[21] = new RPC_GET_COMPOUND_INDEX(sc);
        rpcs[22] = new RPC_SET_DB_PARAMETER(sc);
        return rpcs;
    }

    public final void send() throws IOException {
        if(LOGGING) LOGGER.entering(LOGNAME, "send");
        write();
        if(LOGGING) LOGGER.exiting(LOGNAME, "send");
    }

    /**
     * complete must run after read has filled the message buffer; its result is the error code
     * returned here.
     */
    public final int receive() throws IOException {
        if(LOGGING) LOGGER.entering(LOGNAME, "receive");
        read();
        final int error = complete();
        if(LOGGING) LOGGER.exiting(LOGNAME, "receive", new Integer(error));
        return error;
    }

    /**
     * Reads the response message from the channel into _enetmsg.
     */
    public void read() throws IOException {
        if(LOGGING) LOGGER.entering(LOGNAME, "read");

        // The start time is taken only when statistics are kept; otherwise it stays 0 and is not
        // used.
        long time = _statistics != null ? _statistics.time() : 0L;
        final int bytes = readAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(1, bytes);
            _statistics.updateTime(3, time);
        }
        if(LOGGING) LOGGER.log(Level.FINEST, "[{0}] bytes read", new Integer(bytes));
        if(LOGGING) LOGGER.exiting(LOGNAME, "read");
    }

    public void write() throws IOException {
        if(LOGGING) LOGGER.entering(LOGNAME, "write");
        long bytes = 0L;

        long time = _statistics != null ? _statistics.time() : 0L;
        // The message buffer goes out before the stream, and each is cleared after sending so the
        // next request reuses it from position 0. The logged count is the sum of both writes.
        if (_enetmsg.hasRemaining()) {
            bytes = writeAll(_enetmsg);
            _enetmsg.clear();
        }
        if (_stream != null && _stream.hasRemaining()) {
            bytes += writeAll(_stream);
            _stream.clear();
        }
        if (_statistics != null) {
            _statistics.update(1, bytes);
            _statistics.updateTime(3, time);
        }
        if(LOGGING) LOGGER.log(Level.FINEST, "[{0}] bytes written", new Long(bytes));
        if(LOGGING) LOGGER.exiting(LOGNAME, "write");
    }


    /**
     * After the read method is invoked you can use this method to check if the RPC
     * completed successfully.
     */
    public abstract int complete() throws IOException;

}
