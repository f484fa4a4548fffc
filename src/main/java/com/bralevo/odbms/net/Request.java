/*
 * Adapts one RPC to the IRequest interface by forwarding execute, send, receive and each result
 * getter to it. The initialize methods store the RPC and clear any earlier exception. An
 * IOException from execute, send or receive is recorded in _exception before it is rethrown, so
 * getException reports the latest failure of this request. call runs send and then receive as a
 * Callable, and reports the outcome as a Boolean instead of throwing IOException.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.info.DBActivityInfo;

import java.io.IOException;
import java.util.Set;

public final class Request implements IRequest {
    final IRequestOwner _owner;

    private RPC _rpc;

    /**
     * Reset to null by initialize, so reusing a request for a new RPC clears the previous failure.
     */
    IOException _exception;

    public Request(IRequestOwner owner) {
        this._owner = owner;
    }

    /**
     * Must run before any other method, since every getter dereferences _rpc.
     */
    public void initialize(RPC rpc, RPC rpc2, boolean sendImmediately) {
        this._rpc = rpc;
        _exception = null;
    }

    public void initialize(RPC rpc, RPC resultRpc, RPC relatedRpc, Runnable callback) {
        this._rpc = rpc;
        _exception = null;
    }

    public String getRpcClassName() {
        return _rpc.getClass().getName();
    }

    public int getError() {
        return _rpc.getError();
    }

    public IOException getException() {
        return _exception;
    }

    public IRequestOwner getRequestOwner() {
        return _owner;
    }

    /**
     * Records the exception and rethrows it, so callers still see the failure and getException can
     * report it later.
     */
    public int execute() throws IOException {
        try {
            return _rpc.execute();
        } catch (IOException exc) {
            _exception = exc;
            throw exc;
        }
    }

    public int receive() throws IOException {
        try {
            return _rpc.receive();
        } catch (IOException exc) {
            _exception = exc;
            throw exc;
        }
    }

    public void send() throws IOException {
        try {
            _rpc.send();
        } catch (IOException exc) {
            _exception = exc;
            throw exc;
        }
    }

    public ErrorStackEntry[] getErrorStack() {
        return _rpc.getErrorStack();
    }

    public long[] getFailedObjects() {
        return _rpc.getFailedObjects();
    }

    public long[] getObjectsNotFoundLoids() {
        return _rpc.getObjectsNotFoundLoids();
    }

    public long[] getResultObjects() {
        return _rpc.getResultObjects();
    }

    public Set getObjectsNotFound() {
        return _rpc.getObjectsNotFound();
    }

    public NetObject getNetObject() {
        return _rpc.getNetObject();
    }

    public NetObject[] getNetObjects() {
        return _rpc.getNetObjects();
    }

    /**
     * Turns the RPC's boolean into 1 for true and 0 for false.
     */
    public int isRecoveryPending() {
        return _rpc.isRecoveryPending() ? 1 : 0;
    }

    public int[] getColumnDescriptions() {
        return _rpc.getColumnDescriptions();
    }

    public int[] getRepFactors() {
        return _rpc.getRepFactors();
    }

    public Object[] getProjectionResults() {
        return _rpc.getProjectionResults();
    }

    public DBActivityInfo getActivityInfo() {
        return _rpc.getActivityInfo();
    }

    public IndexDescription[] getIndexes() {
        return _rpc.getIndexes();
    }

    public int getNumOfColumns() {
        return _rpc.getNumOfColumns();
    }

    public int[] getProperties() {
        return _rpc.getProperties();
    }

    /**
     * Pairs the RPC's result id with -1 in the second slot; for example, id 7 gives {7, -1}.
     */
    public int[] getResultId() {
        return new int[]{_rpc.getResultId(), -1};
    }

    public int[] getTypeIds() {
        return _rpc.getTypeIds();
    }

    public long getLOID() {
        return _rpc.getLOID();
    }

    public int getSchemaVersion() {
        return _rpc.getSchemaVersion();
    }

    public void finish() {
        //do nothing
    }

	/**
	 * Returns TRUE only when receive reports error code 0. A non-zero code gives FALSE, and so
	 * does an IOException, which is stored in _exception, so callers need getError or getException
	 * to tell the two cases apart. Other exceptions still propagate.
	 */
	@Override
	public Object call() throws Exception {
        try {
            _rpc.send();
            final int err = _rpc.receive();
            if (err == 0) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } catch (IOException exc) {
            _exception = exc;
            return Boolean.FALSE;
        }
	}

}
