package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.info.DBActivityInfo;
import com.bralevo.odbms.util.HexDump;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Abstract RPC (Remote Procedure Call) class. The sub-classes of this class
 * send and receive data to implement particular datastore operations.
 */
public abstract class RPC {

    /**
     * BRALEVO release version number
     */
    public static final String VERSION_NUMBER = "8.0.0";

    /**
     * Default Network Buffer size
     */
    static final int DEFAULT_NETWORK_BUFFER_SIZE = 16 * 1024;

    /**
     * Tracing
     */
    private static final boolean LOGGING = PackageHelper.isLoggable(RPC.class);
    static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = RPC.class.getName();

    /**
     * The socket connection to the datastore.
     */
    protected SocketChannel _sc;

    /**
     * Buffer used to store all data sent to and received from the socket.
     */
    protected final ByteBuffer _enetmsg = ByteUtil.allocateDirect(Constants.RPC_SIZEOF_ENET_MSG);

    /**
     * The error code returned by the datastore or 0 if none.
     */
    protected int _error;

    /**
     * The error stack returned by the datastore or null if none.
     */
    protected byte[] _errorStack;

    /**
     * Statistics tracker or null if none.
     */
    protected NetStatistics _statistics;

    /**
     * Start time for this RPC or 0 if statistic tracking is disabled.
     */
    protected long _startTime;

    private static final boolean DEBUG_WRITE = false;


    //////////////////
    /// Constructors.
    //////////////////


    /**
     * Create a new RPC that is assosiated with a network connection.
     * @param sc  The socket channbel to use (already open).
     */
    protected RPC(SocketChannel sc) {
        _sc = sc;
    }


    /**
     * Create a new RPC that is assosiated with a network connection and does
     * tracking of the statistics of this connection.
     * @param sc  The socket channbel to use (already open).
     * @param statistics  The statistics tracking object.
     */
    protected RPC(SocketChannel sc, NetStatistics statistics) {
        _sc = sc;
        _statistics = statistics;
    }


    //////////////
    /// Execution.
    //////////////


    /**
     * Execute this RPC. Send the data to the datastore and parse the response.
     */
    public final int execute() throws IOException {
        send();
        return receive();
    }


    //////////
    /// Input.
    //////////


    /**
     * Send this RPC to the datastore.
     * @see #execute
     */
    public abstract void send() throws IOException;


    /**
     * Read result of sending this RPC to the datastore.
     * @see #execute
     */
    public abstract int receive() throws IOException;


    /**
     * Get the error returned by the datastore.
     * @return  The error code or 0 if none.
     */
    public final int getError() {
        return _error;
    }


    /**
     * Get the error stack returned by the datastore.
     * @return  An array of entries representing the stack.
     */
    public final ErrorStackEntry[] getErrorStack() {
        // The error stack text is a series of records, each an integer code, a source file, a line
        // number, then optional parameter and value pairs up to a newline, with fields separated
        // by runs of tabs. The tokenizer returns the tabs and newlines as tokens, so the
        // separators drive the parsing.
        List entries = new ArrayList();
        if (_errorStack != null) {
            String errorStack = new String(_errorStack);
            StringTokenizer stok = new StringTokenizer(errorStack, "\t\n", true);

            ErrorStackEntry entry;
            String param;
            String value;
            while (stok.hasMoreTokens()) {
                // A record must begin with an integer token. Any other text makes parseInt throw
                // NumberFormatException, and that exception propagates to the caller.
                entry = new ErrorStackEntry(Integer.parseInt(stok.nextToken()));
                entries.add(entry);

                // Each pair of skip loops below moves past one field and its tab separators. The
                // record therefore has one field between the code and the source file, and one
                // more between the file and the line number. A stack that ends early makes
                // nextToken throw NoSuchElementException.
                String token;
                while ((token = stok.nextToken()).equals("\t"));
                while ((token = stok.nextToken()).equals("\t"));
                entry.setSourceFile(token);
                while ((token = stok.nextToken()).equals("\t"));
                while ((token = stok.nextToken()).equals("\t"));
                entry.setLineNumber(Integer.parseInt(token));

                // The parameters are optional. A newline straight after the line number ends the
                // record with no parameters.
                if (stok.hasMoreTokens()) {
                    while (stok.hasMoreTokens() && (token = stok.nextToken()).equals("\t"));
                    if (stok.hasMoreTokens() && !token.equals("\n")) {
                        param = token;
                        // Tokens alternate between parameter name and value until a newline. A
                        // value is stored under the most recent name, so a name repeated on the
                        // same line is added again rather than merged.
                        while (stok.hasMoreTokens() && !token.equals("\n")) {
                            while ((token = stok.nextToken()).equals("\t"));
                            value = token;
                            entry.addParameter(param, value);

                            if (stok.hasMoreTokens()) {
                                while (stok.hasMoreTokens() && (token = stok.nextToken()).equals("\t"));
                                // A newline here ends the record. The outer loop then reads the
                                // next integer code, if any tokens remain.
                                if (!token.equals("\n")) {
                                    param = token;
                                }
                            }
                        }
                    }
                }
            }
        }
        // This returns an empty array, never null, when no error stack was read.
        return (ErrorStackEntry[])entries.toArray(new ErrorStackEntry[entries.size()]);
    }


    /**
     * Return a properly nested print string of the internal structure of this
     * RPC object to help debug structure issues.
     * @return  A string representation of this RPC object.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(getClass().getName());
        buffer.append('(');
        buffer.append(_error);
        buffer.append(')');
        return buffer.toString();
    }


    ///////////////
    /// Management.
    ///////////////


    /**
     * Initialize this RPC to be reused. This sets all mutable RPC data to
     * initial values in order to reuse this RPC. It also sets the statistics
     * object in this RPC.
     */
    void initialize(NetStatistics statistics) {
        // Clearing the error state here keeps a reused RPC from reporting the previous call's
        // error or stack.
        _error = 0;
        _errorStack = null;
        _statistics = statistics;
        // The start time is taken only when statistics are tracked, so 0 means that no timing is
        // done.
        _startTime = _statistics != null ? _statistics.time() : 0;
    }


    ///////////////////////////
    /// Message creation methods
    ///////////////////////////


    /**
     * Create a new RPC request message of the given rpc type type with the
     * given number of bytes. Initialize the message header and add the given
     * data to the message if it is not null.
     * @param type  The type of the message.
     * @param size  The size of the message.
     * @param function  The RPC function for the message.
     * @param streaming  The streaming flag for the message.
     * @param msgs4Bytes  The int array data to add to the message.
     * @param msgs2Bytes  The short array data to add to the message.
     * @param msgsVBytes  Raw bytes data to add to the message.
     * @param numVBytes  The number of variable bytes written into the header.
     * @param loid  The loid for this message.
     * @return  The  message.
     */
    final ByteBuffer createRequest(int type, int size, short function, boolean streaming,
                   int[] msgs4Bytes, short[] msgs2Bytes, ByteBuffer msgsVBytes, int numVBytes,
                   long loid) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "createRequest", new Object[] {
                new Integer(type),
                new Integer(size),
                new Short(function),
                new Boolean(streaming),
                new Integer(msgs4Bytes != null ? msgs4Bytes.length : 0),
                new Integer(msgs2Bytes != null ? msgs2Bytes.length : 0),
                new Integer(msgsVBytes != null ? msgsVBytes.position() : 0),
                new Integer(numVBytes),
                LoidUtil.asString(loid)
            });
        }

        // Create the message.
        ByteBuffer msg = ByteUtil.allocate(size);

        if (LOGGING) {
            LOGGER.log(Level.FINER, "Writing header for RPC [{0}]", new Integer(function));
        }

        // Write the initial header data into the message
        msg.putShort((short)(streaming ? (type | Constants.RPC_MSG_STREAM) : type));
        msg.putShort(function);
        // Responses carry the error code at this offset, so a request always sends zero here.
        msg.putInt(0);
        msg.putShort(msgs4Bytes != null ? (short)msgs4Bytes.length : 0);
        msg.putShort(msgs2Bytes != null ? (short)msgs2Bytes.length : 0);
        msg.putInt(numVBytes);
        msg.putLong(loid);

        // Write the int array if it was passed in
        if (msgs4Bytes != null) {
            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Writing [{0}] 4 bytes starting at [{1}]",
                    new Object[] {
                        new Integer(msgs4Bytes.length),
                        new Integer(msg.position())
                    });
            }
            ByteUtil.putIntArray(msg, msgs4Bytes);
        }

        // Write the short array if it was passed in. The datastore expects the
        // array to be a multiple of four bytes so add a zero short at the end
        // if this odd.
        if (msgs2Bytes != null) {
            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Writing [{0}] 2 bytes staring at [{1}]",
                    new Object[] {
                        new Integer(msgs2Bytes.length),
                        new Integer(msg.position())
                    });
            }
            ByteUtil.putShortArray(msg, msgs2Bytes);
            // The padding keeps the body a multiple of four bytes. For example, 3 shorts take 6
            // bytes, and one zero short brings that to 8.
            if (msgs2Bytes.length % 2 != 0) {
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "Writing skip bytes starting at [{0}]", new Integer(msg.position()));
                }
                msg.putShort((short)0);
            }
        }

        // Write the trailer data if it was passed in.
        if (msgsVBytes != null) {
            // This copies from the trailer's position to its limit, so the caller must have
            // flipped it first.
            msg.put(msgsVBytes);
        }

        // Prepare the message to be read by receiving channel.
        msg.position(msg.capacity());
        msg.flip();

        if (LOGGING) {
            LOGGER.log(Level.FINEST, "Message bytes [{0}]", getBytesAsString(msg, 24));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "createRequest");
        }

        return msg;
    }


    /**
     * Initialize the global message object to create a request message. This
     * method must be followed by a call to finalizeRequest(int) with the number
     * of variable bytes in the message.
     * @param type  The type of the message.
     * @param function  The RPC function for the message.
     * @param streaming  The streaming flag for the message.
     * @param msgs4Bytes  The int array data to add to the message.
     * @param msgs2Bytes  The short array data to add to the message.
     * @param loid  The loid for this message.
     * @see #finalizeRequest(int)
     */
    final void initializeRequest(int type, short function, boolean streaming,
                   int[] msgs4Bytes, short[] msgs2Bytes, long loid) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "initializeRequest", new Object[] {
                new Integer(type),
                new Short(function),
                new Boolean(streaming),
                new Integer(msgs4Bytes != null ? msgs4Bytes.length : 0),
                new Integer(msgs2Bytes != null ? msgs2Bytes.length : 0),
                LoidUtil.asString(loid)
            });
        }

        if (LOGGING) {
            LOGGER.log(Level.FINER, "Writing header for RPC [{0}]", new Integer(function));
        }

        // Write the initial header data into the message
        _enetmsg.clear();
        _enetmsg.putShort((short)(streaming ? (type | Constants.RPC_MSG_STREAM) : type));
        _enetmsg.putShort(function);
        _enetmsg.putInt(0);
        _enetmsg.putShort(msgs4Bytes != null ? (short)msgs4Bytes.length : 0);
        _enetmsg.putShort(msgs2Bytes != null ? (short)msgs2Bytes.length : 0);
        // This is a placeholder for the variable byte count. finalizeRequest writes the real value
        // at offset 12.
        _enetmsg.putInt(0);
        _enetmsg.putLong(loid);

        // Write the int array if it was passed in
        if (msgs4Bytes != null) {
            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Writing [{0}] 4 bytes starting at [{1}]",
                    new Object[] {
                        new Integer(msgs4Bytes.length),
                        new Integer(_enetmsg.position())
                    });
            }
            ByteUtil.putIntArray(_enetmsg, msgs4Bytes);
        }

        // Write the short array if it was passed in. The datastore expects the
        // array to be a multiple of four bytes so add a zero short at the end
        // if this odd.
        if (msgs2Bytes != null) {
            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Writing [{0}] 2 bytes staring at [{1}]",
                    new Object[] {
                        new Integer(msgs2Bytes.length),
                        new Integer(_enetmsg.position())
                    });
            }
            ByteUtil.putShortArray(_enetmsg, msgs2Bytes);
            if (msgs2Bytes.length % 2 != 0) {
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "Writing skip bytes starting at [{0}]", new Integer(_enetmsg.position()));
                }
                _enetmsg.putShort((short)0);
            }
        }

        // Mark the position for the finalizeRequest().
        _enetmsg.mark();
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "intializeRequest");
        }
    }


    /**
     * Complete the creation of a request message for this RPC. Use a call to
     * initializeRequest(int, short, boolean, int[], short[], long) to
     * initialize the request. This one writes the given number of variable
     * bytes into the header; the other computes it from the marked position.
     * @param numVBytes  The number of variable bytes in the message.
     * @see #initializeRequest(int, short, boolean, int[], short[], long)
     * @see #finalizeRequest()
     */
    final void finalizeRequest(int numVBytes) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "finalizeRequest", new Integer(numVBytes));
        }

        // Write the variable size into the message now we know how large it is.
        _enetmsg.putInt(12, numVBytes);

        // Prepare the message to be read by receiving channel.
        _enetmsg.position(_enetmsg.capacity());
        _enetmsg.flip();

        if (LOGGING) {
            LOGGER.log(Level.FINEST, "Message bytes [{0}]", getBytesAsString(_enetmsg, 24));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "finalizeRequest", new Integer(_enetmsg.remaining()));
        }
    }


    /**
     * Called after a call to initializeRequest. The number of variable bytes
     * is the count written since the mark set there.
     */
    final void finalizeRequest() {
        // The count is taken before the reset because reset moves the position back to the mark.
        // For example, with the mark at 28 and the position at 60, numVBytes is 32.
        int end = _enetmsg.position();
        _enetmsg.reset();
        finalizeRequest(end - _enetmsg.position());
    }


    //////////////////////////////
    /// Response parsing utilities
    //////////////////////////////


    /**
     * Represent a type and error response from the datastore and the
     * associated data with this.
     */
    static final class Response {

        /**
         * The function represented by this response. If the response type is
         * an error, then this property is the RPC function which caused the
         * error.
         */
        final short function;

        /**
         * The error code of this response or 0 if no error returned from
         * the datastore.
         */
        final int error;

        /**
         * The streaming indicator for this response.
         */
        final boolean streaming;

        /**
         * The number of int values in this response.
         */
        final short num4Bytes;

        /**
         * The number of short values in this response.
         */
        final short num2Bytes;

        /**
         * The number of bytes not formatted in this response.
         */
        final int numVBytes;

        /**
         * The LOID associated with this response.
         */
        final long loid;

        /**
         * The integers contained in this response.
         */
        int[] msgs4Bytes;

        /**
         * The shorts contained in this response.
         */
        short[] msgs2Bytes;

        /**
         * The non formatted bytes contained in this response.
         */
        byte[] msgsVBytes;

        /**
         * Create a new response object with the given type and error values.
         */
        public Response(short func, int err, boolean streaming, short num4Bytes,
                        short num2Bytes, int numVBytes, long loid) {
            this.function = func;
            this.error = err;
            this.streaming = streaming;
            this.num4Bytes = num4Bytes;
            this.num2Bytes = num2Bytes;
            this.numVBytes = numVBytes;
            this.loid = loid;
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(function);
            buffer.append(' ');
            buffer.append(error);
            buffer.append(' ');
            buffer.append(streaming);
            buffer.append(' ');
            buffer.append(num4Bytes);
            buffer.append(' ');
            buffer.append(num2Bytes);
            buffer.append(' ');
            buffer.append(numVBytes);
            buffer.append(' ');
            buffer.append(LoidUtil.asString(loid));
            if (num4Bytes > 0) {
                buffer.append(" { ");
                for (int i=0; i < num4Bytes; i++) {
                    buffer.append(msgs4Bytes[i]);
                    if ((num4Bytes - i ) > 1) {
                        buffer.append(", ");
                    }
                }
                buffer.append(" }");
            }
            if (num2Bytes > 0) {
                buffer.append(" { ");
                for (int i=0; i < num2Bytes; i++) {
                    buffer.append(msgs2Bytes[i]);
                    if ((num2Bytes - i) > 1) {
                        buffer.append(", ");
                    }
                }
                buffer.append(" }");
            }
            return buffer.toString();
        }

    }


    /**
     * Parse the resonse from the server and initialize the Response object
     * from the read bytes.
     * @param buffer  The read bytes.
     * @return  The response object.
     * @throws IOException - if there is a problem reading the response.
     */
    Response getResponse(ByteBuffer buffer) throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getResponse", new Integer(buffer.position()));
        }

        // Position and prepare the message to be read.
        buffer.flip();

        if (LOGGING) {
            LOGGER.log(Level.FINEST, "Message header bytes [{0}]", getBytesAsString(buffer, 24));
        }

        // The mask stops sign extension, so the streaming bit 0x1000 is tested on the unsigned
        // 16-bit value.
        int type = buffer.getShort() & 0x0000FFFF;
        if (LOGGING) {
            LOGGER.log(Level.FINER, "Reponse type [{0}]", new Integer(type));
        }

        // Java evaluates the arguments left to right, so each get reads the header fields in wire
        // order. The type was already read, which leaves function at offset 2. Reordering these
        // arguments would misread the header.
        Response response = new Response(
            buffer.getShort(),      // the RPC function.
            buffer.getInt(),        // the error code.
            (type & Constants.RPC_MSG_STREAM) != 0,   // the streaming indicator.
            buffer.getShort(),      // the number of int values in body.
            buffer.getShort(),      // the number of short values in body.
            buffer.getInt(),        // the number of generic bytes in body.
            buffer.getLong());      // the oid associated with this response.

        _error = response.error;

        if (LOGGING) {
            LOGGER.log(Level.FINER, "Response to RPC [{0}]", new Integer(response.function));
        }

        if (LOGGING) {
            // This mirrors the padding rule used on send. For example, 2 ints and 3 shorts give 8
            // + 6 + 2 = 16 bytes.
            int length = (response.num4Bytes * 4) + (response.num2Bytes * 2) + (response.num2Bytes % 2 != 0 ? 2 : 0);
            if (length > 0) {
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Message body bytes [{0}] = [{1}]", new Object[] {
                        new Integer(length),
                        getBytesAsString(buffer, length)
                    });
                }
            }
        }

        if (response.num4Bytes != 0) {
            if (LOGGING) {
                LOGGER.log(Level.FINER, "Reading [{0}] 4 bytes starting at [{1}]", new Object[] {
                    new Integer(response.num4Bytes),
                    new Integer(buffer.position())
                });
            }
            response.msgs4Bytes = ByteUtil.getIntArray(buffer, response.num4Bytes);
        }
        if (response.num2Bytes != 0) {
            if (LOGGING) {
                LOGGER.log(Level.FINER, "Reading [{0}] 2 bytes starting at [{1}]", new Object[] {
                    new Integer(response.num2Bytes),
                    new Integer(buffer.position())
                });
            }
            response.msgs2Bytes = ByteUtil.getShortArray(buffer, response.num2Bytes);
            if (response.num2Bytes % 2 != 0) {
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "Reading skip bytes starting at [{0}]", new Integer(buffer.position()));
                }
                // This discards the padding short that keeps the body a multiple of four bytes.
                buffer.getShort();
            }
        }

        if (response.error != 0) {
            if (LOGGING) {
                LOGGER.log(Level.FINER, "RPC error [{0}]", new Integer(response.error));
            }
            // On an error the stack follows on the socket, not in the buffer, so it must be read
            // now or it would corrupt the next response.
            readErrorStack();
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getResponse", response);
        }
        return response;
    }


    /**
     * Parse the resonse from the server and initialize the Response object
     * from the read bytes.
     * @return  The response object.
     * @throws IOException - if there is a problem reading the response.
     */
    final Response getResponse() throws IOException {
        return getResponse(_enetmsg);
    }


    /**
     * Represent a type 4 response from the datastore. Type 4 responses
     * contain one integer value.
     */
    static final class Type4Response {

        /**
         * The function represented by this response. If the response type is
         * an error, then this property is the RPC function which caused the
         * error.
         */
        final short function;

        /**
         * The error code of this response or 0 if no error returned from
         * the datastore.
         */
        final int error;

        /**
         * The streaming indicator for this response.
         */
        final boolean streaming;

        /**
         * The integer value returned with by this type 4 response.
         */
        final int num;

        /**
         * Create a new type 4 response object with the given type and error values.
         */
        public Type4Response(short func, int err, boolean streaming, int num) {
            this.function = func;
            this.error = err;
            this.streaming = streaming;
            this.num = num;
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(function);
            buffer.append(' ');
            buffer.append(error);
            buffer.append(' ');
            buffer.append(streaming);
            buffer.append(' ');
            buffer.append(num);
            return buffer.toString();
        }

    }


    /**
     * Write the header of a type 4 request carrying one integer value into
     * the global message object.
     */
    final void initializeType4Request(short function, boolean streaming, int num) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "createType4Request", new Object[] {
                new Short(function),
                new Boolean(streaming),
                new Integer(num)
            });
        }
        _enetmsg.clear();

        // A type 4 request is 12 bytes: the type (4, or 0x1004 when streaming), the function, a
        // zero int and the single value.
        _enetmsg.putShort((short)(streaming ? 0x1004 : 4));
        _enetmsg.putShort(function);
        _enetmsg.putInt(0);
        _enetmsg.putInt(num);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "createType4Request");
        }
    }


    /**
     * Complete creation of a type 4 request.
     */
    final void finalizeType4Request() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "finalizeType4Request");
        }
        // Prepare the message to be read by receiving channel.
        _enetmsg.position(0);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "finalizeType4Request", new Integer(_enetmsg.remaining()));
        }
    }


    /**
     * Parse the resonse from the server and initialize the Type4Response object
     * from the read bytes.
     * @throws IOException - if there is a problem reading the response.
     */
    final Type4Response getType4Response() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getType4Response", new Integer(_enetmsg.position()));
        }
        // Position and prepare the message to be read.
        _enetmsg.flip();

        if (LOGGING) {
            LOGGER.log(Level.FINEST, "Message header bytes [{0}]", getBytesAsString(_enetmsg, 12));
        }
        int type = _enetmsg.getShort() & 0x0000FFFF;
        if (LOGGING) {
            LOGGER.log(Level.FINER, "Reponse type [{0}]", new Integer(type & 0x0FFF));
        }

        Type4Response response = new Type4Response(
            _enetmsg.getShort(),    // the function value.
            _enetmsg.getInt(),      // the error code.
            (type & Constants.RPC_MSG_STREAM) != 0,   // the streaming indicator.
            _enetmsg.getInt());     // the response integer value.

        _error = response.error;

        if (response.error != 0) {
            if (LOGGING) {
                LOGGER.log(Level.FINER, "RPC error [{0}]", new Integer(response.error));
            }
            readErrorStack();
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getType4Response", response);
        }
        return response;
    }


    /**
     * Read in the error stack bytes from the datastore.
     * @throws IOException - if there is a problem reading the error stack.
     */
    protected void readErrorStack() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "readErrorStack");
        }

        // The stack is sent as a 4-byte length followed by that many bytes, read straight from the
        // socket. A length of zero or less leaves _errorStack null.
        ByteBuffer buffer = ByteUtil.allocate(4);
        readAll(buffer);
        buffer.flip();
        int length = buffer.getInt();
        if (length > 0) {
            // Reading in chunks of at most 16 KB keeps a large stack from needing a buffer of the
            // full length at once.
            int chunkSize = Math.min(length, DEFAULT_NETWORK_BUFFER_SIZE);
            buffer = ByteUtil.allocate(chunkSize);
            if (LOGGING) {
                LOGGER.log(Level.FINER, "Reading [{0}] error stack bytes", new Integer(length));
            }
            ByteArrayOutputStream stack = new ByteArrayOutputStream(chunkSize);
            int remaining = length;
            while (remaining > 0) {
                buffer.clear();
                // The limit stops each read at the stack's end, so bytes of the next message are
                // never consumed.
                buffer.limit(Math.min(remaining, buffer.capacity()));
                readAll(buffer);
                buffer.flip();
                int count = buffer.remaining();
                stack.write(ByteUtil.getByteArray(buffer, count), 0, count);
                remaining -= count;
            }
            _errorStack = stack.toByteArray();
            if (LOGGING) {
                String stackText = new String(_errorStack);
                LOGGER.log(Level.FINER, "Error stack [{0}]", stackText);
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "readErrorStack");
        }
    }


    ////////////////////////
    /// Other utility methods
    ////////////////////////


    /**
     * Get the bytes values contained in a buffer as a string. The method does
     * not change the position of the buffer.
     * @param num  The number of bytes in the buffer to convert.
     * @return  The buffer bytes as a string.
     */
    private static String getBytesAsString(ByteBuffer buffer, int num) {
        StringBuffer header = new StringBuffer();
        // Mark and reset restore the position, but reset also replaces any mark a caller had set.
        // num must not exceed the remaining bytes, or get throws BufferUnderflowException.
        buffer.mark();
        for (int i=0; i < num; i++) {
            header.append(buffer.get() & 0xFF);
            header.append(' ');
        }
        buffer.reset();
        return header.toString();
    }


    ///////////////////////////
    /// Result accessors.
    ///////////////////////////


    /*
     * Subclasses that provide these results override the methods; the
     * defaults here throw.
     */

    public long[] getFailedObjects() {
        throw new DatastoreException("INTERNAL ERROR");
    }

    public Set getObjectsNotFound() {
        throw new DatastoreException("INTERNAL ERROR");
    }

    public long[] getObjectsNotFoundLoids() {
        throw new DatastoreException("INTERNAL ERROR");
    }

    public long[] getResultObjects() {
        throw new DatastoreException("INTERNAL ERROR");
    }

    public NetObject getNetObject() {
        throw new DatastoreException("INTERNAL ERROR");
    }

    public boolean isRecoveryPending(){
        throw new DatastoreException("INTERNAL ERROR");
    }


    public NetObject[] getNetObjects() {
        throw new DatastoreException("INTERNAL ERROR");
    }


    public int[] getColumnDescriptions() {
        throw new DatastoreException("INTERNAL ERROR");
    }


    public int[] getRepFactors() {
        throw new DatastoreException("INTERNAL ERROR");
    }


    public Object[] getProjectionResults() {
        throw new DatastoreException("INTERNAL ERROR");
    }


    public DBActivityInfo getActivityInfo() {
        throw new DatastoreException("INTERNAL ERROR");
    }

    public IndexDescription[] getIndexes() {
        throw new DatastoreException("INTERNAL ERROR");
    }


    public int getNumOfColumns() {
        throw new DatastoreException("INTERNAL ERROR");
    }


    public int[] getProperties() {
        throw new DatastoreException("INTERNAL ERROR");
    }


    public int getResultId() {
        throw new DatastoreException("INTERNAL ERROR");
    }


    public int[] getTypeIds() {
        throw new DatastoreException("INTERNAL ERROR");
    }

    public long getLOID() {
        throw new DatastoreException("INTERNAL ERROR");
    }

    public int getSchemaVersion() {
        throw new DatastoreException("INTERNAL ERROR");
    }

    ////////////////////////////////
    /// Methods for reading from and
    /// writing to the socket using
    /// NIO <code>ByteBuffer</code>
    ////////////////////////////////


    /**
     * Reads from the Socket Channel into
     * the <code>ByteBuffer</code> argument,
     * until the <code>ByteBuffer</code> is filled up.
     * @param bb the <code>ByteBuffer</code> to read into
     * @return the total numbers of bytes that have been read
     * @exception IOException thrown if the stream is closed,
     * or I/O error occurs.
     */
    protected final int readAll(ByteBuffer bb) throws IOException {
        int totalBytes = 0;

        // This blocks until the buffer is full. A -1 from the channel means end of stream and
        // becomes an IOException, so partial data is never returned.
        while (bb.hasRemaining()) {
            int readbytes = _sc.read(bb);
            if (readbytes == -1) {
                throw new IOException("stream closed by host");
            }
            totalBytes += readbytes;
        }
        if (LOGGING) {
            // The log copies from index 0 to the limit of a duplicate, so the caller's position
            // and limit stay unchanged.
            byte[] buffer = new byte[bb.limit()];
            ByteBuffer logBuffer = bb.duplicate();
            logBuffer.rewind();
            logBuffer.get(buffer);
            LOGGER.log(Level.FINEST, "[{0}] \nreceiving buffer...: \n{1}",
                       new Object[] { getClass(), HexDump.toHex(buffer) });
            LOGGER.log(Level.FINEST, "BufferSize=[{0}]", new Integer(totalBytes));
        }
        return totalBytes;
    }


    /**
     * Writes the contents of each <code>ByteBuffer</code>
     * in the argument to the Socket Channel,
     * until all the data in the buffers
     * has been written.
     * @param bbs the <code>ByteBuffer</code>s to write from
     * @return the total numbers of bytes that have been written.
     * @exception IOException thrown if an I/O error occurs,
     * or could not write buffer to stream
     */
    protected final int writeAll(ByteBuffer[] bbs) throws IOException {
        int bytesWritten = 0;
        for (int i=0; i < bbs.length; i++) {
            bytesWritten += writeAll(bbs[i]);
        }
        return bytesWritten;
    }


    /**
     * Writes the contents of the <code>ByteBuffer</code>
     * argument to the Socket Channel,
     * until all the data in the <code>ByteBuffer</code>
     * has been written.
     * @param bb the <code>ByteBuffer</code> to write from
     * @return the total numbers of bytes that have been written
     * @exception IOException thrown if an I/O error occurs,
     * or could not write buffer to stream
     */
    protected final int writeAll(ByteBuffer bb) throws IOException {
        int totalBytes = 0;
        // The loop repeats because a single channel write can send only part of the buffer.
        while (bb.hasRemaining()) {
            int writtenbytes = _sc.write(bb);
            if (writtenbytes == -1) {
                throw new IOException("could not write buffer to stream");
            }
            totalBytes += writtenbytes;
        }
        if (LOGGING) {
            byte[] buffer = new byte[bb.limit()];
            ByteBuffer logBuffer = bb.duplicate();
            logBuffer.rewind();
            logBuffer.get(buffer);
            LOGGER.log(Level.FINEST, "[{0}] \nsending buffer...: \n{1}",
                       new Object[] { getClass(), HexDump.toHex(buffer) });
            LOGGER.log(Level.FINEST, "BufferSize=[{0}]", new Integer(totalBytes));
        }
        return totalBytes;
    }
    
}
