/*
 * Asks the server for the participant names of one transaction at one checkpoint, in two calls
 * that must run in order. send() writes a request carrying the expected count as an int, the
 * checkpoint as a short and the transaction id. receive() then reads the fixed reply into the same
 * _enetmsg buffer, reads the variable bytes whose size that reply gives, and decodes _count
 * strings from them. The optional NetStatistics object gets byte counts and timings at each step,
 * and the names wait in _participants for getParticipants().
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Gets an array of participants for the specified transaction at the particular
 * checkpoint.
 */
public final class RPC_TR_GETINFO extends RPC {

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_TR_GETINFO.class);

    private static final String LOGNAME = RPC_TR_GETINFO.class.getName();
	
	private final long _transaction;

	/**
	 * Used twice: sent to the server as the request's int, and later as the number of strings
	 * decoded from the reply.
	 */
	private final int _count;

	private final int _checkpoint;

	/**
	 * Only written when receive() sees _error == 0, so it stays null before receive() and after a
	 * failed reply.
	 */
	private String[] _participants;

    public RPC_TR_GETINFO(final SocketChannel sc, final long transaction, final int checkpoint,
        final int count, final NetStatistics statistics) {
        super(sc, statistics);
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_TR_GETINFO", new Object[] {LoidUtil.asString(transaction), new Integer(checkpoint),
                new Integer(count)});
        }
        if (_statistics != null) {
            _statistics.entering(this);
        }
        _transaction = transaction;
        _checkpoint = checkpoint;
        _count = count;
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_TR_GETINFO");
        }
    }

    @Override
    public final void send() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "send");
        }
        if (LOGGING) {
            LOGGER.info("Sending request");
        }
        // The start time is read before the request is built and handed to updateTime afterwards;
        // with no statistics object it is 0 and never used.
        long time = ((_statistics != null) ? _statistics.time() : 0);
        // The checkpoint is cast to short, so values outside -32768..32767 wrap: a checkpoint of
        // 70000 goes out as 4464.
        initializeRequest(2, (short) 14, false, new int[] { _count },
            new short[] { (short) _checkpoint }, _transaction);
        finalizeRequest();
        long bytes = writeAll(_enetmsg);
		if(_statistics != null) {
			_statistics.update(0, bytes);
			_statistics.updateTime(2, time);
		}
	}

    @Override
    public final int receive() throws IOException {
        if (LOGGING) {
            LOGGER.finest("Reading response from OBE");
        }
        // clear() sets position to 0 and limit to capacity, so the reply is read into the buffer
        // from its start, over the request written by send().
        _enetmsg.clear();
        long time = ((_statistics != null) ? _statistics.time() : 0);
        long bytes = readAll(_enetmsg);
		if(_statistics != null) {
			_statistics.update(1, bytes);
			_statistics.updateTime(3, time);
		}
		Response response = getResponse();
        if (LOGGING) {
            LOGGER.info("Received response");
        }
        if (_error == 0) {
			// The variable part is sized from the fixed reply's numVBytes and is read only on
			// success; on an error it is left unread.
			ByteBuffer varBytes = ByteUtil.allocate(response.numVBytes);
			time = ((_statistics != null) ? _statistics.time() : 0);
            bytes = readAll(varBytes);
			if(_statistics != null) {
				_statistics.update(1, bytes);
				_statistics.updateTime(3, time);
			}
			// flip() sets the limit to the bytes just read and the position back to 0, so decoding
			// starts at the first string.
			varBytes.flip();
            _participants = new String[_count];
            for (int i = 0; i < _count; i++) {
                _participants[i] = ByteUtil.getString(varBytes, 256, false);
                if (LOGGING) {
                    LOGGER.log(Level.INFO, "Got participant [{0}]", _participants[i]);
                }
            }
        }
		if(_statistics != null) {
			_statistics.update(4, 1);
			// Slot 4 counts one more finished call and slot 5 gets the time since _startTime, a
			// field kept by the base class.
			_statistics.updateTime(5, _startTime);
			_statistics.exiting(this);
		}
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "send", new Integer(_error));
        }
		return _error;
	}

    public final String[] getParticipants() {
        return _participants;
    }
}
