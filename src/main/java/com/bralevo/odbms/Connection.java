/*
 * Manages a database session over one socket, or over two sockets when the connection info asks
 * for a replicated primary/secondary pair. open() connects each server with RPC_CONNECT and builds
 * a per-socket array of reusable StreamedRPC objects. Each request getter initializes the primary
 * slot, and the matching secondary slot when state is IN_SYNC, loads them into the single shared
 * _request and returns it. In replicated mode, modifying actions are also recorded in oRepObj so
 * they can be replayed on a restored server. serverFailed and serverRestored move sockets between
 * index 0 and 1 so index 0 always drives the working server. open must run before any getter,
 * because the RPC arrays stay null until then.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.fts.ORepObj;
import com.bralevo.odbms.info.DBConnectInfo;
import com.bralevo.odbms.info.DBLockInfo;
import com.bralevo.odbms.info.DBTransactionInfo;
import com.bralevo.odbms.net.CompiledQuery;
import com.bralevo.odbms.net.FTSRequest;
import com.bralevo.odbms.net.IRequest;
import com.bralevo.odbms.net.IRequestOwner;
import com.bralevo.odbms.net.IRequestOwnerConstants;
import com.bralevo.odbms.net.IndexDescription;
import com.bralevo.odbms.net.IndexedFieldDescription;
import com.bralevo.odbms.net.NetObject;
import com.bralevo.odbms.net.NetStatistics;
import com.bralevo.odbms.net.RPC;
import com.bralevo.odbms.net.RPC_ACTIVITY_INFO;
import com.bralevo.odbms.net.RPC_CONNECT;
import com.bralevo.odbms.net.RPC_CREATE_INDEX;
import com.bralevo.odbms.net.RPC_DELETE_INDEX;
import com.bralevo.odbms.net.RPC_DISCON;
import com.bralevo.odbms.net.RPC_GET_COMPOUND_INDEX;
import com.bralevo.odbms.net.RPC_NOOP;
import com.bralevo.odbms.net.RPC_OBJ_DELETE;
import com.bralevo.odbms.net.RPC_OBJ_GLOCK;
import com.bralevo.odbms.net.RPC_OBJ_GREAD;
import com.bralevo.odbms.net.RPC_OBJ_GWRITE;
import com.bralevo.odbms.net.RPC_OBJ_LOCK;
import com.bralevo.odbms.net.RPC_OBJ_RD;
import com.bralevo.odbms.net.RPC_OBJ_WRITE;
import com.bralevo.odbms.net.RPC_QRY_CLOSE;
import com.bralevo.odbms.net.RPC_QRY_EXECUTE;
import com.bralevo.odbms.net.RPC_QRY_FETCH;
import com.bralevo.odbms.net.RPC_REQUEST_POLLING;
import com.bralevo.odbms.net.RPC_SCH_CRTIDX;
import com.bralevo.odbms.net.RPC_SCH_DELCLS;
import com.bralevo.odbms.net.RPC_SCH_GETCLS;
import com.bralevo.odbms.net.RPC_SCH_INSCLS;
import com.bralevo.odbms.net.RPC_SCH_REMIDX;
import com.bralevo.odbms.net.RPC_SET_DB_PARAMETER;
import com.bralevo.odbms.net.RPC_SET_SESSION_NAME;
import com.bralevo.odbms.net.RPC_TR_BEGIN;
import com.bralevo.odbms.net.RPC_TR_BEGLOG;
import com.bralevo.odbms.net.RPC_TR_COMLOG;
import com.bralevo.odbms.net.RPC_TR_COMMIT;
import com.bralevo.odbms.net.RPC_TR_COMMIT1;
import com.bralevo.odbms.net.RPC_TR_DONELOG;
import com.bralevo.odbms.net.RPC_TR_ROLLBACK;
import com.bralevo.odbms.net.RPC_UID_NEW;
import com.bralevo.odbms.net.RPC_UT_TEST;
import com.bralevo.odbms.net.Request;
import com.bralevo.odbms.net.StreamedRPC;
import com.bralevo.odbms.query.DatastoreQuery;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Arrays;
import java.util.Date;

/**
 * Class to contain all connection related data.
 *
 */
public final class Connection implements IRequestOwner {

	/**
	 * Read once when the class loads. Most log calls are guarded by it, so entry and exit tracing
	 * costs nothing when logging is off.
	 */
	private static final boolean LOGGING =  PackageHelper.isLogging();
	private static final Logger LOGGER = PackageHelper.getLogger();
	private static final String LOGNAME = Connection.class.getName(); // log

	/**
	 * Connection info.
	 */
	private final ConnectionInfo _cinfo;

	/**
	 * Timestamp validating when this {@link Connection} was last used.
	 */
	private long _timestamp;

	/**
	 * Stack-trace exception if connection leak detection is turned on.
	 */
	private Exception _allocationStack;

	/**
	 * NIO Socket objects.
	 */
	private final SocketChannel[] _sc = new SocketChannel[2];

	/**
	 * Port number of connected loid server.
	 */
	private final int[] _port = new int[]{ -1, -1 };

	/**
	 * LOID generator for this connection.
	 */
	private final LoidGenerator _loids;



	/**
	 * Metainformation about current database.
	 */
	private DatastoreInfo _dinfo;

	/**
	 * Stored flags (from RPC_CONNECT).
	 */
	private final int[] _flags = new int[]{ -1, -1 };

	/**
	 * Stores the database type (from RPC_CONNECT).
	 */
    private final int[] _dbtype = new int[]{ -1, -1 };

	/**
	 * Stores the database engine type (from RPC_CONNECT).
	 */
    private final int[] _betype = new int[]{ -1, -1 };

    /**
     * Protocol version reported by each server, indexed like _sc and left at -1 until that side
     * connects. internalOpen rejects values below 801, and getPartnersProtocolVersion() takes the
     * minimum of both sides while in sync.
     */
    private final int[] _partnersProtocolVersion = new int[]{ -1, -1 };

    /**
     * Layout version reported by each server, indexed like _sc. getDatabaseLayoutVersion() takes
     * the minimum of both sides while in sync.
     */
    private final int[] _databaseLayoutVersion = new int[]{ -1, -1 };

	/**
	 * The transaction id for this connection or 0 if none.
	 */
	private long _transaction = 0;

	/**
	 * Checkpoint count for current transaction.
	 */
	private int _checkpoint = 0;

	/**
	 * Set when enlisted in a 2 phase transaction.
	 */
	private boolean _isParticipant = false;

	/**
	 * RPCs.
	 */
	private StreamedRPC[] _rpcs;
	/**
	 * RPC set bound to the socket at index 1, or null when only one server is used. swap()
	 * exchanges it with _rpcs, so _rpcs always matches _sc[0].
	 */
	private StreamedRPC[] _rpcsSecondary;

	/**
	 * IRequest wrapping the rpcs.
	 */
	private final IRequest _request;

	/**
	 * The factory.
	 */
	private final ConnectionFactory _factory;

	/**
	 * State of the connection: -1 closed, 0 single server, 1 both FTS
	 * servers open, 2 primary server failed, 3 secondary server failed.
	 */
	private int state;

	/**
	 * Will handle the replication object for this connection.
	 */
	private final ORepObj oRepObj;

	/**
	 * Holds the actual write RPC.
	 */
	private RPC_OBJ_WRITE rpcObjWrite;

	/**
	 * Injected through setDatastoreManager. writeRepObj uses it to build the replication net
	 * object, and the pending action in serverFailed uses it to run a flush in its own
	 * transaction, so it must be set before any flush can happen.
	 */
	private DatastoreManager datastoreManager;

	/**
	 * Set by getTxnCommit1Request and cleared when getTxnBeginLogRequest starts a new transaction.
	 * getTxnCommitRequest asks the request to flush the replication object only while it is false.
	 */
	private boolean is2Phase;

	/**
	 * Timeouts from the last open(). serverRestored reuses them when it reconnects a failed
	 * server.
	 */
	int connectTimeout = 0;

	int networkTimeout = 0;

	/**
	 * Holder supplied by the creator. internalOpen stores each server's schema version at that
	 * server's index, and serverFailed sets the failed index to 0.
	 */
	private final SchemaVersionHolder _schemaVersionHolder;

	/**
	 * Returns the shared holder of per-server schema versions.
	 */
	final SchemaVersionHolder getSchemaVersionHolder() {
		return _schemaVersionHolder;
	}

	/**
	 * Create a connection. This does not actually create the network
	 * connections. Those will be created on the first open.
	 *
	 * @param cinfo cinfo
	 */
	Connection(ConnectionInfo cinfo, ConnectionFactory factory,
			SchemaVersionHolder schemaVersionHolder) {
		// The entry log is written before any field is set, so the logged argument is the raw
		// connection info.
		if (LOGGING) LOGGER.entering(LOGNAME, "Connection", cinfo);
		_cinfo = cinfo;
		_factory = factory;
		// The mode is fixed here and, in practice, through state. Replicated info gets an
		// FTSRequest run on the factory's executor plus a replication log, and starts IN_SYNC.
		// Otherwise a plain Request is used with no log, in state NOT_REP. Later code tests state,
		// not _cinfo, and casts _request to FTSRequest only in paths reached in replicated states.
		if (_cinfo.isFTS()) {
			state = IRequestOwnerConstants.IN_SYNC;
			_request = new FTSRequest(this, factory.getExecutor());
			oRepObj = new ORepObj();
		} else {
			state = IRequestOwnerConstants.NOT_REP;
			_request = new Request(this);
			oRepObj = null;
		}
		if(LOGGING) LOGGER.exiting(LOGNAME, "Connection");
		// The generator comes from a shared factory keyed by the connection info. close() hands it
		// back through returnLoidGenerator.
		_loids = LoidGeneratorFactory.theInstance.getLoidGenerator(cinfo);
		_schemaVersionHolder = schemaVersionHolder;
	}

	ConnectionFactory getConnectionFactory() {
		return _factory;
	}
	
	/**
	 * Decided by state rather than the connection info. Any state other than NOT_REP, including
	 * the two single-server-failed states, reports true.
	 */
	public boolean isFTS(){
	    if(state != IRequestOwnerConstants.NOT_REP){
	        return true;
	    }
	    return false;
	}

	/**
	 * Getter for the connection state.
	 * @return the connection state
	 */
	public int getStatus(){
	    return state;
	}

	/**
	 * Get connection info associated with connection.
	 *
	 * @return connection info
	 */
	public ConnectionInfo getConnectionInfo() {
		return _cinfo;
	}

	/**
	 * Get the socket channel with the given index.
	 *
	 * @return socket
	 */
	public SocketChannel getSocketChannel(int idx) {
		// Handing out a socket counts as use, so the idle timestamp is refreshed even when nothing
		// is sent.
		setLastUsedTimestamp();
		return _sc[idx];
	}

	/**
	 * Get the datastore information.
	 *
	 * @return datastore information
	 */
	public DatastoreInfo getDatastoreInfo() {
		return _dinfo;
	}

	/**
	 * Get the id of the transaction associated with the connection.
	 *
	 * @return transaction id
	 */
	public long getTransactionId() {
		return _transaction;
	}

	/**
	 * Get the checkpoint count for the transaction associated with
	 * the connection.
	 *
	 * @return checkpoint count
	 */
	public int getCheckpointCount() {
		return _checkpoint;
	}

	private int getPartnersProtocolVersion(int idx){
		return _partnersProtocolVersion[idx];
	}

	public int getDatabaseLayoutVersion(int idx){
		return _databaseLayoutVersion[idx];
	}

	/**
	 * Convert to string including connection name.
	 *
	 * @return description string
	 */
	public String toString() {
		StringBuffer s = new StringBuffer();

		s.append(_cinfo.getName());
		s.append(':');
		s.append(_cinfo.getUserName(true));
		s.append(':');
		// Both port slots are always printed. For example, a single-server connection gives
		// something like "name:user:[19000, -1]", because the unused slot keeps its initial -1.
		s.append(Arrays.toString(_port));

		return s.toString();
	}

	/**
	 * Open datastore connection using information stored in the connection
	 * info.
	 *
	 * @throws DatastoreException
	 *             on error
	 */
	void open(int connectTimeout, int networkTimeout) {
		// Stored so serverRestored can later reconnect with the same timeouts.
		this.connectTimeout = connectTimeout;
		this.networkTimeout = networkTimeout;
		RuntimeException exc;
		// Single-server mode: a failed open is thrown at once, and _dinfo is built only after a
		// successful connect.
		if (state == IRequestOwnerConstants.NOT_REP) {
			// Single server (non-FTS) mode.
			short[] dbid = new short[1];
			exc = internalOpen(0, connectTimeout, networkTimeout, dbid);
			if (exc != null)
				throw exc;
			_dinfo = new DatastoreInfo(_cinfo.getDatabase(true), dbid[0]);
		}
		else {
			short[] dbid1 = new short[1];
			short[] dbid2 = new short[1];
			// Both servers are tried. If both fail, both errors are thrown together. If only one
			// fails, serverFailed marks that side, swapping first when it is the primary, and the
			// connection carries on in a degraded state instead of throwing.
			if (state == IRequestOwnerConstants.IN_SYNC) {
				// Open both primary and secondary.
				RuntimeException exc1 = internalOpen(0, connectTimeout, networkTimeout, dbid1);
				RuntimeException exc2 = internalOpen(1, connectTimeout, networkTimeout, dbid2);
				if (exc1 != null || exc2 != null) {
					if (exc1 != null && exc2 != null)
						throw new RuntimeExceptionPair(exc1, exc2);
					serverFailed(exc1 != null, false, false);
				}
			} else {
				// Already degraded: only the surviving database is connected. That is index 1 when
				// the primary failed and index 0 otherwise, and its id lands in dbid1.
				exc = internalOpen(state == IRequestOwnerConstants.PRIMARY_FAILED ? 1 : 0, connectTimeout, networkTimeout, dbid1);
				if (exc != null)
					throw exc;
			}
			// dbid2[0] is filled only by the in-sync branch. In the degraded branch it stays 0.
			_dinfo = new FTSDatastoreInfo(_cinfo.getDatabase(true), dbid1[0],
					_cinfo.getDatabase(false), dbid2[0]);
		}

		// Runs for both modes. The replication log gets the same datastore info, which it needs
		// later when building replay objects.
		_dinfo.setConnectionIndex(_cinfo.getConnectionIndex());
		if (oRepObj != null) {
			oRepObj.setDatastoreInfo(_dinfo);
		}
	}

	/**
	 * Common code to actually open a connection.
	 *
	 * @return Exception or null if all goes well.
	 */
	private RuntimeException internalOpen(int idx, int connectTimeout,
			int networkTimeout, short[] dbid) {
		if (LOGGING) LOGGER.entering(LOGNAME, "open");

		// Index 0 selects the primary database and credentials from the connection info, and any
		// other index selects the secondary.
		boolean primary = idx == 0;
		try {

			// take a LOID only if one is available without fetching
			if (_reservedLoid == 0) {
				_reservedLoid = _loids.getIfAvailable();
			}

			if (FTSRequest.DEBUG_FTS) {
				System.err.println("attempt to connect to: " + _cinfo.getDatabase(primary).toString() +"; "+_cinfo.getDatabase(primary).getHost()+"; "+_cinfo.getDatabase(primary).getPort());
				Exception e = new Exception();
				e.printStackTrace(System.err);
			}
			Database database = _cinfo.getDatabase(primary);
			RPC_CONNECT rpc = new RPC_CONNECT(database.getName(),
					database.getHost(), database.getPort(),
					_cinfo.getUserName(primary), _cinfo.getPassword(primary),
					_cinfo.getSessionName(),
					_reservedLoid != 0 ? 0 : _cinfo.getLoidBatchSize(),
							connectTimeout, (short)0, _cinfo.getClientPID());
			// throwIfDatastoreError turns a server-side error into a DatastoreException. The catch
			// below returns it instead of throwing.
			rpc.execute();
			PackageHelper.throwIfDatastoreError(LOGNAME, "open", rpc,_cinfo,_dinfo);

			int partnersProtocolVersion = rpc.getPartnersProtocolVersion();
			// A server below protocol 801 is disconnected politely, then rejected. The
			// disconnect's own error code is appended to the message only when nonzero, and the
			// exception is returned by the catch block below.
			if(partnersProtocolVersion < 801){
				RPC_DISCON disconnectRPC = new RPC_DISCON(rpc.getSocketChannel());
				disconnectRPC.send();
				int disconnectErr = disconnectRPC.receive();
				throw new DatastoreException("This client library requires VOD 8.0.1 patch 3 "+
						"(or newer), failed to connect to: "+_cinfo +
						(disconnectErr != 0 ? (" (disconnect failed with error: " + disconnectErr + ")") : ""));
			}

			// Per-index state is written only after the version check passes, so a rejected server
			// leaves its slots unchanged.
			_sc[idx] = rpc.getSocketChannel();
			if (FTSRequest.DEBUG_FTS) {
				System.err.println("SocketChannel " + idx + " opened: [" + System.identityHashCode(_sc[idx]) + "] owner: [" + System.identityHashCode(this) +"]");
			}
			_port[idx] = rpc.getPort();
			_flags[idx] = rpc.getFlags();
			_dbtype[idx] = rpc.getDBType();
			_betype[idx] = rpc.getBEType();
			_partnersProtocolVersion[idx] = rpc.getPartnersProtocolVersion();
			_databaseLayoutVersion[idx] = rpc.getDatabaseLayoutVersion();
			// Records the schema version this server reported in the shared holder, at this
			// server's index.
			_schemaVersionHolder.setSchemaVersion(idx, rpc.getSchemaVersion(), true);

			// Same condition as the batch size in the connect request. A nonzero reserved LOID
			// means no batch was requested, so the generator is left as it is.
			if (_reservedLoid == 0) {
				_loids.set(rpc.getLoid(), _cinfo.getLoidBatchSize());
			}

			// The socket is put into blocking mode before the streamed RPCs are built on top of
			// it.
			_sc[idx].configureBlocking(true);
			dbid[0] = rpc.getDBID();

			// Each side gets its own reusable RPC set built for its own protocol version. The
			// request getters initialize these objects in place rather than creating new ones.
			if (idx==0) {
				_rpcs = StreamedRPC.getRPCs(_sc[0], _partnersProtocolVersion[0]);
			} else {
				_rpcsSecondary = StreamedRPC.getRPCs(_sc[1], _partnersProtocolVersion[1]);
			}

		}
		catch (DatastoreException e) {
			if (FTSRequest.DEBUG_FTS) {
				System.err.println("Received an error during attempt to open connection");
			}
			return e;
		}
		catch (IOException e) {
			return PackageHelper.logException(LOGNAME, "open", new DatastoreException(e,_cinfo.getName()));
		}
		catch (UnresolvedAddressException e) {
			return PackageHelper.logException(LOGNAME, "open", new DatastoreException(e,_cinfo.getName()));
		}
		if (LOGGING) LOGGER.log(Level.INFO, "Connection [{0}] opened",this);
		setLastUsedTimestamp();
		if (LOGGING) LOGGER.exiting(LOGNAME, "open");
		return null;
	}

	/**
	 * Close datastore connection. Does nothing if already closed.
	 *
	 * @throws DatastoreException
	 *             on error
	 */
	void close() {
		RuntimeException exc;
		// Calling close() again after a successful close returns at once.
		if (state == IRequestOwnerConstants.CLOSED)
			return;
		if (state == IRequestOwnerConstants.NOT_REP) {
			// This is the default mode.
			exc = internalClose(0);
			if (exc != null)
				throw exc;
		}
		else if (state == IRequestOwnerConstants.IN_SYNC) {
			// Both sides are closed even if the first fails. A single failure is routed through
			// serverFailed, but state still ends as CLOSED below.
			RuntimeException exc1 = internalClose(0);
			RuntimeException exc2 = internalClose(1);
			if (exc1 != null || exc2 != null) {
				if (exc1 != null && exc2!= null)
					throw new RuntimeExceptionPair(exc1, exc2);
				serverFailed(exc1!=null,false,false);
			}
		}
		else {
			// In a degraded state the surviving server always sits at index 0.
			exc = internalClose(0);
			if (exc != null)
				throw exc;
		}
		state = IRequestOwnerConstants.CLOSED;
		// Reached only when no exception was thrown above, so the generator goes back to the
		// shared factory only after a successful close.
		LoidGeneratorFactory.theInstance.returnLoidGenerator(_cinfo);
	}

	private RuntimeException internalClose(int idx) {
		if (LOGGING) LOGGER.entering(LOGNAME, "close");
		// A slot with no socket, such as index 1 in single-server mode, needs no work.
		if (_sc[idx] != null) {
			StreamedRPC[] myrpcs = idx==0 ? _rpcs : _rpcsSecondary;
	        // Before disconnecting, an open transaction is rolled back through this side's
	        // rollback RPC, slot 13, with all set to true. An I/O failure there is only logged, so
	        // the disconnect still goes ahead.
	        if (_transaction != 0) {
	        	// Roll back the active transaction before disconnecting.
	            try {
	            	RPC_TR_ROLLBACK rpc = (RPC_TR_ROLLBACK)myrpcs[13];
	            	rpc.initialize(
	            			_transaction, true, null);
					rpc.execute();
				} catch (IOException e) {
		    		if (LOGGING) LOGGER.log(Level.WARNING, "I/O error [{0}] on rollback on datastore [{1}] prior to close",new Object[]{e.getMessage(),_cinfo});
				}
	        }
			RPC_DISCON rpc;
			try {
				// A fresh disconnect RPC is used instead of a streamed slot. After it runs, every
				// streamed RPC for this side is dropped, so none can be reused on a dead socket.
				rpc = new RPC_DISCON(_sc[idx]);
				rpc.execute();
				for (int i = 0; i < myrpcs.length; i++) {
					myrpcs[i] = null;
				}

				PackageHelper.throwIfDatastoreError(LOGNAME,
						"close", rpc, _cinfo, _dinfo);
			} catch (DatastoreException e) {
				return e;
			} catch (IOException e) {
				return PackageHelper.logException(LOGNAME, "close", new DatastoreException(e, _cinfo.getName()));
			} finally{
				try {
					_sc[idx].close();
				} catch (IOException e) {
		    		LOGGER.log(Level.WARNING, "I/O error [{0}] on closing socket", e.getMessage());
				}finally{
					_sc[idx] = null;
					myrpcs[idx] = null;
				}
			}

		}
		if (LOGGING) LOGGER.log(Level.INFO, "Connection [{0}] closed",this);
		if (LOGGING) LOGGER.exiting(LOGNAME, "close");
		return null;
	}

	/**
	 * LOID used for new allocations while connected. Only stores the first
	 * LOID. Afterwards this is set back to 0.
	 */
	private long _reservedLoid = 0;

	/**
	 * Get new unique LOID from current datastore to which connected.
	 *
	 * @return unique LOID
	 */
	long getNewLoid(NetStatistics ns) {
		// A reserved LOID is handed out once and then reset to 0. Later calls go to the generator,
		// which may talk to the server through this connection. Example: after reserveLoid stores
		// L, the next call returns L and the one after that asks the generator.
		if (LOGGING) LOGGER.entering(LOGNAME, "getNewLoid");

		final long l;
		try {
			if (_reservedLoid != 0) {
				l = _reservedLoid;
				_reservedLoid = 0;
			} else {
				l = _loids.next(this, ns);
			}
		} catch (IOException e) {
			throw PackageHelper.logException(LOGNAME, "getNewLoid", new DatastoreException(e, _cinfo.getName()));
		}
		if (LOGGING) LOGGER.exiting(LOGNAME, "getNewLoid");

		return l;
	}

	/**
	 * Reserves one new LOID. Can be afterwards retrieved by calling getNewLoid.
	 */
	void reserveLoid(NetStatistics ns) {
		// Takes its value through getNewLoid. If a LOID was already reserved, that same value is
		// returned and stored again, so reserving twice holds one LOID.
		_reservedLoid = getNewLoid(ns);
	}

	/**
	 * Clear local LOID buffer.
	 */
	void clearLoids() {
		// Drops any buffered LOID batch. serverFailed does the same after swapping to the
		// secondary.
		_loids.clear();
	}

	/**
	 * Has the transaction been registered as a participant with the
	 * transaction coordinator?
	 *
	 * @return true=Participant in 2 phase transaction
	 */
	boolean isParticipant() {
		return _isParticipant;
	}

	/**
	 * Register this connections transaction as a participant with the
	 * transaction coordinator.
	 */
	void setParticipant() {
		_isParticipant = true;
	}

	/**
	 * Does this connection have a transaction active on it?
	 *
	 * @return is active
	 */
	boolean isActive() {
		return _transaction != 0;
	}

	/**
	 * Set active transaction.
	 *
	 * @param id
	 *            transaction id
	 * @param checkpoint
	 *            checkpoint count
	 */
	void setActive(long id, int checkpoint) {
		// The participant flag is reset, so every newly activated transaction must register with
		// the coordinator again.
		_transaction = id;
		_checkpoint = checkpoint;
		_isParticipant = false;
	}

	/**
	 * Set no active transaction.
	 */
	void setInactive() {
		// isActive tests _transaction != 0, so 0 serves as the "no transaction" marker and can
		// never be a live id.
		_transaction = 0;
		_checkpoint = 0;
		_isParticipant = false;
	}

	long getLastUsedTimestamp() {
		return _timestamp;
	}

	void setLastUsedTimestamp() {
		// Wall-clock milliseconds. It is refreshed on socket access and after each successful
		// open.
		_timestamp = System.currentTimeMillis();
	}

	/**
	 * Stored for leak detection, so the place that obtained the connection can be reported later.
	 */
	void setAllocationStack(Exception stack) {
		_allocationStack = stack;
	}

	Exception getAllocationStack() {
		return _allocationStack;
	}

	IRequest getGroupWriteRequest(NetObject[] objs, short operation,
			short lock, short options, int mode, NetStatistics ns) {
		// This shows the pattern shared by the getters. The primary slot is always initialized,
		// and the secondary only in IN_SYNC; in degraded states rpc1 stays null and only index 0
		// is used. The single _request is reconfigured on every call, so a returned request must
		// be used before the next getter runs.
		RPC rpc0 = _rpcs[3];
		((RPC_OBJ_GWRITE)rpc0).initialize(objs, operation, lock, options,
				mode, ns);
		RPC rpc1 = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = _rpcsSecondary[3];
			((RPC_OBJ_GWRITE)rpc1).initialize(objs, operation, lock, options, mode,
					ns);
		}
		// Writes are recorded with boxed arguments under the same slot number, 3, so the log can
		// replay them on a restored server.
		if (oRepObj != null) {
			oRepObj.add(3, new Object[]{objs, new Short(operation), new Short(lock), new Short(options), new Integer(mode)});
		}
		_request.initialize(rpc0, rpc1, true);
		return _request;
	}

	IRequest getGroupReadRequest(NetObject[] objs, short lock,
			short options, int mode, NetStatistics ns) {
		RPC_OBJ_GREAD rpc0 = (RPC_OBJ_GREAD)_rpcs[2];
		rpc0.initialize(objs, lock, options, mode, ns);
		RPC_OBJ_GREAD rpc1 = null;
		RPC rpc2 = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = (RPC_OBJ_GREAD)_rpcsSecondary[2];
			rpc1.initialize(objs, lock, options, mode, ns);
			// && binds tighter than ||. The secondary gets a no-op when no lock is requested and
			// bit 0x10 is clear, or when bit 1 is set; otherwise it gets a group lock with 0x20
			// added. Example: lock 0 and options 0 give a no-op, lock 2 and options 0 give a lock,
			// and lock 2 and options 1 give a no-op.
			if (lock == 0 && (options & 0x10) == 0 || (options & 1) != 0) {
				rpc2 = new RPC_NOOP();
			} else {
				rpc2 = _rpcsSecondary[1];
				((RPC_OBJ_GLOCK)rpc2).initialize(objs, lock, (short)(options | 0x20)
						, ns);
			}
		}

		// Group reads are not recorded in the replication log. The third RPC runs on the secondary
		// in place of a second read.
		_request.initialize(rpc0, rpc1, rpc2, null);
		return _request;
	}

	IRequest getObjectReadRequest(NetObject obj, short lock, short mode,
			NetStatistics ns) {
		RPC_OBJ_RD rpc0 = (RPC_OBJ_RD)_rpcs[5];
		rpc0.initialize(obj, lock, mode, ns);
		RPC_OBJ_RD rpc1 = null;
		RPC rpc2 = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = (RPC_OBJ_RD)_rpcsSecondary[5];
			rpc1.initialize(obj, lock, mode, ns);
			// Without a lock and with both bits of 0x11 clear, a no-op is added. Otherwise no
			// third RPC is set, and the two-server form below is used.
			if (lock == 0 && (mode & 0x11) == 0) {
				rpc2 = new RPC_NOOP();
			}
		}
		if (rpc2 != null) {
			_request.initialize(rpc0, rpc1, rpc2, null);
		} else {
			_request.initialize(rpc0, rpc1, true);
		}
		return _request;
	}

	IRequest getObjectLockRequest(NetObject obj, short lock, short mode,
			NetStatistics ns) {
		RPC_OBJ_LOCK rpc0 = (RPC_OBJ_LOCK)_rpcs[4];
		rpc0.initialize(obj, lock, mode, ns);
		RPC_OBJ_LOCK rpc1 = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = (RPC_OBJ_LOCK)_rpcsSecondary[4];
			rpc1.initialize(obj, lock, mode, ns);
		}
		_request.initialize(rpc0, rpc1, true);
		return _request;
	}

	IRequest getObjectDeleteRequest(NetObject obj, NetStatistics ns) {
		RPC_OBJ_DELETE rpc0 = (RPC_OBJ_DELETE) _rpcs[0];
		rpc0.initialize(obj, ns);
		RPC_OBJ_DELETE rpc1 = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = (RPC_OBJ_DELETE) _rpcsSecondary[0];
			rpc1.initialize(obj, ns);
		}
		if (oRepObj != null) {
			// Deletes are logged under slot 0 with just the object.
			oRepObj.add(0, new Object[]{obj});
		}
		_request.initialize(rpc0, rpc1, true);
		return _request;
	}

	IRequest getQueryExecuteRequest(CompiledQuery cq, short instanceLock,
			short classLock, int mode, NetStatistics ns, boolean useUnicode){
		RPC rpc0, rpc1, rpc2;
		Runnable afterRunnable;

		// Declared final so the Runnable below can read the primary's result objects after the
		// query has run.
		final RPC_QRY_EXECUTE rpc = (RPC_QRY_EXECUTE)_rpcs[6];
		rpc.initialize(cq, instanceLock, classLock, mode, ns, useUnicode);
		rpc0 = rpc;
		rpc1 = null;
		afterRunnable = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = _rpcsSecondary[6];
			((RPC_QRY_EXECUTE)rpc1).initialize(cq, instanceLock, classLock, mode, ns, useUnicode);
			// The secondary lock cannot be filled in until the primary's result is known. The
			// runnable therefore initializes the secondary group lock from rpc.getResultObjects(),
			// with fixed options 32, after execution.
			if (instanceLock == 0) {
				rpc2 = new RPC_NOOP();
			} else {
				final RPC rpc3 = _rpcsSecondary[1];
				final short fInstanceLock = instanceLock;
				final NetStatistics fns = ns;
				// lock the query result on the secondary once it is known
				afterRunnable = new Runnable() {
					public void run() {
						((RPC_OBJ_GLOCK)rpc3).initialize(rpc.getResultObjects(),
								fInstanceLock, (short)32, fns);
					}
				};
				rpc2 = rpc3;
			}
		} else {
			rpc2 = null;
		}
		_request.initialize(rpc0, rpc1, rpc2, afterRunnable);
		return _request;
	}

	IRequest getUIDNewRequest(int size, NetStatistics statistics) {
		// UID requests are built fresh on each socket rather than taken from the streamed slots,
		// and a no-op fills the third position.
		RPC rpc0 = new RPC_UID_NEW(_sc[0], size, statistics);
		RPC rpc1 = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = new RPC_UID_NEW(_sc[1], size, statistics);
		}
		_request.initialize(rpc0, rpc1, new RPC_NOOP(), null);
		return _request;
	}

	IRequest getGroupLockRequest(NetObject[] objs, short lock, short mode, NetStatistics ns) {
		final RPC_OBJ_GLOCK rpc0 = (RPC_OBJ_GLOCK)_rpcs[1];
		rpc0.initialize(objs, lock, mode, ns);
		RPC_OBJ_GLOCK rpc1 = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = (RPC_OBJ_GLOCK)_rpcsSecondary[1];
			rpc1.initialize(objs, lock, mode, ns);
		}
		_request.initialize(rpc0, rpc1, true);
		return _request;
	}

	IRequest getTxnBeginRequest(String name, String guid, boolean share, int checkpoint, int xaResourceFlags, byte[] xid, long transactionId, NetStatistics ns) {
		RPC_TR_BEGIN rpc0 = (RPC_TR_BEGIN)_rpcs[7];
		rpc0.initialize(name, guid, share, checkpoint, xaResourceFlags, xid, transactionId, ns);
		RPC_TR_BEGIN rpc1 = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = (RPC_TR_BEGIN)_rpcsSecondary[7];
			rpc1.initialize(name, guid, share, checkpoint, xaResourceFlags, xid, transactionId, ns);
		}
		if (oRepObj != null) {
			// The begin is logged with every argument boxed, so a replay can recreate the same
			// transaction.
			oRepObj.add(7, new Object[]{name, guid, new Boolean(share), new Integer(checkpoint), new Integer(xaResourceFlags), xid, new Long(transactionId)});
		}
		_request.initialize(rpc0, rpc1, false);
		return _request;
	}

	IRequest getTxnCommit1Request(long id, NetStatistics ns) {
		// In states numbered above 1, any pending replication records are written first, before
		// the commit is prepared.
		if (state > 1) {
			flushRepObj();
		}
		is2Phase = true;
		RPC_TR_COMMIT1 rpc0 = (RPC_TR_COMMIT1)_rpcs[11];
		rpc0.initialize(id, ns);
		RPC_TR_COMMIT1 rpc1 = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = (RPC_TR_COMMIT1)_rpcsSecondary[11];
			rpc1.initialize(id, ns);
			// The cast is valid because IN_SYNC exists only in replicated mode. The request is
			// told to flush the replication log, with its second flag false, whereas the one-phase
			// commit passes true.
			_request.initialize(rpc0, rpc1, false);
			((FTSRequest)_request).setFlushRepObj(true, false);
		} else {
			_request.initialize(rpc0, rpc1, false);
		}
		// save request locally
		if (oRepObj != null) {
			oRepObj.add(11, new Object[]{new Long(id)});
		}
		return _request;
	}

	IRequest getTxnCommitRequest(long id, int checkpoint, boolean single, NetStatistics ns) {
		if (state > 1) {
			flushRepObj();
		}
		RPC_TR_COMMIT rpc0 = (RPC_TR_COMMIT)_rpcs[10];
		rpc0.initialize(id, checkpoint, single, ns);
		RPC_TR_COMMIT rpc1 = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = (RPC_TR_COMMIT)_rpcsSecondary[10];
			rpc1.initialize(id, checkpoint, single, ns);
		}
		if (oRepObj != null) {
			oRepObj.add(10, new Object[]{new Long(id), new Integer(checkpoint), new Boolean(single)});
		}
		_request.initialize(rpc0, rpc1, false);
		// A one-phase commit triggers the log flush itself. After a phase-one commit the flush was
		// already arranged in getTxnCommit1Request, so it is skipped here.
		if (state == IRequestOwnerConstants.IN_SYNC && !is2Phase) {
			((FTSRequest)_request).setFlushRepObj(true, true);
		}
		return _request;
	}

	IRequest getTxnRollbackRequest(long id, boolean all, NetStatistics ns) {
		RPC_TR_ROLLBACK rpc0 = (RPC_TR_ROLLBACK)_rpcs[13];
		rpc0.initialize(id, all, ns);
		RPC_TR_ROLLBACK rpc1 = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = (RPC_TR_ROLLBACK)_rpcsSecondary[13];
			rpc1.initialize(id, all, ns);
		}
		if (oRepObj != null) {
			oRepObj.add(13, new Object[]{new Long(id), new Boolean(all)});
		}
		_request.initialize(rpc0, rpc1, false);
		return _request;
	}

	IRequest getTxnBeginLogRequest(String guid, String name, boolean share, int timeout, int xaResourceFlags, byte[] xid, long transactionId, boolean newTransaction, NetStatistics ns) {
		RPC_TR_BEGLOG rpc0 = (RPC_TR_BEGLOG)_rpcs[8];
		rpc0.initialize(guid, name, share, timeout, xaResourceFlags, xid, transactionId, ns);
		RPC_TR_BEGLOG rpc1 = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = (RPC_TR_BEGLOG)_rpcsSecondary[8];
			rpc1.initialize(guid, name, share, timeout, xaResourceFlags, xid, transactionId, ns);
		}
		// Only a new transaction resets the replication log, so the log holds only the current
		// transaction's actions, starting with this begin-log record.
		if (newTransaction && (oRepObj != null)) {
			oRepObj.clear();
			is2Phase = false; // will be set at TXNCOMMIT1 time
			oRepObj.add(8, new Object[]{guid, name, new Boolean(share), new Integer(timeout), new Integer(xaResourceFlags), xid, new Long(transactionId)});
		}
		_request.initialize(rpc0, rpc1, false);
		return _request;
	}

	IRequest getTxnCommitLogRequest(long transactionId, String[] candidateGuids, NetStatistics ns) {
		RPC_TR_COMLOG rpc0 = (RPC_TR_COMLOG)_rpcs[9];
		rpc0.initialize(transactionId, candidateGuids, ns);
		RPC_TR_COMLOG rpc1 = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = (RPC_TR_COMLOG)_rpcsSecondary[9];
			rpc1.initialize(transactionId, candidateGuids, ns);
		}
		if (oRepObj != null)
			oRepObj.add(9, new Object[]{candidateGuids});
		_request.initialize(rpc0, rpc1, false);
		return _request;
	}

	IRequest getTxnDoneLogRequest(long transactionId, int completionStatus, NetStatistics ns) {
		RPC_TR_DONELOG rpc0 = (RPC_TR_DONELOG)_rpcs[12];
		rpc0.initialize(transactionId, completionStatus, ns);
		RPC_TR_DONELOG rpc1 = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = (RPC_TR_DONELOG)_rpcsSecondary[12];
			rpc1.initialize(transactionId, completionStatus, ns);
		}
		if (oRepObj != null)
			oRepObj.add(12, new Object[]{new Long(transactionId), new Integer(completionStatus)});
		_request.initialize(rpc0, rpc1, false);
		return _request;
	}

	IRequest getSessionNameRequest(String sessionName, NetStatistics ns) {
		RPC_SET_SESSION_NAME rpc0 = (RPC_SET_SESSION_NAME)_rpcs[14];
		rpc0.initialize(sessionName, ns);
		RPC_SET_SESSION_NAME rpc1 = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = (RPC_SET_SESSION_NAME)_rpcsSecondary[14];
			rpc1.initialize(sessionName, ns);
		}
		_request.initialize(rpc0, rpc1, false);
		return _request;
	}

	IRequest getActivityInfoRequest(DBLockInfo[] locks, DBTransactionInfo[] transactions, DBConnectInfo[] connections, String sessionName, NetStatistics ns){
		RPC_ACTIVITY_INFO rpc0 = (RPC_ACTIVITY_INFO)_rpcs[16];
		rpc0.initialize(locks, transactions, connections, sessionName, ns);
		RPC_ACTIVITY_INFO rpc1 = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = (RPC_ACTIVITY_INFO)_rpcsSecondary[16];
			rpc1.initialize(locks, transactions, connections, sessionName, ns);
		}
		_request.initialize(rpc0, rpc1, false);
		return _request;
	}

	IRequest getSetDbParameterRequest(String paramName, String paramValue, boolean effectiveImmediately, NetStatistics ns){
		RPC_SET_DB_PARAMETER rpc0 = (RPC_SET_DB_PARAMETER)_rpcs[22];
		rpc0.initialize(paramName, paramValue, effectiveImmediately, ns);
		RPC_SET_DB_PARAMETER rpc1 = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = (RPC_SET_DB_PARAMETER)_rpcsSecondary[22];
			rpc1.initialize(paramName, paramValue, effectiveImmediately, ns);
		}
		_request.initialize(rpc0, rpc1, false);
		return _request;
	}

	IRequest getIndexDescriptionRequest(long indexedClassLoid, NetStatistics ns){
		//1. get "real" support for the operation for the datastores
		if(isCompoundIndexRPCSupported()){
			RPC_GET_COMPOUND_INDEX rpc0 = (RPC_GET_COMPOUND_INDEX) _rpcs[21];
			rpc0.initialize(indexedClassLoid,ns);
			RPC_GET_COMPOUND_INDEX rpc1 = null;
			if (state == IRequestOwnerConstants.IN_SYNC) {
				rpc1 = (RPC_GET_COMPOUND_INDEX)_rpcsSecondary[21];
				rpc1.initialize(indexedClassLoid,ns);
			}
			_request.initialize(rpc0,rpc1,false);
			return _request;
		}
		
		//2. or throw an exception
		throw new DatastoreException("DATASTORE_DOES_NOT_SUPPORT_GETINDEXINFO", this.getDatastoreInfo());
	}
	
	IRequest getCreateIndexRequest(IndexDescription descriptor, NetStatistics ns) {
		//1. simple "caching" variables for convenience
		long indexedClassLoid = descriptor.getIndexedClassLoid();
		IndexedFieldDescription[] fieldDescriptions = descriptor.getFieldDescriptions();

		//2. the RPCs to be filled out: 1 for primary, 1 for secondary
		RPC rpc0 = null, rpc1 = null;
		// if compound index supported issue an RPC of the compound index type
		if(isCompoundIndexRPCSupported()){
			//primary
			RPC_CREATE_INDEX rpc0Downcasted = (RPC_CREATE_INDEX)_rpcs[19];
			rpc0Downcasted.initialize(descriptor,ns);
			rpc0 = rpc0Downcasted;
			//secondary
			if (state == IRequestOwnerConstants.IN_SYNC) {
				RPC_CREATE_INDEX rpc1Downcasted = (RPC_CREATE_INDEX)_rpcsSecondary[19];
				rpc1Downcasted.initialize(descriptor,ns);
				rpc1 = rpc1Downcasted;
			}
		} else {
			//2. or default to the plain "create single field index" RPC if not supported by the datastore
			// as well as the raising of exceptions, if unsupported RPC arguments were encountered
			if(fieldDescriptions.length > 1){
				throw PackageHelper.logException(LOGNAME, "getCreateIndexRequest", new DatastoreException("DATASTORE_DOES_NOT_SUPPORT_COMPOUND_INDEXES", this.getDatastoreInfo()));
			}
			if(descriptor.getIndexName() != null){
				throw PackageHelper.logException(LOGNAME, "getCreateIndexRequest", new DatastoreException("DATASTORE_DOES_NOT_SUPPORT_INDEX_NAMES", this.getDatastoreInfo()));
			}
			String fieldName = fieldDescriptions[0].getFieldName();
			int indexBitMask = descriptor.getIndexMask();
			rpc0 = new RPC_SCH_CRTIDX(_sc[0],fieldName,indexedClassLoid,indexBitMask, ns);
			if (state == IRequestOwnerConstants.IN_SYNC) {
				rpc1 = new RPC_SCH_CRTIDX(_sc[1],fieldName,indexedClassLoid,indexBitMask, ns);
			}
		}
		
		//3. add this action to the replication object
       if (oRepObj != null) {
    	  // The log stores whether the compound form was chosen, so a replay can issue the same
    	  // kind of request.
    	  oRepObj.add(19, new Object[]{descriptor, new Boolean(this.isCompoundIndexRPCSupported())});
       }
      
       //4. initialize the final request object
		_request.initialize(rpc0, rpc1, false);
		return _request;
	}

	IRequest getRemoveIndexRequest(IndexDescription descriptor, NetStatistics ns) {
		//1. simple "caching" variables for convenience
		long indexedClassLoid = descriptor.getIndexedClassLoid();
		IndexedFieldDescription[] fieldDescriptions = descriptor.getFieldDescriptions();
		// Read before the branch, so an empty field list fails here even on compound-capable
		// servers.
		String fieldName = fieldDescriptions[0].getFieldName();
		int mask = descriptor.getIndexMask();
		//2. the RPCs to be filled out: 1 for primary, 1 for secondary
		RPC rpc0 = null, rpc1 = null;
		// if compound index supported issue an RPC of the compound index type
		if(isCompoundIndexRPCSupported()){
			//primary
			RPC_DELETE_INDEX rpc0Downcasted = (RPC_DELETE_INDEX)_rpcs[20];
			rpc0Downcasted.initialize(descriptor,ns);
			rpc0 = rpc0Downcasted;
			//secondary
			if (state == IRequestOwnerConstants.IN_SYNC) {
				RPC_DELETE_INDEX rpc1Downcasted = (RPC_DELETE_INDEX)_rpcsSecondary[20];
				rpc1Downcasted.initialize(descriptor,ns);
				rpc1 = rpc1Downcasted;
			}
		} else {
			//2. or default to the plain "delete single field index" RPC if not supported by the datastore
			// as well as the raising of exceptions, if unsupported RPC arguments were encountered
			if(fieldDescriptions.length > 1){
				throw PackageHelper.logException(LOGNAME, "getRemoveIndexRequest", new DatastoreException("DATASTORE_DOES_NOT_SUPPORT_COMPOUND_INDEXES", this.getDatastoreInfo()));
			}
			if(descriptor.getIndexName() != null){
				throw PackageHelper.logException(LOGNAME, "getRemoveIndexRequest", new DatastoreException("DATASTORE_DOES_NOT_SUPPORT_INDEX_NAMES", this.getDatastoreInfo()));
			}
			// Fallback RPCs are built fresh on each socket, like the schema requests below.
			rpc0 = new RPC_SCH_REMIDX(_sc[0],fieldName,indexedClassLoid,mask, ns);
			if (state == IRequestOwnerConstants.IN_SYNC) {
				rpc1 = new RPC_SCH_REMIDX(_sc[1],fieldName,indexedClassLoid,mask, ns);
			}
		}
		
		//3. add this action to the replication object
       if (oRepObj != null) {
    	  oRepObj.add(20, new Object[]{descriptor, new Boolean(this.isCompoundIndexRPCSupported())});
       }
      
       //4. initialize the final request object
		_request.initialize(rpc0, rpc1, false);
		return _request;
	}

	IRequest getSchemaInsertClassRequest(String className, long classLoid, NetStatistics ns) {
		RPC rpc0 = new RPC_SCH_INSCLS(_sc[0],className,classLoid, ns);
		RPC rpc1 = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = new RPC_SCH_INSCLS(_sc[1],className,classLoid, ns);
		}
		_request.initialize(rpc0, rpc1, false);
		return _request;
	}

	IRequest getSchemaGetClassRequest(String className,
			NetStatistics ns) {
		RPC rpc0 = new RPC_SCH_GETCLS(_sc[0],className, ns);
		RPC rpc1 = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = new RPC_SCH_GETCLS(_sc[1],className, ns);
		}
		_request.initialize(rpc0, rpc1, false);
		return _request;
	}

	IRequest getSchemaDelClassRequest(String className,
			long classLoid, NetStatistics ns) {
		RPC rpc0 = new RPC_SCH_DELCLS(_sc[0],className,classLoid, ns);
		RPC rpc1 = null;
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = new RPC_SCH_DELCLS(_sc[1],className,classLoid, ns);
		}
		if (oRepObj != null) {
			// Class deletion is logged under key -4, separate from the streamed slot numbers.
			oRepObj.add(-4, new Object[]{className, new Long(classLoid)});
		}
		_request.initialize(rpc0, rpc1, false);
		return _request;
	}

	/**
	 * Closes the connection when it is garbage-collected, and ignores any error so finalization
	 * cannot fail.
	 */
	public void finalize() throws Throwable {
		try {
			close();
		}catch (Exception ode) {
			// ignored
		}
	}


	/**
	 *  Called to swap the connection to use secondary connection for primary connection -
	 *  the primary connection has been detected as unavailable
	 */
	private void swap() {
		// Only the RPC arrays and the sockets change places, so after a call the server that was
		// at index 1 is driven through index 0.
		StreamedRPC[] temp = _rpcs;
		_rpcs = _rpcsSecondary;
		_rpcsSecondary = temp;
		SocketChannel s = _sc[0];
		_sc[0] = _sc[1];
		_sc[1] = s;
	}


	/* (non-Javadoc)
	 * @see com.bralevo.odbms.net.IRequestOwner#serverFailed(boolean, boolean, boolean)
	 */
	public void serverFailed(boolean isPrimary, final boolean flushRepObjImmediately, final boolean flushInSeparateTxn) {
		// The state records which side failed, and the failed side's schema version is cleared at
		// its original index before any swap.
		state = isPrimary ? IRequestOwnerConstants.PRIMARY_FAILED : IRequestOwnerConstants.SECONDARY_FAILED;
		_schemaVersionHolder.setSchemaVersion(isPrimary ? 0 : 1, 0, false);
		if (isPrimary) {
			// failed server is primary
			if (FTSRequest.DEBUG_FTS) {
				System.err.println("swapping in [" + System.identityHashCode(this) + "],"
						+ " before: ("
						+ System.identityHashCode(_sc[0]) + ","
						+ System.identityHashCode(_sc[1]) + ")");
				System.err.println("###### swap called from: ######");
				Exception e = new Exception();
				e.printStackTrace(System.err);
				System.err.println("###############################");
			}
			// The surviving secondary moves to index 0. Buffered LOIDs came from the failed
			// primary, so they are dropped.
			swap();
			// we'll now be running on secondary, so we need to invalidate loids
			_loids.clear();
		}
		// The work is handed to the FTS request as a pending action rather than run here. When
		// asked, it writes the replication log, optionally inside its own transaction, and then
		// always requests polling.
		if (flushRepObjImmediately) {
			((FTSRequest)_request).setPendingAction( new Runnable() {
				public void run() {
					if (flushInSeparateTxn) {
						datastoreManager.beginTransaction(true);
					}
					flushRepObj();
					if (flushInSeparateTxn) {
						datastoreManager.commitTransaction(true);
					}
					triggerPolling();
				}
			});
		} else {
			((FTSRequest)_request).setPendingAction(new Runnable() {
				public void run() {
					triggerPolling();
				}
			});
		}
	}

	/* (non-Javadoc)
	 * @see com.bralevo.odbms.net.IRequestOwner#serverRestored()
	 */
	public boolean serverRestored() {
		if (FTSRequest.DEBUG_FTS) {
			System.err.println("Restoring server (connection ["+System.identityHashCode(this)+"])");
		}
		RuntimeException e;
		short[] dbid = new short[1];
		((FTSRequest)_request).setPendingAction(null);
		// When the primary failed, swapping back puts the surviving secondary at index 1, so the
		// primary can be reopened at index 0 and its new id stored as the main DBID. Otherwise the
		// secondary is reopened at index 1 and its id stored as dbid2.
		if (state == IRequestOwnerConstants.PRIMARY_FAILED) {
			if (FTSRequest.DEBUG_FTS) {
				System.err.println("swapping back [" + System.identityHashCode(this) + "],"
						+ " before: ("
						+ System.identityHashCode(_sc[0]) + "," 
						+ System.identityHashCode(_sc[1]) + ")");
			}
			swap();
			e = internalOpen(0, connectTimeout, networkTimeout, dbid);
			_dinfo.setDBID(dbid[0]);
		} else {
			e = internalOpen(1, connectTimeout, networkTimeout, dbid);
			((FTSDatastoreInfo)_dinfo).setDbid2(dbid[0]);
		}
		// On reconnect failure the swap is undone, polling is requested again, and true is
		// returned. flushRepObj reads true as "retry after a pause".
		if (e != null) {
			// Recovery failed, swap back to correct connection
			if (state == IRequestOwnerConstants.PRIMARY_FAILED) {
				if (FTSRequest.DEBUG_FTS) {
					System.err.println("swapping again (A) [" + System.identityHashCode(this) + "]");
				}
				swap();
			}
			triggerPolling();
			return true;
		}

		try {
			// Replays the recorded actions on the side that was just reopened, using that side's
			// RPC set and socket.
			if (state == IRequestOwnerConstants.PRIMARY_FAILED) {
				oRepObj.replay(_rpcs, _sc[0]);
			} else {
				oRepObj.replay(_rpcsSecondary, _sc[1]);
			}
		} catch(RuntimeException re) {
			// Recovery failed, swap back to correct connection
			if (state == IRequestOwnerConstants.PRIMARY_FAILED) {
				if (FTSRequest.DEBUG_FTS) {
					System.err.println("swapping again (B) [" + System.identityHashCode(this) + "]");
				}
				swap();
			}
			triggerPolling();
			return true;
		}
		// Success: both servers are in sync again. The cached write RPC was bound to whichever
		// socket sat at index 0 when it was created; dropping it makes writeRepObj build one on
		// the current _sc[0]. The factory is notified, and false tells flushRepObj to stop
		// retrying.
		state = IRequestOwnerConstants.IN_SYNC;
		rpcObjWrite = null; // release RPC object
		_factory.close(_cinfo, true);
		return false;
	}

	private void flushRepObj() {
		// An empty log needs no write, so recovery is skipped too.
		if (oRepObj.isEmpty()) {
			return;
		}
		try {
			int error;
			boolean retry = false;
			// Retry loop. Code 0 ends it. Code 4237 calls serverRestored and repeats, with a 100
			// ms pause, while that returns true. Any other code is thrown with the write RPC's
			// error stack. The log is cleared only after a successful write.
			do {
				error = writeRepObj();
				switch (error) {
				case 0:
					retry = false;
					break;
				case 4237:
					// server failed: try to restore it
					retry = serverRestored();
					break;
				default:
					throw new DatastoreException(error, rpcObjWrite.getClass().getName(), "", getDatastoreInfo(), rpcObjWrite.getErrorStack());
				}
				if (retry) {
					try {
						Thread.sleep(100);
					} catch(InterruptedException ie) {
						// ignore
					}
				}
			} while (retry);
		} catch (IOException e) {
			throw new DatastoreException("IOException in writeRepObj", e);
		}
		oRepObj.clear();
	}
	
	private int writeRepObj() throws IOException {
		if (rpcObjWrite == null) {
			// Created lazily on the socket at index 0 and reused until serverRestored drops it.
			rpcObjWrite = new RPC_OBJ_WRITE(_sc[0], null);
		}
		// The payload is built by the replication log from the datastore manager and the current
		// transaction id.
		rpcObjWrite.initialize(oRepObj.getNetObject(datastoreManager, _transaction), (short)1, null);
		return rpcObjWrite.execute();
	}

	private void triggerPolling() {
		// Polling is always requested on index 0. A nonzero reply or an I/O error becomes a
		// DatastoreException.
		RPC_REQUEST_POLLING poller = new RPC_REQUEST_POLLING(_sc[0], null);
		try {
			int error = poller.execute();
			if (FTSRequest.DEBUG_FTS) {
				System.err.println(new Date() + " Requested polling [" + System.identityHashCode(_sc[0]) + "], from:");
				Exception e = new Exception();
				e.printStackTrace(System.err);
			}
			if (error != 0) {
				throw new DatastoreException(error, "RPC_REQUEST_POLLING", "", getDatastoreInfo(), null);
			}
		} catch (IOException e) {
			throw new DatastoreException("error during RPC_REQUEST_POLLING", e);
		}
	}

	/**
	 * Whether the partner's protocol version (e.g. 802 for VOD 8.0.2) supports
	 * the compound index RPCs.
	 * @return true if the protocol version is 802 or newer
	 */
	public boolean isCompoundIndexRPCSupported() {
		// Example: an in-sync pair reporting 802 and 801 gives a minimum of 801, so compound RPCs
		// are not used.
		boolean isVersionSupported = false;
		if(this.getPartnersProtocolVersion() >= 802){
			isVersionSupported = true;
		}
		return isVersionSupported;
	}

	public int getPartnersProtocolVersion(){
		// In sync, both servers must understand a request, so the lower version wins. Otherwise
		// index 0 holds the only working server.
		if(state == IRequestOwnerConstants.IN_SYNC){
			int version1 = this.getPartnersProtocolVersion(0);
			int version2 = this.getPartnersProtocolVersion(1);
			return (version1 < version2) ? version1 : version2;
		}
		return this.getPartnersProtocolVersion(0);
	}

	public int getDatabaseLayoutVersion(){
		if(state == IRequestOwnerConstants.IN_SYNC){
			int version1 = this.getDatabaseLayoutVersion(0);
			int version2 = this.getDatabaseLayoutVersion(1);
			return (version1 < version2) ? version1 : version2;
		}
		return this.getDatabaseLayoutVersion(0);
	}

	IRequest getCursorQueryFetchRequest(final DatastoreQuery query, int batchSize, final NetStatistics ns, boolean useUnicode) {
		final RPC_QRY_FETCH rpc0 = (RPC_QRY_FETCH)_rpcs[17];
		// After a primary failure, a cursor can be fetched only if its query was re-executed on
		// the secondary. That result id sits in slot 1 of getResultId().
		if (state == IRequestOwnerConstants.PRIMARY_FAILED && !query.getExecutedOnSecondary()) {
			throw PackageHelper.logException(LOGNAME, "getCursorQueryFetchRequest", new DatastoreException("FTS_PRIMARY_SERVER_UNAVAILABLE"));
		}
		rpc0.initialize(state == IRequestOwnerConstants.PRIMARY_FAILED ? query.getResultId()[1]: query.getResultId()[0], batchSize, query, ns, useUnicode);
		RPC rpc1 = null;
		RPC rpc2 = null;
		Runnable pendingAction = null;
		// In sync, the secondary has no cursor to fetch, so it runs a no-op. When instance locks
		// are requested, the secondary's group lock is filled in from the fetched objects after
		// the primary returns.
		if (state == IRequestOwnerConstants.IN_SYNC) {
			rpc1 = new RPC_NOOP();
			if (query.getInstanceLock() == 0) {
				rpc2 = rpc1;
			} else {
				final RPC lockRpc = _rpcsSecondary[1];
				rpc2 = lockRpc;
				// lock the fetched objects on the secondary once they are known
				pendingAction = new Runnable() {
					public void run() {
						((RPC_OBJ_GLOCK)lockRpc)
								.initialize(rpc0.getResultObjects(), query.getInstanceLock(), (short)32, ns);
					}
				};
			}
		}
		_request.initialize(rpc0, rpc1, rpc2, pendingAction);
		return _request;
	}
	
	IRequest getCloseCursorQuery(DatastoreQuery query, NetStatistics ns) {
		RPC rpc0 = _rpcs[18];
		RPC rpc1 = null;
		// The state decides which result id to close: slot 0 in single-server and in-sync modes,
		// with a no-op for the secondary in sync, and slot 1 after a primary failure.
		if (state == IRequestOwnerConstants.NOT_REP) {
			// direct connection
			((RPC_QRY_CLOSE)rpc0).initialize(query.getResultId()[0], ns);
		} else if (state == IRequestOwnerConstants.IN_SYNC) {
			// both servers alive
			((RPC_QRY_CLOSE)rpc0).initialize(query.getResultId()[0], ns);
			rpc1 = new RPC_NOOP();
		} else if (state == IRequestOwnerConstants.PRIMARY_FAILED) {
			// A slot-1 id of -1 means no result exists on the secondary, so closing becomes a
			// no-op.
			if (query.getResultId()[1] != -1 && query.getExecutedOnSecondary()) {
				// query was executed on secondary after failure
				((RPC_QRY_CLOSE)rpc0).initialize(query.getResultId()[1], ns);
			} else {
				// Query was not executed on secondary after failure - close
				// will be a noop
				rpc0 = new RPC_NOOP();
			}
		} else {
			((RPC_QRY_CLOSE)rpc0).initialize(query.getResultId()[0], ns);
		}
		_request.initialize(rpc0, rpc1, false);
		return _request;
	}

	void setDatastoreManager(DatastoreManager manager) {
		this.datastoreManager = manager;
	}

	IRequest getUtTestRequest(int connNo, int op, int timeout, int countOrId, NetStatistics ns) {
		// Test requests run on the chosen socket only, with no secondary counterpart.
		RPC rpc0 = new RPC_UT_TEST(_sc[connNo], op, timeout, countOrId, ns);
		_request.initialize(rpc0, null, false);
		return _request;
	}

	/**
	 * Carries both servers' failures when neither could be opened or closed. toString and each
	 * printStackTrace overload print the two in order.
	 */
	private  static class RuntimeExceptionPair extends RuntimeException {
		final RuntimeException[] excs;
		RuntimeExceptionPair(RuntimeException exc1, RuntimeException exc2) {
			excs = new RuntimeException[] {exc1, exc2};
		}

		public String toString() {
			String msg = "First exception:\n" + excs[0].toString();
			msg += "\nSecond exception:\n" + excs[1].toString();
			return msg;
		}

		public void printStackTrace() {
			printStackTrace(System.err);
		}

		public void printStackTrace(PrintStream s) {
			s.println("First exception:");
			excs[0].printStackTrace(s);
			s.println("Second exception:");
			excs[1].printStackTrace(s);
		}

		public void printStackTrace(PrintWriter s) {
			s.println("First exception:");
			excs[0].printStackTrace(s);
			s.println("Second exception:");
			excs[1].printStackTrace(s);
		}
	}

}
