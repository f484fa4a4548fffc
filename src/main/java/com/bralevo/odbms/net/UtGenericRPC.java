/*
 * A subclass serializes its request into writebuffer and parses the reply from readbuffer.
 * initializeRpc calls writeDataToBuffer, starts the request message, copies as much payload as
 * fits into _enetmsg and, when the total exceeds 256, moves the rest into _stream for send to
 * write afterwards. read fills _enetmsg, takes the payload length from the response and gathers
 * the payload into readbuffer. complete then calls readDataFromBuffer only when the error is 0 and
 * a payload arrived. Because these buffers are instance state, the calls must run as
 * initializeRpc, send, read, complete.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public abstract class UtGenericRPC extends StreamedRPC {

    /**
     * Instance fields rather than static ones, so logging follows the concrete subclass's name.
     */
    protected final boolean LOGGING = PackageHelper.isLoggable(getClass());
    protected final String LOGNAME = getClass().getName();
    ByteBuffer readbuffer;
    ByteBuffer writebuffer;
    /**
     * Count of payload bytes in writebuffer. The copy loops read by index up to this value rather
     * than by buffer position, so writeDataToBuffer must set it.
     */
    int writeBufferSize;

    public UtGenericRPC(SocketChannel sc) {
        super(sc);
    }

    public void initializeRpc(int rpc_operation, NetStatistics statistics) {
        _stream = null;
        boolean streaming = false;
        int index = 0, bytesNotStreamed = 0;

        if (LOGGING) LOGGER.entering(LOGNAME, LOGNAME);

        initialize(statistics);

        if (_statistics != null) _statistics.entering(this);
        if (LOGGING) LOGGER.log(Level.INFO, "Initializing [{0}]", LOGNAME);

        writeDataToBuffer();

        // For example, 230 payload bytes give 230 + 24 + 4 = 258, which exceeds 256, so the
        // request is streamed; 228 bytes give exactly 256 and it is not.
        if ((writeBufferSize + 24 + 4) > 256) {
            streaming = true;
        }
        initializeRequest(2, (short) 117,
                streaming, new int[] {rpc_operation}, null, 0L);

        // fill the rest of the message buffer; whatever does not fit is streamed
        bytesNotStreamed = _enetmsg.capacity() - _enetmsg.remaining();
        // Runs once per free slot but copies only while index < writeBufferSize, so index ends at
        // the smaller of the two. For example, 200 free bytes and 300 payload bytes leave index at
        // 200 and 100 bytes for _stream.
        for (int i = bytesNotStreamed; i < _enetmsg.capacity(); i++)
            if (index < writeBufferSize)
                _enetmsg.put(writebuffer.get(index++));

        if (streaming) {
            // Only the bytes past index go into _stream, which is flipped so send writes it from
            // the start. finalizeRequest receives the full payload size, not just the streamed
            // part.
            _stream = ByteUtil.allocateDirect(writeBufferSize - index);
            for (int i = index; i < writeBufferSize; i++) {
                _stream.put(writebuffer.get(i));
            }
            _stream.flip();
            finalizeRequest(writeBufferSize);
        } else {
            finalizeRequest();
        }
        writebuffer.clear();
        if (LOGGING) LOGGER.exiting(LOGNAME, "UtGenericRPC");
    }

    public abstract void writeDataToBuffer();

    public abstract void readDataFromBuffer();

    /**
     * Reads the response header into _enetmsg and the variable-length payload into readbuffer.
     */
    public final void read() throws IOException {
        if (LOGGING) LOGGER.entering(LOGNAME, "read");

        assert _sc != null;

        final long time = _statistics != null ? _statistics.time() : 0L;
        int bytes = 0;

        // The response is parsed only once _enetmsg has been filled. A negative payload length is
        // rejected before any buffer is allocated.
        if (_enetmsg.hasRemaining()) {
            bytes = readAll(_enetmsg);

            if (_statistics != null) {
                _statistics.updateTime(3, time);
            }

            if (!_enetmsg.hasRemaining()) {
                RPC.Response response = getResponse();
                if (response.error == 0) {
                    if (response.numVBytes < 0) {
                        throw new IOException("Invalid response payload length: " + response.numVBytes);
                    }
                    // For a payload longer than what is left in _enetmsg, the leftover bytes start
                    // readbuffer and readAll fetches the rest; for example, 500 payload bytes with
                    // 40 left leaves 460 to read. Otherwise exactly numVBytes bytes are copied,
                    // and the limit of _enetmsg is pulled back to its position so bytes past the
                    // payload no longer count as remaining.
                    if (response.numVBytes > _enetmsg.remaining()) {
                        readbuffer = ByteUtil.allocate(response.numVBytes);
                        if (_enetmsg.remaining() > 0) {
                            byte[] toPut = new byte[_enetmsg.remaining()];
                            _enetmsg.get(toPut);
                            readbuffer.put(toPut);
                        }
                    } else {
                        readbuffer = ByteUtil.allocate(response.numVBytes);
                        byte[] toPut = new byte[response.numVBytes];
                        _enetmsg.get(toPut);
                        readbuffer.put(toPut);
                        _enetmsg.limit(_enetmsg.position());
                    }
                } else {
                    // A non-zero error leaves no payload buffer, so complete skips
                    // readDataFromBuffer.
                    readbuffer = null;
                }
            }
        }

        if (readbuffer != null && readbuffer.remaining() > 0) {
            bytes += readAll(readbuffer);
        }

        if (_statistics != null) {
            _statistics.update(1, bytes);
        }
        if (LOGGING) LOGGER.log(Level.FINEST, "[{0}] bytes read", new Long(bytes));
        if (LOGGING) LOGGER.exiting(LOGNAME, "read");
    }

    /**
     * After the read method is invoked you can use this method to check if the RPC
     * completed successfully.
     */
    public final int complete() throws IOException {
        if (LOGGING) LOGGER.entering(LOGNAME, "complete");
        if (LOGGING) LOGGER.info("Completed");

        if (_statistics != null) {
            _statistics.update(4, 1L);
            _statistics.updateTime(5, _startTime);
            _statistics.exiting(this);
        }

        if (LOGGING) LOGGER.exiting(LOGNAME, "complete", new Integer(_error));

        // Parsing needs a zero error code and a non-empty payload buffer.
        if ((_error == 0) && (readbuffer != null) &&
                (readbuffer.limit() > 0)) readDataFromBuffer();
        // Dropping _stream after each exchange keeps a later non-streamed request from resending
        // it.
        _stream = null;
        return _error;
    }

}
