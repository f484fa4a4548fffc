/*
 * Fetches one object's bytes by its LOID over a socket channel and fills the given NetObject with
 * them. initialize writes a fixed-layout type-4 request into _enetmsg and resets the per-call
 * state. read first parses the reply header through readReponse. That step ends the call on an
 * error, on a not-found length or on an inline payload; for a streamed payload it prepares _chunk,
 * which a second pass fills and hands to readObject. complete drops the response state, records
 * statistics and returns the error code, so calls run initialize, read, complete.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Read an object by LOID.
 */
public final class RPC_OBJ_RD extends StreamedRPC {

    public static final int TYPE = 5;

    /**
     * Do not use any option.
     */
    public static final short NONE = 0x0;

    /**
     * Do not wait on locks.
     */
    public static final short NO_WAIT_OPTION  = 0x1;

    /**
     * Downgrade locks.
     */
    public static final short DOWNGRADE_LOCKS_OPTION  = 0x2;

    private static final boolean LOGGING =
            PackageHelper.isLoggable(RPC_OBJ_RD.class);

    private static final String LOGNAME = RPC_OBJ_RD.class.getName();

    /**
     * Wire flag sent unless the caller passes NO_WAIT_OPTION, so waiting on locks is the default.
     */
    private static final int SM_WAIT = 0x1;

    /**
     * Wire flag sent only when the caller passes DOWNGRADE_LOCKS_OPTION.
     */
    private static final int SM_DROP_RLOCK = 0x800;

    /**
     * Target of the current call: its LOID goes into the request, and readReponse and readObject
     * fill its metadata and bytes.
     */
    private NetObject _obj;

    /**
     * Read chunk of the obj.
     */
    private final ByteBuffer _bytes =
            ByteUtil.allocateDirect(16 * 1024);

    /**
     * Parsed header of the current reply; its streaming flag decides whether the payload follows
     * in _enetmsg or arrives separately.
     */
    private RPC.Type4Response _response;

    /**
     * Receives a streamed payload, either the reused _bytes or a larger fresh buffer; null means
     * the header has not been read yet, which is how read picks its branch.
     */
    private ByteBuffer _chunk;

    /**
     * Makes _obj.clear() run at most once per initialize, on the first successful header.
     */
    private boolean cleared;

    public RPC_OBJ_RD(SocketChannel sc) {
        super(sc);
    }

    /**
     * Set up this RPC for sending.
     *
     * @param obj        the object to read
     * @param lock       the lock
     * @param options    Possible options are:
     *                   <li>NO_WAIT</li>
     *                   <li>DOWNGRADE_LOCKS</li>
     * @param statistics for statistics
     */
    public final void initialize(final NetObject obj,
                                    final short lock, final short options,
                                    final NetStatistics statistics) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "initialize",
                    new Object[]{obj,
                            new Integer(lock),
                            new Integer(options)});
        }

        // Sets _statistics first, since the entering call just below depends on it.
        initialize(statistics);
        cleared = false;
        if (_statistics != null) {
            _statistics.entering(this);
        }
        if (LOGGING) {
            LOGGER.log(Level.INFO, "Initializing [{0}]", LOGNAME);
        }

        _obj = obj;
        // Clearing these makes the next read start with the header branch instead of a stale
        // chunk.
        _response = null;
        _chunk = null;

        // Maps caller options to wire flags: NONE gives 0x1 (SM_WAIT); NO_WAIT_OPTION |
        // DOWNGRADE_LOCKS_OPTION (0x3) gives 0x800 only.
        int rpcOptions = 0;
        if ((options & NO_WAIT_OPTION) == 0) {
            rpcOptions |= SM_WAIT;
        }
        if ((options & DOWNGRADE_LOCKS_OPTION) != 0) {
            rpcOptions |= SM_DROP_RLOCK;
        }

        // Fields below follow a fixed order the reply parser mirrors; only the lock, the flags and
        // the object's LOID carry caller data.
        initializeType4Request((short) 83, false, 1);
        _enetmsg.putInt(0);
        _enetmsg.put((byte) 0);
        _enetmsg.put((byte) 0);
        _enetmsg.putShort(lock); // p_lock
        _enetmsg.putInt(rpcOptions); // p_rpcflags
        _enetmsg.put((byte) 0);
        _enetmsg.put((byte) 0);
        _enetmsg.putShort((short) -1); // p_smndx
        _enetmsg.putInt(0); // p_smlen
        _enetmsg.putLong(_obj._smLoid); // p_smloid
        _enetmsg.putInt(0); // p_smclsid
        _enetmsg.putLong(0); // p_smclsloid
        _enetmsg.putLong(0); // p_smparloid
        _enetmsg.putInt(0);
        finalizeType4Request();

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "initialize");
        }

    }

    /**
     * Read data from the socket.
     */
    public final void read() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "read");
        }

        // Runs once for an error, a missing object or an inline payload, and twice when the header
        // announces a streamed payload.
        boolean finished = false;
        while (!finished) {
            int bytes = 0;
            long time = _statistics != null ? _statistics.time() : 0;
            if (_chunk == null) {
                bytes = readAll(_enetmsg);
                finished = readReponse();
            } else {
                // A zero-length object leaves _chunk with no room, so no read is attempted; flip
                // then limits decoding to the bytes actually read.
                bytes = _chunk.hasRemaining() ? readAll(_chunk) : 0;
                _chunk.flip();
                readObject();
                finished = true;
            }
            if (_statistics != null) {
                // Statistics are updated per pass, so a streamed read counts the header and the
                // payload separately.
                _statistics.update(1, bytes);
                _statistics.updateTime(3, time);
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "read", new Boolean(finished));
        }
    }

    /**
     * Checks the error code.
     *
     * @return error code
     */
    public final int complete() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "complete");
        }
        if (LOGGING) {
            LOGGER.info("Completed");
        }
        // Releases the reply state so a later read cannot reuse this call's chunk or header.
        _response = null;
        _chunk = null;
        if (_statistics != null) {
            _statistics.update(
                    7, 1L);
            _statistics.update(4, 1L);
            _statistics.updateTime(5, _startTime);
            _statistics.exiting(this);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "complete", new Integer(_error));
        }
        return _error;

    }

    public NetObject getNetObject() {
        return _obj;
    }

    private boolean readReponse() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "readReponse");
        }

        boolean finished = false;
        if (LOGGING) {
            LOGGER.log(Level.FINE, "Reading response");
        }

        // Parses the type-4 header from _enetmsg and sets _error, which is checked next.
        _response = getType4Response();

        if (_error != 0) {
            if (LOGGING) {
                LOGGER.log(Level.INFO, "Error [{0}] returned", new Integer(_error));
            }
            finished = true;
        } else {
            // The object is only cleared on a successful reply, so an error leaves its previous
            // content untouched.
            if (!cleared) {
                _obj.clear();
                cleared = true;
            }

            // A length of -1 means the object is missing; the object stays cleared and no payload
            // is read.
            int len = _enetmsg.getInt();
            if (len == -1) {
                if (LOGGING) {
                    LOGGER.log(Level.INFO, "Object [{0}] not found", _obj);
                }
                finished = true;
            } else {
                // Unused bytes are skipped so each read stays aligned with the reply layout.
                _enetmsg.get();
                _obj.setIsSchema(ByteUtil.getBoolean(_enetmsg)); // p_isschema
                _obj._lock = _enetmsg.getShort(); // p_lock
                _enetmsg.getInt();
                byte smStsOm = _enetmsg.get(); // p_stsom
                byte smStsSm = _enetmsg.get(); // p_stssm
                short smNdx = _enetmsg.getShort(); // p_smndx
                int smLen = _enetmsg.getInt(); // p_smlen
                // readMetaInfo consumes the remaining metadata, and the length checks below rely
                // on _obj._smLen afterwards.
                _obj.readMetaInfo(smStsOm, smStsSm, smNdx, smLen, _enetmsg);
                _enetmsg.getInt();

                if (LOGGING) {
                    LOGGER.log(Level.FINER, "Length of [{0}] is [{1}]", 
                        new Object[]{_obj, new Integer(_obj._smLen)});
                }

                // Example: 40,000 bytes exceeds the 16,384 capacity and gets its own buffer; 1,000
                // bytes reuses _bytes with limit 1,000, so the read stops at the object's end;
                // exactly 16,384 needs no limit since clear sets it to capacity.
                if (_response.streaming) {
                    if (_obj._smLen > _bytes.capacity()) {
                        if (LOGGING) {
                            LOGGER.finest("Allocating new chunk");
                        }
                        _chunk = ByteUtil.allocateDirect(_obj._smLen);
                    } else {
                        _chunk = _bytes;
                        _chunk.clear();
                        if (_obj._smLen < _chunk.capacity()) {
                            _chunk.limit(_obj._smLen);
                        }
                    }
                } else {
                    // Without streaming the payload already sits in _enetmsg after the header, so
                    // it is copied now.
                    readObject();
                    finished = true;
                }
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "readResponse", new Boolean(finished));
        }
        return finished;
    }

    private void readObject() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "readObject");
        }

        if (_response.streaming) {
            if (LOGGING) {
                LOGGER.log(Level.FINER, "Object is streamed");
            }
            // A buffer made for this object alone is handed over directly; the shared _bytes is
            // copied because the next call reuses it.
            if (_chunk != _bytes) {
                _obj.setBytes(_chunk);
            } else {
                ByteBuffer bb = ByteUtil.allocate(_obj._smLen);
                bb.put(_chunk);
                bb.flip();
                _obj.setBytes(bb);
            }
        } else {
            // The slice starts at the header's end and is limited to the object length, so
            // trailing bytes in _enetmsg are excluded.
            ByteBuffer slice = _enetmsg.slice();
            slice.limit(_obj._smLen);
            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Allocating [{0}] bytes for object", 
                        new Integer(_obj._smLen));
            }
            final ByteBuffer bb = ByteUtil.allocate(_obj._smLen);
            bb.put(slice);
            bb.flip();
            _obj.setBytes(bb);
        }

        // Marks the object readable only after its bytes are in place.
        _obj.setReadable();
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "readObject");
        }
    }

}
