package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * Abstract base class for a Bralevo database server RPC (remote procedure
 * call) that can be run in a Java SE nio Selector thread.
 *
 */
public abstract class SelectableRPC extends RPC {

    /**
     * The total number of selectable rpcs.
     */
    private static final int MAX_TYPE = 19;

    private static final boolean LOGGING =
        PackageHelper.isLoggable(SelectableRPC.class);
    private static final String LOGNAME =
        SelectableRPC.class.getName();

    /**
     * Exception message that occurs during non-blocking socket i/o operation.
     * We need to continue selecting under this condition.
     */
    private static final String IOEXCEPTION_MESSAGE =
       "A non-blocking socket operation could not be completed immediately";

    protected ByteBuffer _stream;

    /**
     * Creates a new SelectableRPC given a SocketChannel.
     *
     * @param sc The SocketChannel used for communication.
     */
    protected SelectableRPC(SocketChannel sc) {
        super(sc);
    }
    
    /**
     * Creates a array of selectable (i.e non-blocking) RPCs.
     *
     * @param sc The SocketChannel used for communication.
     * @return A array of selectable RPCs.
     */
    public static SelectableRPC[] getRPCs(SocketChannel sc) {
        // The array size must match the number of entries filled below; adding an RPC needs
        // MAX_TYPE raised too, or the next index throws ArrayIndexOutOfBoundsException.
        SelectableRPC[] rpcs = new SelectableRPC[MAX_TYPE];
        rpcs[0] = new RPC_OBJ_DELETE(sc);
        rpcs[1] = new RPC_OBJ_GLOCK(sc);
        rpcs[2] = new RPC_OBJ_GREAD(sc);
        rpcs[3] = new RPC_OBJ_GWRITE(sc);
        rpcs[4] = new RPC_OBJ_LOCK(sc);
        rpcs[5] = new RPC_OBJ_RD(sc);
        rpcs[6] = new RPC_QRY_EXECUTE(sc);
        rpcs[7] = new RPC_TR_BEGIN(sc);
        rpcs[8] = new RPC_TR_BEGLOG(sc);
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
        return rpcs;
    }

    /**
     * Synchronously send the RPC request.
     * @return <i>error = 0</i> no error occurred.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public final int send() throws IOException {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "send");
        // Spins until the whole request, including any trailing stream, is written; only then does
        // it start reading the response.
        while (!write(true /* server is in blocking mode */)) {}
        while (!read(true /* server is in blocking mode */)) {}
        int error = complete();
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "send", new Integer(error));
        return error;
    }

    /**
     * SocketChannel.read() appropriate for both blocking and non-blocking reads.
     * @param blocking Whether to read in blocking mode.
     * @return <code>true</code> if the whole response has been read.
     */
    public boolean read(boolean blocking) throws IOException {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "read");
        assert _sc != null;
        assert _enetmsg != null;
        long bytes;
        boolean isblocking = _sc.isBlocking();
        // The channel mode is switched only for this call and then restored, so callers can mix
        // blocking and non-blocking use on one channel.
        if (isblocking != blocking) {
            _sc.configureBlocking(blocking);
        }
        long time = (_statistics != null) ? _statistics.time() : 0;
        bytes = readAll(_enetmsg);
        if (_statistics != null) {
            _statistics.update(1, bytes);
            _statistics.updateTime(3, time);
        }
        if (isblocking != blocking) {
            _sc.configureBlocking(isblocking);   // setting back to the original
        }

        if (LOGGING)
            LOGGER.log(Level.FINEST, "[{0}] bytes read", new Integer((int) bytes));                   
        boolean results = false;
        // The response counts as complete only when the buffer is full, so _enetmsg must already
        // be sized to the expected response before reading.
        if (!_enetmsg.hasRemaining()) {
            results = true;
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "read", new Boolean(results));                   
        return results;
    }

    /**
     * SocketChannel.write() appropriate for both blocking and non-blocking writes.
     * @param blocking Whether to write in blocking mode.
     * @return <code>true</code> if the whole request has been written.
     */
    public boolean write(boolean blocking) throws IOException {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "write");
        assert _sc != null;
        long bytes = 0;
        boolean isblocking = _sc.isBlocking();
        if (isblocking != blocking) {
            _sc.configureBlocking(blocking);
        }
        long time = (_statistics != null) ? _statistics.time() : 0;
        // The message header is written first; _stream is written only after _enetmsg is drained,
        // which keeps the bytes in order on the wire.
        if (_enetmsg.hasRemaining()) {
            bytes = writeAll(_enetmsg);
        } else if (_stream != null && _stream.hasRemaining()) {
            bytes = writeAll(_stream);
        }
        if (_statistics != null) {
            _statistics.update(0, bytes);
            _statistics.updateTime(2, time);
        }
        if (isblocking != blocking) {
            _sc.configureBlocking(isblocking);   // setting back to the original
        }

        if (LOGGING)
            LOGGER.log(Level.FINEST, "[{0}] bytes written", new Long(bytes));                   
        boolean results = false;
        // Both buffers are cleared only after everything is sent, leaving _enetmsg ready to take
        // the response in read().
        if ( (!_enetmsg.hasRemaining()) &&
            ( (_stream == null) || (!_stream.hasRemaining())) ) {
            _enetmsg.clear();
            if ( _stream != null)
                _stream.clear();
            results = true;
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "write", new Boolean(results));
        return results;
    }

    /**
     * Complete the request once the response has been read.
     * @return The error status of the request.
     * @throws java.io.IOException
     */
    public abstract int complete() throws IOException;
    

    /**
     * Null entries are skipped. An I/O failure or a non-zero error marks the result false but does
     * not stop the remaining requests from being sent.
     */
    public static boolean sendBlocking(IRequest[] reqs) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "sendBlocking", new Integer(reqs.length));                        
        boolean results = true;
        for (int i = 0; i < reqs.length; i++) {
            IRequest req = reqs[i];
            if (req == null) {
                continue;
            }
            try {
                if (req.send() != 0) {
                    results = false;
                }
            } catch (IOException e) {
                assert req != null;
                if (LOGGING)
                    LOGGER.log(Level.FINEST, "I/O exception occured during blocking send for [{0}]", req.getRequestOwner());                                    
                if (LOGGING)
                    LOGGER.throwing(LOGNAME, "sendBlocking", e);                             
                results = false;
            } 
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "sendBlocking", new Boolean(results));                                    
        return results;
    }


    public static boolean sendNonBlocking(IRequest[] reqs, long networkTimeout)
            throws IOException {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "sendNonBlocking", new Integer(reqs.length));
        Selector selector = null;
        IRequest req = null;
        boolean results = true;
        try {
            selector = Selector.open();  // used to select the requests
            if (LOGGING)
                LOGGER.log(Level.FINEST, "Registering [{0}] requests", new Integer(reqs.length));
            for (int i = 0; i < reqs.length; i++) {
                req = reqs[i];
                if (req == null) {
                    continue;
                }
                // Every request must already be non-blocking, because a channel in blocking mode
                // cannot be registered with a selector.
                assert !req.isBlocking();
                req.register(selector, SelectionKey.OP_WRITE);
            }

            long start = System.currentTimeMillis();
            // The live-key counter ends the loop. It must fall by exactly one for each key
            // cancelled and grow by any keys a completed request adds, or the loop either exits
            // early or never ends.
            int keys = selector.keys().size();
            while (keys > 0) {
                if (LOGGING)
                    LOGGER.log(Level.FINEST, "Waiting for [{0}] keys", new Integer(selector.keys().size()));

                // a timeout of 0 blocks until a key is selected
                long timeout = 0;
                if (networkTimeout > 0) {
                    timeout = networkTimeout - (System.currentTimeMillis() - start);
                    if (timeout <= 0) {
                        results = false;
                        break;
                    }
                }
                // The selected-key set is also checked because keys are never removed from it
                // after processing and stay selected on later passes.
                if ((selector.select(timeout) > 0)
                        || (selector.selectedKeys().size() > 0)) {
                    Iterator iter = selector.selectedKeys().iterator();
                    if (LOGGING)
                        LOGGER.log(Level.FINEST, "Processing [{0}] keys", new Integer(selector.selectedKeys().size()));                                        
                    while (iter.hasNext()) {
                        SelectionKey key = (SelectionKey) iter.next();
                        INioRequest request = (INioRequest) key.attachment();
                        if (LOGGING)
                            LOGGER.log(Level.FINEST, "Processing request for [{0}]", request.getRequestOwner());                                            
                        assert key.isWritable() || key.isReadable();
                        // The interest-ops check matters because a key left over in the selected
                        // set may still report writable after it has moved to read interest.
                        if (key.isWritable() && 
                            (key.interestOps() & SelectionKey.OP_WRITE) != 0) {

                            if (LOGGING)
                                LOGGER.log(Level.FINEST, "Writing request");                                                                
                            try {
                                if (request.write(false)) {
                                    if (LOGGING)
                                        LOGGER.finest("Write completed.");
                                    // Once the whole request is out, the key changes to wait for
                                    // the response on the same channel.
                                    key.interestOps(SelectionKey.OP_READ);
                                }
                                continue;
                            } catch (IOException e) {
                                // This particular message means the write would have blocked, so
                                // the key stays registered and is retried on a later select.
                                if (IOEXCEPTION_MESSAGE.equals(e.getMessage())) {
                                    if (LOGGING)
                                        LOGGER.log(Level.FINEST, IOEXCEPTION_MESSAGE);                                                                                                            
                                    continue;
                                } else {
                                    if (LOGGING)
                                        LOGGER.log(Level.FINEST, "I/O exception occured during non-blocking write for [{0}]", request.getRequestOwner());                                                                                        
                                    if (LOGGING)
                                        LOGGER.throwing(LOGNAME, "sendNonBlocking", e);                                              
                                    results = false;
                                    key.cancel(); // remove this key from the selector.
                                    keys--;
                                    continue;
                                }
                            }
                        }

                        if (key.isReadable() && 
                            (key.interestOps() & SelectionKey.OP_READ) != 0) {

                            if (LOGGING)
                                LOGGER.log(Level.FINEST, "Reading request");                                                                
                            //assertion : interestOp is OP_READ
                            try {
                                if (request.read(false)) { // finished reading the response 

                                    if (LOGGING)
                                        LOGGER.finest("Read completed.");
                                    // The key is cancelled before complete(), so an exception from
                                    // complete() cannot leave a finished request registered.
                                    key.cancel(); // remove this key from the selector.
                                    keys--;

                                    if (LOGGING)
                                        LOGGER.log(Level.FINER, "Completing request to [{0}]", request.getRequestOwner());                                            
                                    if (request.complete() != 0) {
                                        results = false;
                                    }

                                    // the request may have registered further keys
                                    keys += request.registeredExtraKey();
                                }

                            } catch (IOException e) {
                                if (LOGGING)
                                    LOGGER.log(Level.FINEST, "I/O exception occured during non-blocking read for [{0}]", request.getRequestOwner());                                                                                    
                                if (LOGGING)
                                    LOGGER.throwing(LOGNAME, "sendNonBlocking", e);                                              
                                results = false;
                                // A key that has already been cancelled is no longer valid,
                                // so this avoids counting the same key twice.
                                if (key.isValid()) {
                                    key.cancel(); // remove this key from the selector.
                                    keys--;
                                }
                            }

                        }

                    }
                }
            }
        } finally {
            if (selector != null) {
                try {
                    selector.close();
                } catch (IOException e) {
                    if (LOGGING)
                        LOGGER.warning("Unable to close selector");  //NOI18N                                                    
                }
            }
        }

        // finish() is called on every non-null request, even when the loop ended with failures.
        for (int i = 0; i < reqs.length; i++) {
            //call back to inform request owner that response has arrived.
            if (reqs[i] != null)
                reqs[i].finish();
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "sendNonBlocking", new Boolean(results));                                                    
        return results;
    }

}
