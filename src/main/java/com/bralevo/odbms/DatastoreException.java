package com.bralevo.odbms;

import com.bralevo.odbms.common.CodedRuntimeException;
import com.bralevo.odbms.common.ExceptionCommon;
import com.bralevo.odbms.net.ErrorStackEntry;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A DatastoreException is thrown to indicate that there has been a problem
 * communicating with a datastore. The datastore returns an
 * error stack of datastore side errors and associated parameters. This
 * information is placed in the exception and may be retrieved for more detailed
 * analysis of the condition.
 */
public final class DatastoreException extends CodedRuntimeException implements Serializable {

    // ---------------------------------- Constants----------------------------

    /**
     * Datastore error. An error occurred in the datastore.
     */
    public static final String DATASTORE_ERROR = "DATASTORE_ERROR";

    /**
     * Network error. A network error occurred while trying to communicate with a datastore.
     */
    public static final String NETWORK_ERROR = "NETWORK_ERROR";

    /** Can't allocate connection. */
    public static final String CANT_ALLOCATE_CONNECTION = "CANT_ALLOCATE_CONNECTION";

    /** Can't close connections. */
    public static final String CANT_CLOSE_CONNECTIONS = "CANT_CLOSE_CONNECTIONS";

    /** Transaction active */
    public static final String TRANSACTION_ACTIVE = "TRANSACTION_ACTIVE";

    /** Transaction inactive */
    public static final String TRANSACTION_INACTIVE = "TRANSACTION_INACTIVE";

    /** Already closed. */
    public static final String ALREADY_CLOSED = "ALREADY_CLOSED";

    /** Factory is frozen. */
    public static final String FACTORY_FROZEN = "FACTORY_FROZEN";

    /** Created by factory. */
    public static final String CREATED_BY_FACTORY = "CREATED_BY_FACTORY";

    /** Datastore not connected. */
    public static final String DATASTORE_NOT_CONNECTED = "DATASTORE_NOT_CONNECTED";

    /** Nested errors. */
    public static final String NESTED_ERRORS = "NESTED_ERRORS";

    /** Query class is undefined */
    public static final String QUERY_CLASS_UNDEFINED = "QUERY_CLASS_UNDEFINED";

    /** Invalid connection parameters. */
    public static final String INVALID_CONNECTION_PARAMETER = "INVALID_CONNECTION_PARAMETER";

    /** Object not found. */
    public static final String OBJECT_NOT_FOUND = "OBJECT_NOT_FOUND";

    /** FTS primary server unavailable. */
    public static final String FTS_PRIMARY_SERVER_UNAVAILABLE = "FTS_PRIMARY_SERVER_UNAVAILABLE";

    /**
     * Getting index information not supported by this datastore.
     */
    public static final String DATASTORE_DOES_NOT_SUPPORT_GETINDEXINFO =
            "DATASTORE_DOES_NOT_SUPPORT_GETINDEXINFO";

    /**
     * Datastore does not support compound indexes.
     */
    public static final String DATASTORE_DOES_NOT_SUPPORT_COMPOUND_INDEXES =
            "DATASTORE_DOES_NOT_SUPPORT_COMPOUND_INDEXES";

    /** Datastore does not support index names. */
    public static final String DATASTORE_DOES_NOT_SUPPORT_INDEX_NAMES =
            "DATASTORE_DOES_NOT_SUPPORT_INDEX_NAMES";

    /** Objects without a known datastore. */
    public static final String DATASTORE_UNKNOWN = "DATASTORE_UNKNOWN";

    /** Driver detected a programming error. */
    public static final String INTERNAL_ERROR = "INTERNAL ERROR";

    /** Driver detected a schema modification. */
    public static final String SCHEMA_MODIFICATION_DETECTED = "SCHEMA_MODIFICATION_DETECTED";

    private static final String DATASTORE_NESTED_EXCEPTION = "DATASTORE_NESTED_EXCEPTION";
    private static final String DATASTORE_ERROR_STACK_TRACE = "DATASTORE_ERROR_STACK_TRACE";

    /** Don't do anything. */
    public static final int ACTION_NONE = 0;

    /** Roll back the transaction. */
    public static final int ACTION_ROLLBACK = 1;

    /** Terminate. */
    public static final int ACTION_TERMINATE = 2;

    /** Commit the transaction. */
    public static final int ACTION_COMMIT = 3;

    // --------------------------------- State fields --------------------------

    private final int _error;
    private final DatastoreInfo _datastoreInfo;
    private final int _actionNeeded;

    /**
     * Not final. Only the error-code constructor assigns it; every other constructor leaves it
     * null, and printStackTrace skips the datastore section in that case.
     */
    private ErrorStackEntry[] _errorStack;
    private final DatastoreException[] _nested;

    private static final DatastoreException[] EMPTY_NESTED_EXCEPTIONS =
            new DatastoreException[]{};

    private static final Set NON_FATAL_ERRORS = new HashSet(7);

    static {
        // Registers the "exceptions" resource for this class. The message keys used with
        // ExceptionCommon below are resolved for DatastoreException, so this must run before any
        // of them is looked up.
        addExceptionResource(DatastoreException.class, "exceptions");
        // Stored as Long because isFatal looks codes up with a Long. An Integer 2903 would never
        // equal Long 2903, so contains would miss.
        NON_FATAL_ERRORS.add(new Long(2903));
        NON_FATAL_ERRORS.add(new Long(2901));
        NON_FATAL_ERRORS.add(new Long(2902));
    }

    /**
     * Construct datastore exception with an error code, procedure and
     * database.
     */
    public DatastoreException(int error, String rpc,
            String database,
            DatastoreInfo datastoreInfo,
            ErrorStackEntry[] stack) {
        // The error code, RPC name and database become message arguments, in that order, for
        // DATASTORE_ERROR.
        super(DATASTORE_ERROR, new Object[]{new Integer(error), rpc, database});
        this._error = error;
        this._actionNeeded = ACTION_NONE;
        this._errorStack = stack;
        this._nested = EMPTY_NESTED_EXCEPTIONS;
        this._datastoreInfo = datastoreInfo;
    }

    /**
     * Construct a new exception with a reference to a Throwable.
     */
    public DatastoreException(Throwable e, String database) {
        // The cause is kept with error code 0, so isFatal reports such network exceptions as
        // fatal.
        super(NETWORK_ERROR, new Object[]{database}, e);
        this._error = 0;
        this._actionNeeded = ACTION_NONE;
        this._nested = EMPTY_NESTED_EXCEPTIONS;
        this._datastoreInfo = null;
    }

    /**
     * Construct datastore with a reason and a Throwable.
     */
    public DatastoreException(String message, Throwable e) {
        super(message, e);
        this._error = 0;
        this._actionNeeded = ACTION_NONE;
        this._nested = EMPTY_NESTED_EXCEPTIONS;
        this._datastoreInfo = null;
    }

    /** Construct datastore with a reason. */
    public DatastoreException(String message) {
        super(message);
        this._error = 0;
        this._actionNeeded = ACTION_NONE;
        this._nested = EMPTY_NESTED_EXCEPTIONS;
        this._datastoreInfo = null;
    }

    /** Construct datastore with a reason and associated datastore info. */
    public DatastoreException(String message, DatastoreInfo datastoreInfo) {
        super(message);
        this._error = 0;
        this._actionNeeded = ACTION_NONE;
        this._nested = EMPTY_NESTED_EXCEPTIONS;
        this._datastoreInfo = datastoreInfo;
    }

    /** Construct datastore with a reason and its arguments. */
    DatastoreException(String message, Object[] arguments) {
        super(message, arguments);
        this._error = 0;
        this._actionNeeded = ACTION_NONE;
        this._nested = EMPTY_NESTED_EXCEPTIONS;
        this._datastoreInfo = null;
    }

    /** Construct datastore with associated array of exceptions.  */
    public DatastoreException(DatastoreException[] exceptions) {
        super(NESTED_ERRORS);
        this._error = 0;
        this._actionNeeded = ACTION_NONE;
        // The caller's array is stored as given, not copied, and getNestedExceptions returns it. A
        // null array throws NullPointerException later in isFatal and printStackTrace.
        this._nested = exceptions;
        this._datastoreInfo = null;
    }

    /**
     * This is the only constructor that sets an action other than ACTION_NONE. It is expected to
     * be one of the ACTION_ constants, but the value is not checked.
     */
    public DatastoreException(DatastoreException[] exceptions, int actionNeeded) {
        super(NESTED_ERRORS);
        this._error = 0;
        this._actionNeeded = actionNeeded;
        this._nested = exceptions;
        this._datastoreInfo = null;
    }

    /**
     * Gets the datastore error code.
     *
     * @return int error code.
     */
    public int getDatastoreErrorCode() {
        return this._error;
    }

    /**
     * Gets the datastore info.
     *
     * @return DatastoreInfo associated datastore info.
     */
    public DatastoreInfo getDatastoreInfo() {
        return this._datastoreInfo;
    }

    public int getActionNeeded() {
        return this._actionNeeded;
    }

    /**
     * The order of the checks decides the result. A nonzero datastore code is fatal unless it is
     * 2901, 2902 or 2903. Otherwise, any cause makes the exception fatal. Otherwise, it is fatal
     * only if some nested exception is, checked recursively. An exception with none of these is
     * not fatal.
     */
    public boolean isFatal() {
        if (this._error != 0) {
            return !NON_FATAL_ERRORS.contains(new Long(this._error));
        } else if (getCause() != null) {
            return true;
        } else if (this._nested.length > 0) {
            for (int i = 0; i < _nested.length; i++) {
                if (_nested[i].isFatal()) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Get error stack from the server.
     *
     * @return ErrorStackEntry[]
     */
    public ErrorStackEntry[] getDatastoreErrorStack() {
        return this._errorStack;
    }

    /**
     * Get array of nested exceptions.
     *
     * @return DatastoreException[] nested exceptions.
     */
    public DatastoreException[] getNestedExceptions() {
        return this._nested;
    }

    /**
     * Prints the stack trace followed by the nested exceptions and the
     * datastore error stack.
     */
    public void printStackTrace(PrintStream s) {
        // Nested traces print recursively after this one, each under a header with its index, so
        // deep nesting produces long output. The PrintWriter overload below mirrors this format
        // and needs to be kept in step.
        super.printStackTrace(s);
        for (int i = 0; i < _nested.length; i++) {
            s.println("----------------------------------------");
            s.println(ExceptionCommon.getMessage(DatastoreException.class,
                    DATASTORE_NESTED_EXCEPTION, new Object[]{new Integer(i)}));
            _nested[i].printStackTrace(s);
        }
        if (this._errorStack != null) {
            s.println("    ----------------------------------------");
            s.print("    ");
            s.println(ExceptionCommon.getMessage(DatastoreException.class,
                    DATASTORE_ERROR_STACK_TRACE));
            for (int i = 0; i < _errorStack.length; i++) {
                s.print("        [");
                s.print(_errorStack[i].getError());
                s.print("] at ");
                s.print(_errorStack[i].getSourceFile());
                s.print(":");
                s.print(_errorStack[i].getLineNumber());
                s.println();
                // Each stack entry prints as "[error] at file:line", followed by one "[key] ==
                // [value]" line per parameter, in the map's own iteration order.
                Iterator iter = _errorStack[i].getParameters().entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    s.print("            [");
                    s.print(entry.getKey());
                    s.print("] == [");
                    s.print(entry.getValue());
                    s.println("]");
                }
            }
        }
    }

    /**
     * Prints the stack trace followed by the nested exceptions and the
     * datastore error stack.
     */
    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        for (int i = 0; i < _nested.length; i++) {
            s.println("----------------------------------------");
            s.println(ExceptionCommon.getMessage(DatastoreException.class,
                    DATASTORE_NESTED_EXCEPTION, new Object[]{new Integer(i)}));
            _nested[i].printStackTrace(s);
        }
        if (this._errorStack != null) {
            s.println("    ----------------------------------------");
            s.print("    ");
            s.println(ExceptionCommon.getMessage(DatastoreException.class,
                    DATASTORE_ERROR_STACK_TRACE));
            for (int i = 0; i < _errorStack.length; i++) {
                s.print("        [");
                s.print(_errorStack[i].getError());
                s.print("] at ");
                s.print(_errorStack[i].getSourceFile());
                s.print(":");
                s.print(_errorStack[i].getLineNumber());
                s.println();
                Iterator iter = _errorStack[i].getParameters().entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    s.print("            [");
                    s.print(entry.getKey());
                    s.print("] == [");
                    s.print(entry.getValue());
                    s.println("]");
                }
            }
        }
    }


}
