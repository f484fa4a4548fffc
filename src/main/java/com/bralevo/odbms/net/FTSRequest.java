/*
 * Runs one RPC against a primary server and, when a second RPC is given, against a secondary as
 * well, then merges the two outcomes into a single error code, a thrown exception or a server
 * failure report. initialize loads the two internal Request slots and resets the outcome state;
 * execute, reached directly or through receive and call, runs the slots either concurrently on the
 * executor or one after another. handleErrorsAndExceptions then decides which side's answer counts
 * by setting returnIdx, which the result getters read from, and calls the owner's serverFailed
 * when exactly one side fails. On the two-server paths, finish then runs any pending action once.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.info.DBActivityInfo;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

/**
 * Wrapper to communicate with replicants. 
 */
public final class FTSRequest implements IRequest {

    /**
     * Read once when the class loads; when true, handleErrorsAndExceptions prints both sides'
     * non-zero error codes and any exception stack traces to standard error.
     */
    public static final boolean DEBUG_FTS = new Boolean(System.getProperty("bralevo.logging.fts", "false"));

    final IRequestOwner owner;
    /**
     * Slot 0 holds the primary request and slot 1 the secondary; both are created once and
     * reinitialized on each initialize call, so one FTSRequest is reused across calls rather than
     * rebuilt.
     */
    final Request[] requests = new Request[]{new Request(null), new Request(null)};
    /**
     * True when initialize got no second RPC; execute then runs slot 0 alone, and slot 1 keeps
     * whatever it held from an earlier call.
     */
    boolean justPrimary;
    IOException exception;
    int error;
    ErrorStackEntry[] errorStack;
    boolean serialize;
    /**
     * Index of the slot whose results the getters return; it is set to 1 only when the primary
     * fails and the secondary succeeds, and reset to 0 by initialize.
     */
    int returnIdx;

    boolean flushRepObjImmediately;
    boolean flushRepObjInSeparateTxn;

    /**
     * Cleared by finish before it runs, so each action set here runs at most once per setting.
     */
    private Runnable pendingAction;

    /**
     * When set, replaces the secondary's RPC on the serial path, and only after the primary has
     * run without error or exception.
     */
    private RPC substituteRPC;

    private Runnable substituteRPCinitialize;

    private final ExecutorService executor;

    public FTSRequest(IRequestOwner owner, ExecutorService executor) {
        this.owner = owner;
        this.executor = executor;
    }

    /**
     * Passing true selects serial execution, which the substitute needs because it is applied only
     * after the primary has run; the substitute fields are assigned after the call because the
     * three-argument initialize clears them.
     */
    public void initialize(RPC rpc1, RPC rpc2, RPC substituteRPC, Runnable init) {
        initialize(rpc1, rpc2, true);
        this.substituteRPC = substituteRPC;
        this.substituteRPCinitialize = init;
    }

    /**
     * Resets every per-call outcome field so that no error, exception, error stack or returnIdx
     * from a previous call leaks into the next one.
     */
    public void initialize(RPC rpc1, RPC rpc2, boolean serialize) {
        error = 0;
        errorStack = null;
        exception = null;
        returnIdx = 0;
        flushRepObjImmediately = false;
        flushRepObjInSeparateTxn = false;
        this.serialize = serialize;
        substituteRPC = null;
        substituteRPCinitialize = null;
        requests[0].initialize(rpc1, null, false);
        // A null second RPC makes this a primary-only request, and slot 1 is left as it was.
        if (rpc2 == null) {
            justPrimary = true;
        } else {
            justPrimary = false;
            requests[1].initialize(rpc2, null, false);
        }
    }

    /**
     * Set true if any SSR(s) or ODBMS exceptions(s) need to be flushed
     * to the replica server.
     */
    public void setFlushRepObj(boolean flushRepObj, boolean flushRepObjInSeparateTxn) {
        // Both flags are passed unchanged to owner.serverFailed when exactly one of the two
        // servers fails.
        this.flushRepObjImmediately = flushRepObj;
        this.flushRepObjInSeparateTxn = flushRepObjInSeparateTxn;
    }

    public String getRpcClassName() {
        return requests[0].getRpcClassName();
    }

    /**
     * Should be called immediately after receive() if it throws an
     * exception or returns a result greater than zero.
     */
    public int getError() {
        return error;
    }

    /**
     * Get the IOException that occured or null if one did not occur.
     */
    public IOException getException() {
        return exception;
    }

    /**
     * Get the server error stack for the most recent request. This
     * is only valid if the request failed due to a server error
     * (i.e. if the result of receive() was an error code.
     */
    public ErrorStackEntry[] getErrorStack() {
        return errorStack;
    }

    public IRequestOwner getRequestOwner() {
        return owner;
    }

    /**
     * Codes for which the serial path stops after the primary and never runs the secondary; the
     * concurrent path does not consult this check.
     */
    private static boolean checkInhibitSecondary(int error) {
        switch (error) {
            case 2901:
            case 2902:
            case 2903:
                return true;
            default:
                return false;
        }
    }

    public int receive() throws IOException {
        // All of the exchange happens in execute, so receive both runs the request and returns its
        // error code.
        return execute();
    }

    public void send() throws IOException {
    }

    /**
     * The main workhorse. Here it is decided which requests will
     * be executed and if the result will be processed.
     */
    public int execute() throws IOException {
        // Primary-only: the primary's code becomes this request's error, and an IOException is
        // stored for getException before it is rethrown.
        if (justPrimary) {
            // only primary: the most easiest case
            try {
                error = requests[0].execute();
            } catch (IOException exc) {
                exception = exc;
                throw exc;
            }
            return error;
        } else {
            // Concurrent execution needs both serialize false and an executor; if either is
            // missing, the serial branch below runs instead.
            if (!serialize && executor != null) {
                // concurrent execution of the requests.  Do this only if it
                // is actually wanted since otherwise we always suffer
                // context switches
                FutureTask task = new FutureTask(new Callable() {
                    public Object call() throws Exception {
                        return new Integer(requests[1].execute());
                    }
                });
                executor.execute(task);
                IOException exc1 = null;
                int err1;
                try {
                    err1 = requests[0].execute();
                } catch (IOException exc) {
                    exc1 = exc;
                    // An IOException is turned into error 0 plus a saved exception, so that both
                    // sides' outcomes can be judged together in handleErrorsAndExceptions.
                    err1 = 0;
                }
                int err2;
                IOException exc2 = null;
                try {
                    // Blocks until the secondary finishes; an IOException thrown inside the task
                    // arrives wrapped in ExecutionException and is unwrapped here, while any other
                    // cause is rethrown as a RuntimeException.
                    err2 = ((Integer) task.get()).intValue();
                } catch (InterruptedException iexc) {
                    throw new RuntimeException("unexpected interrupted exception");
                } catch (ExecutionException eexc) {
                    if (eexc.getCause() instanceof IOException) {
                        err2 = 0;
                        exc2 = (IOException) eexc.getCause();
                    } else {
                        throw new RuntimeException(
                                "unexpected exception type", eexc.getCause());
                    }
                }
                // finish runs in the finally block, so the pending action fires whether the merge
                // returns a code or throws.
                try {
                    return handleErrorsAndExceptions(err1, exc1, err2, exc2);
                } finally {
                    finish();
                }
            } else {
                IOException exc1 = null;
                int err1;
                try {
                    err1 = requests[0].execute();
                } catch (IOException exc) {
                    exc1 = exc;
                    err1 = 0;
                }
                // A primary exception leaves err1 at 0, so only a returned code can stop the
                // secondary here; this early return skips both the merge and finish.
                if (checkInhibitSecondary(err1)) {
                    // no replication possible
                    this.error = err1;
                    return err1;
                }
                IOException exc2 = null;
                int err2;

                // If the primary failed, the secondary keeps rpc2; otherwise the init runnable, if
                // any, runs before slot 1 is reinitialized with the substitute.
                if (substituteRPC != null && err1 == 0 && exc1 == null) {
                    // no error, hence the primary has changed the request
                    if (substituteRPCinitialize != null) {
                        substituteRPCinitialize.run();
                    }
                    requests[1].initialize(substituteRPC, null, false);
                }

                try {
                    err2 = requests[1].execute();
                } catch (IOException exc) {
                    exc2 = exc;
                    err2 = 0;
                }
                try {
                    return handleErrorsAndExceptions(err1, exc1, err2, exc2);
                } finally {
                    finish();
                }
            }
        }
    }

    public long[] getFailedObjects() {
        // Reads from the slot chosen by the last merge; after a primary-only run, returnIdx stays
        // 0 from initialize.
        return requests[returnIdx].getFailedObjects();
    }

    public long[] getObjectsNotFoundLoids() {
        return requests[returnIdx].getObjectsNotFoundLoids();
    }

    public long[] getResultObjects() {
        return requests[returnIdx].getResultObjects();
    }

    public Set getObjectsNotFound() {
        return requests[returnIdx].getObjectsNotFound();
    }

    public NetObject getNetObject() {
        return requests[returnIdx].getNetObject();
    }

    public NetObject[] getNetObjects() {
        return requests[returnIdx].getNetObjects();
    }

    public int isRecoveryPending() {
        // Reports 0 when only one server's answer is in use; otherwise the primary's value sits in
        // the low bits and the secondary's is shifted left by two, so 1 and 1 give 1 | 4 = 5.
        if (justPrimary || returnIdx == 1) {
            return 0;
        } else {
            return requests[0].isRecoveryPending() | (requests[1].isRecoveryPending() << 2);
        }
    }

    public int[] getColumnDescriptions() {
        return requests[returnIdx].getColumnDescriptions();
    }

    public int[] getRepFactors() {
        return requests[returnIdx].getRepFactors();
    }

    public Object[] getProjectionResults() {
        return requests[returnIdx].getProjectionResults();
    }

    public DBActivityInfo getActivityInfo() {
        return requests[returnIdx].getActivityInfo();
    }

    public IndexDescription[] getIndexes() {
        return requests[returnIdx].getIndexes();
    }

    /**
     * The cases are checked in a fixed order: all clean returns 0; exceptions on both sides
     * rethrow the primary's; if exactly one side failed by exception or network code, the other
     * side's result is used and the owner is told; an exception outranks a network code on the
     * other side; network codes on both sides return the primary's code; otherwise the two codes
     * must be equal.
     */
    private int handleErrorsAndExceptions(
            int err1, IOException exc1, int err2, IOException exc2)
            throws IOException {

        if (FTSRequest.DEBUG_FTS) {
            if (err1 != 0)
                System.err.println("err1: " + err1);
            if (err2 != 0)
                System.err.println("err2: " + err2);
            if (exc1 != null) {
                System.err.println("exc1: " + exc1);
                exc1.printStackTrace(System.err);
            }
            if (exc2 != null) {
                System.err.println("exc2: " + exc2);
                exc2.printStackTrace(System.err);
            }
        }

        if (err1 == 0 && err2 == 0 && exc1 == null && exc2 == null)
            return 0;

        // The primary's exception is stored and thrown, and the secondary's exception is dropped.
        if (exc1 != null && exc2 != null) {
            // the primary (assumed that) is down
            this.exception = exc1;
            throw exc1;
        }
        boolean ne1 = isNetError(err1);
        boolean ne2 = isNetError(err2);

        // Example: exc1 is set and err2 is 0, so error becomes 0, the getters read slot 1, and
        // serverFailed(true, ...) reports the primary as failed.
        if ((exc1 != null || ne1) && !ne2 && exc2 == null) {
            // pri fail, sec ok
            this.error = err2;
            returnIdx = 1;
            owner.serverFailed(true, flushRepObjImmediately, flushRepObjInSeparateTxn);
            return err2;
        } else if ((exc2 != null || ne2) && !ne1 && exc1 == null) {
            // sec fail, pri ok
            this.error = err1;
            // Results stay on slot 0, and serverFailed's first argument is false to mark the
            // secondary as the failed side.
            returnIdx = 0;
            owner.serverFailed(false, flushRepObjImmediately, flushRepObjInSeparateTxn);
            return err1;
        }
        // Reached only when both sides failed, one by exception and the other by network code; the
        // exception is thrown while the other side's code is kept in error.
        if (exc1 != null && ne2) {
            // exceptions will always override network related errors. 
            exception = exc1;
            error = err2;
            throw exc1;
        } else if (exc2 != null && ne1) {
            exception = exc2;
            error = err1;
            throw exc2;
        } else if (ne1 && ne2) {
            // both are failed on the network -> give up!
            error = err1;
            return err1;
        }
        // Both sides answered with non-network codes; equal codes, including equal non-zero ones,
        // are returned, but a mismatch such as 0 versus 5 throws DatastoreException rather than
        // picking either code.
        if (err1 != err2) {
            throw new DatastoreException(
                    "FTS: inconsistent error codes obtained: " + err1 + " vs. " + err2);
        }
        error = err1;
        return err1;
    }

    /**
     * A side that returns one of these codes is handled like a side that threw an IOException when
     * the merge decides which side failed.
     */
    private static boolean isNetError(int err) {
        switch (err) {
            case 6:
            case 1099:
            case 2933:
            case 2934:
            case 2962:
            case 2990:
            case 3001:
            case 3003:
            case 3004:
            case 3005:
            case 3009:
            case 3016:
            case 7001:
            case 7034:
            case 7036:
            case 7051:
            case 7054:
            case 7085:
            case 7092:
                return true;
        }
        return false;
    }

    public int getNumOfColumns() {
        return requests[returnIdx].getNumOfColumns();
    }

    public int[] getProperties() {
        return requests[returnIdx].getProperties();
    }

    /**
     * Builds a two-slot id pair according to the owner's status: when in sync, slot 0 is the
     * primary's first id and slot 1 the secondary's first id; after a move to one side, that
     * side's id shifts to slot 1 and slot 0 becomes -1, so {7, x} becomes {-1, 7}.
     * SECONDARY_FAILED returns the primary's array as it is, and any other status throws.
     */
    public int[] getResultId() {
        if (owner.getStatus() == IRequestOwnerConstants.IN_SYNC) {
            int[] ids1 = requests[0].getResultId();
            int[] ids2 = requests[1].getResultId();
            return new int[]{ids1[0], ids2[0]};
        } else if (returnIdx == 1) {
            int[] ids = requests[returnIdx].getResultId();
            ids[1] = ids[0];
            ids[0] = -1;
            return ids;
        } else if (owner.getStatus() == IRequestOwnerConstants.PRIMARY_FAILED) {
            int[] ids = requests[0].getResultId();
            ids[1] = ids[0];
            ids[0] = -1;
            return ids;
        } else if (owner.getStatus() == IRequestOwnerConstants.SECONDARY_FAILED) {
            return requests[0].getResultId();
        } else {
            throw new DatastoreException("assertion: illegal state");
        }
    }

    public int[] getTypeIds() {
        return requests[returnIdx].getTypeIds();
    }

    public long getLOID() {
        return requests[returnIdx].getLOID();
    }

    public int getSchemaVersion() {
        // When in sync, returns the sum of both servers' schema versions; in every other status,
        // returns only the chosen slot's version.
        if (owner.getStatus() == IRequestOwnerConstants.IN_SYNC) {
            return requests[0].getSchemaVersion() + requests[1].getSchemaVersion();
        } else {
            return requests[returnIdx].getSchemaVersion();
        }
    }

    /**
     * Runs the pending action, if any, and clears it so that it
     * runs only once.
     */
    public void finish() {
        if (pendingAction != null) {
            Runnable tmpActions = pendingAction;
            pendingAction = null;
            tmpActions.run();
        }
    }

    public void setPendingAction(Runnable pendingAction) {
        this.pendingAction = pendingAction;
    }

    /**
     * Lets the request run as a Callable task: it returns TRUE only when execute returns 0, and
     * FALSE for a non-zero code or an IOException, while other exceptions propagate.
     */
    public Object call() throws Exception {
        try {
            int err = execute();
            return (err == 0) ? Boolean.TRUE : Boolean.FALSE;
        } catch (IOException exc) {
            return Boolean.FALSE;
        }
    }

}
