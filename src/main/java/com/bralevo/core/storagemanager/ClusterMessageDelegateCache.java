/*
 * Wraps an LRUStorageCache. Reads, adds and metrics go straight to it, while evictions are first
 * encoded by a Serialiser and sent to the other cluster members, and then applied to the local
 * cache. Incoming messages whose first byte is 0xAC are decoded by the same Serialiser and applied
 * to the local cache. Every transaction object handed out is a ClusterTx wrapping the delegate's
 * own one, and each tx-taking method unwraps it. Between startCollecting and stopCollecting,
 * outgoing messages are buffered in the ClusterTx and sent as one message at stop. setJDOMetaData
 * must run before any eviction that encodes a message.
 */
package com.bralevo.core.storagemanager;

import com.bralevo.core.cluster.Serialiser;
import com.bralevo.core.cluster.BralevoClusterMsgHandler;
import com.bralevo.core.cluster.BralevoClusterTransport;
import com.bralevo.core.common.CmdBitSet;
import com.bralevo.core.common.OID;
import com.bralevo.core.common.State;
import com.bralevo.core.common.StatesReturned;
import com.bralevo.core.metadata.ClassMetaData;
import com.bralevo.core.metadata.FetchGroup;
import com.bralevo.core.metadata.FetchPlanIF;
import com.bralevo.core.metadata.ModelMetaData;
import com.bralevo.core.metric.HasMetrics;
import com.bralevo.core.server.CachedQueryResult;
import com.bralevo.core.server.CompiledQuery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Delegating cache for a distributed environment. Evictions are sent to
 * the other cluster members through the transport, using the
 * transaction <code>tx</code>.
 */
public class ClusterMessageDelegateCache implements StorageCache, BralevoClusterMsgHandler, HasMetrics {

	private LRUStorageCache cache;

	private Serialiser serialiser;

	private BralevoClusterTransport transport;
	 

	public ClusterMessageDelegateCache(LRUStorageCache cacheDelegate,
			BralevoClusterTransport transport) {
		cache = cacheDelegate;
		this.transport = transport;
	}

	public void destroy() {
		transport.close();
		cache.destroy();
	}

	public String getIdentifier() {
		return cache.getIdentifier();
	}

	public int getObjectCount() {
		return cache.getObjectCount();
	}
	
	public void addMetrics(List list) {
		if (cache instanceof HasMetrics)
			((HasMetrics)cache).addMetrics(list);
	}
	
	public void sampleMetrics(int[][] buf, int pos) {
		if (cache instanceof HasMetrics)
			((HasMetrics)cache).sampleMetrics(buf, pos);
	}

	public void setJDOMetaData(ModelMetaData jmd) {
		cache.setJDOMetaData(jmd);
		// The serialiser is built once, from the first metadata passed. Later calls update only
		// the delegate.
		if (serialiser==null) serialiser = new Serialiser(jmd);
	}

	public boolean isEnabled() {
		return cache.isEnabled();
	}

	public boolean isQueryCacheEnabled() {
		return cache.isQueryCacheEnabled();
	}

	public Object beginTx() {
		// Callers must pass this wrapper back to every tx-taking method, never the delegate's own
		// object, because each method casts the argument to ClusterTx.
		return new ClusterTx(cache.beginTx());
	}

	public void endTx(Object tx) {
		ClusterTx ctx = (ClusterTx) tx;
		cache.endTx(ctx.cacheObj);
	}

	public State getState(OID oid, FetchGroup fetchGroup) {
		return cache.getState(oid, fetchGroup);
	}

	public State getState(OID oid, FetchPlanIF fetchPlan) {
		return cache.getState(oid, fetchPlan);
	}

	public boolean contains(OID oid) {
		return cache.contains(oid);
	}

	public CachedQueryResult getQueryResult(CompiledQuery cq, Object[] params) {
		return cache.getQueryResult(cq, params);
	}

	public int getQueryResultCount(CompiledQuery cq, Object[] params) {
		return cache.getQueryResultCount(cq, params);
	}

	public void add(Object tx, StatesReturned container) {
		ClusterTx ctx = (ClusterTx) tx;
		cache.add(ctx.cacheObj,container);
	}

	public void add(Object tx, CompiledQuery cq, Object[] params,
			CachedQueryResult queryData) {
		ClusterTx ctx = (ClusterTx) tx;
		cache.add(ctx.cacheObj,cq,params,queryData);
	}


	public void add(Object tx, CompiledQuery cq, Object[] params, int count) {
		ClusterTx ctx = (ClusterTx) tx;
		cache.add(ctx.cacheObj,cq,params,count);
	}
	
	/**
	 * Bits are packed 32 per int. The method sets bit ci and returns true only if that bit was
	 * clear. For example, ci 37 tests bits[1] with mask 1<<5.
	 */
	private static final boolean testAndSet(int[] bits, int ci) {
		if ((bits[ci / 32] & (1 << (ci % 32))) != 0) return false;
		bits[ci / 32] |= 1 << (ci % 32);
		return true;
	}

	public void evict(Object tx, OID[] oids, int offset, int length, int expected) {
		ClusterTx ctx = (ClusterTx) tx;
		// length is used as an end index, not a count: the loop covers offset through length-1.
		if (offset<length) {
			int[] evictClassesBits = null;
			int[] evictNonNewClassesBits = null;
			int freshClasses = 0;
			int[] freshInstances = null;
			int n = 0;
			int[] indexes = new int[length - offset];
			for (int i = offset; i < length; i++) {
				if (oids[i].isNew()) {
					if (freshClasses == 0) {
						// Allocates one int per 32 classes plus one spare, so 40 classes give 2
						// ints. Both arrays are created only when the first new OID is met.
						evictClassesBits = new int[serialiser.jmd.classes.length / 32 + 1];
						freshInstances = new int[length - offset];
					}
					// New OIDs are grouped by their real OID's class index. Only the first OID
					// seen for each class is recorded in freshInstances.
					int ci = oids[i].getRealOID().getClassIndex();
					if (testAndSet(evictClassesBits, ci)) { 
						freshInstances[freshClasses++] = i;
					}
				} else {
					// Every existing OID goes into the message, and its class is marked so that
					// classes already covered can be recognised below.
					indexes[n++] = i;
					if (evictNonNewClassesBits == null) {
						evictNonNewClassesBits = new int[serialiser.jmd.classes.length / 32 + 1];
					}
					testAndSet(evictNonNewClassesBits, oids[i].getClassIndex());
				}
			}
			if (freshClasses > 0) {
				// The new-OID message is skipped when CmdBitSet.containsAll holds for the
				// existing-OID class bits against the new-OID class bits.
				if (evictNonNewClassesBits == null || !CmdBitSet.containsAll(evictNonNewClassesBits, evictClassesBits)) {
					send(ctx, serialiser.evictedRealOIDsBytes(oids, freshInstances, freshClasses));
				}
			}
			if (n>0) {
				send(ctx, serialiser.evictedOIDsBytes(oids, indexes, n));
			}
		}
		// The local delegate is always evicted, even when the range is empty and nothing was sent.
		cache.evict(ctx.cacheObj, oids, offset, length, expected);
	}

	public void evict(Object tx, ClassMetaData[] classes, int classCount) {
		ClusterTx ctx = (ClusterTx) tx;
		// Class evictions are always broadcast. classCount limits how many entries of classes get
		// encoded.
		send(ctx, serialiser.evictedClassMetadata(classes, 0, classCount));
		cache.evict(ctx.cacheObj,classes, classCount);
	}

	public void evictAll(Object tx) {
		ClusterTx ctx = (ClusterTx) tx;
		send(ctx, serialiser.evictedAllBytes());
		cache.evictAll(ctx.cacheObj);
	}

	public void evict(Object tx, CompiledQuery cq, Object[] params) {
		ClusterTx ctx = (ClusterTx) tx;
		// Query evictions go to the local cache only. A null tx is tolerated here and passed to
		// the delegate as null.
		Object co = ctx==null ? null: ctx.cacheObj;
		cache.evict(co, cq, params);
	}

	/**
	 * First byte that marks a message this handler accepts. Any other message is ignored.
	 */
	private static int XAC = 0xAC;
	
	public void handleMessage(byte[] buffer, int offset, int length) {
		Serialiser s = serialiser;
		// Messages that arrive before setJDOMetaData has created the serialiser are dropped.
		if (buffer[0]==(byte)XAC && s!=null) {
			s.execute(buffer, offset, length, cache);
		}
	}

	public Object getNumbers() {
		return cache.getNumbers();
	}

	private void send(ClusterTx tx, byte[] info) {
		// While collecting, writeDirect buffers the bytes and returns false, so nothing reaches
		// the transport yet. Otherwise the message is sent at once.
		if (tx.writeDirect(info)) {
			transport.sendMessage(info);
		}
	}
	/**
	 * Per-transaction wrapper holding the delegate's transaction object and an optional buffer of
	 * outgoing eviction messages.
	 */
	final private class ClusterTx {
		
		final Object cacheObj;

		/**
		 * The serialiser creates this on the first buffered message, and stopCollecting clears it.
		 */
		private ByteArrayOutputStream transportUnit;

		private boolean collecting;
		
		ClusterTx(Object txCache) {
			cacheObj = txCache;
			collecting = false;
		}
		
		boolean writeDirect(byte[] info) {
			if (!collecting) return true;
			try {
				if(transportUnit == null) 
					transportUnit = serialiser.startCollecting();
				transportUnit.write(info);
			}
			catch (IOException e) {
				// IOException is rethrown unchecked, so callers of send need no throws clause.
				throw new RuntimeException(e.getMessage(), e);
			}
			return false;
		}
		
		void startCollecting() {
			// Calls must alternate start and stop. A second start without a stop throws, and so
			// does a stop without a start.
			if(collecting) wrongSequence();
			collecting = true;
		}
		
		byte[] stopCollecting() {
			if(!collecting) wrongSequence();
			collecting = false;

			ByteArrayOutputStream tmp = transportUnit;
			// If nothing was buffered, the method returns null and no message is sent.
			if (tmp==null) return null;
			// The buffer is cleared before encoding, so the next collecting phase starts empty.
			transportUnit = null;
			return serialiser.stopCollecting(tmp);
		}

		private void wrongSequence() {
			throw new RuntimeException("Invalid calling sequence of ClusterMessageDelegateCache.ClusterTx");			
		}
		
	}

	public void evictSynced(Object info) {
    	cache.evictSynced(info);		
	}


	public void startCollecting(Object tx) {
		((ClusterTx) tx).startCollecting();
	}

	public void stopCollecting(Object tx) {
		byte[] all = ((ClusterTx) tx).stopCollecting();
		// At most one combined message is sent per collecting phase, and only when something was
		// buffered.
		if (all!=null) transport.sendMessage(all);
	}

}
