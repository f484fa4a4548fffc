/*
 * Fetches disk info for a number of transactions. send() writes a request whose only int is the
 * wanted count, with no shorts and a transaction id of 0. receive() reads the fixed reply, then
 * the variable bytes it announces, and turns them into _count TransactionInfo entries, which
 * getInfo() returns. Each entry on the wire takes 32 bytes: a long transaction id, an int flags,
 * an int checkpoint and two longs that are read and dropped, so a count of 3 consumes 96 bytes.
 * xid and xidlen are set to 0 for every entry built here.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * An array of transaction disk info corresponding to each transaction ID
 * returned from the server.
 */
public final class RPC_TR_INFO extends RPC {

    private static final boolean LOGGING = PackageHelper.isLoggable(RPC_TR_INFO.class);

    private static final String LOGNAME = RPC_TR_INFO.class.getName();

	private final int _count;

    /**
     * Null until a receive() with _error == 0; after that it holds _count entries in the order the
     * server sent them.
     */
    private TransactionInfo _info[];

    public RPC_TR_INFO(final SocketChannel sc, final int count, final NetStatistics statistics) {
        super(sc, statistics);
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "RPC_TR_INFO");
        }
        if (_statistics != null) {
            _statistics.entering(this);
        }
        _count = count;
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "RPC_TR_INFO");
        }
    }

    @Override
    public final void send() throws IOException {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "send", new Integer(_count));
        }
        if (LOGGING) {
            LOGGER.info("Sending request");
        }
        long time = ((_statistics != null) ? _statistics.time() : 0);
        initializeRequest(2, (short) 15, false, new int[] { _count }, null, 0);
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
            LOGGER.info("Received");
        }
        if (_error == 0) {
			ByteBuffer varBytes = ByteUtil.allocate(response.numVBytes);
			time = ((_statistics != null) ? _statistics.time() : 0);
            bytes = readAll(varBytes);
			if(_statistics != null) {
				_statistics.update(1, bytes);
				_statistics.updateTime(3, time);
			}
			varBytes.flip();
            // The array length comes from the constructor's count, not from numVBytes, so the
            // buffer must hold at least 32 bytes per entry.
            _info = new TransactionInfo[_count];
            for (int i = 0; i < _count; i++) {
                // Java evaluates arguments left to right, so the long is read first, then flags,
                // then checkpoint, which is the wire order; swapping these parameters would
                // misread every field.
                _info[i] = new TransactionInfo(varBytes.getLong(), varBytes.getInt(), varBytes.getInt(), 0, 0);
                // skip two trailing longs of each entry
                varBytes.getLong();
                varBytes.getLong();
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

    public final TransactionInfo[] getInfo() {
        return _info;
    }

	/**
	 * Plain value holder for one entry, with public final fields; it logs all five fields when
	 * built if logging is on.
	 */
	public static class TransactionInfo {
		
		public final long transaction;
		public final int flags;
		public final int checkpoint;
		public final int xid;
		public final int xidlen;
		
        public TransactionInfo(final long transaction, final int flags, final int checkpoint, final int xid,
            final int xidlen) {
            if (LOGGING) {
                LOGGER.log(Level.INFO, "TransactionInfo: [{0}] [{1}] [{2}] [{3}] [{4}]", new Object[] {
                    LoidUtil.asString(transaction), new Integer(flags), new Integer(checkpoint), new Integer(xid),
                    new Integer(xidlen)});
            }
            this.transaction = transaction;
            this.flags = flags;
            this.checkpoint = checkpoint;
            this.xid = xid;
            this.xidlen = xidlen;
        }

        @Override
        public String toString() {
            // Leaves out xid and xidlen, and formats the id with DatastoreLoid.asString, while the
            // constructor's log uses LoidUtil.asString.
            return "[TxnId: " + DatastoreLoid.asString(transaction) + ", flags: " + flags + ", checkpoint: " + checkpoint + "]";
        }
		
	}

}
