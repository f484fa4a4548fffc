/*
 * Asks the server how many participants one transaction has at a checkpoint. send() writes a
 * request holding the int 1, the checkpoint as a short and the transaction id. receive() reads
 * only the fixed reply and, when _error is 0, takes the count from msgs4Bytes[0]; no variable
 * bytes are read for this call. getCount() returns 0 before receive() or after a failed reply.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Gets the participant count for the specified transaction at the particular
 * checkpoint.
 */
public final class RPC_TR_PARTCNT extends RPC {

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_TR_PARTCNT.class);

    private static final String LOGNAME = RPC_TR_PARTCNT.class.getName();
	
	private final long _transaction;

	private final int _checkpoint;

	/**
	 * Not final because it is only set in receive(); Java leaves it at 0 until then.
	 */
	private int _count;

    public RPC_TR_PARTCNT(final SocketChannel sc, final long transaction, final int checkpoint,
        final NetStatistics statistics) {
        super(sc, statistics);
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_TR_PARTCNT", new Object[] {LoidUtil.asString(transaction), new Integer(checkpoint)});
        }
        if (_statistics != null) {
            _statistics.entering(this);
        }
        _transaction = transaction;
        _checkpoint = checkpoint;
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_TR_PARTCNT");
        }
    }

    @Override
    public final void send() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "send", new Object[] {LoidUtil.asString(_transaction), new Integer(_checkpoint)});
        }
        if (LOGGING) {
            LOGGER.info("Sending request");
        }
        long time = ((_statistics != null) ? _statistics.time() : 0);
        // The checkpoint is cast to short here as well, so 70000 is sent as 4464.
        initializeRequest(1, (short) 16, false, new int[] { 1 },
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
            // Only the first element of msgs4Bytes is used; any others in the reply are ignored.
            _count = response.msgs4Bytes[0];
            if (LOGGING) {
                LOGGER.log(Level.INFO, "Participant count is [{0}]", new Integer(_count));
            }
        }
		if(_statistics != null) {
			_statistics.update(4, 1);
			_statistics.updateTime(5, _startTime);
			_statistics.exiting(this);
		}
		if (LOGGING) {
            LOGGER.exiting(LOGNAME, "send", new Integer(_error));
        }
		return _error;
	}

	/**
	 * @return int
	 */
	public final int getCount() {
		return _count;
	}

}
