package com.bralevo.odbms.net;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Information about an entry on the error stack obtained from the 
 * server. The javadocs for the <code>errorStack</code> field
 * of the <code>ServerException</code> explain this a bit more.
 */

public final class ErrorStackEntry implements Serializable {

    /**
     * Error code as received; the other fields are filled in afterwards through the
     * package-private setters.
     */
    private final int _error;
    private String _file;
    private int _line;
    /**
     * Raw map holding String keys and values, added only through addParameter; a repeated name
     * replaces the earlier value.
     */
    private Map _params = new HashMap();

    ErrorStackEntry(int error) {
        _error = error;
    }

    /**
     * Get the error code for this entry on the error stack.
     */
    public int getError() {
        return _error;
    }

    /**
     * Get the source file in which this error occurred or null if we
     * don't have debug info for the server.
     */
    public String getSourceFile() {
        return _file;
    }

    /**
     * Get the source line at which this error occurred or zero if we
     * don't have debug info for the server.
     */
    public int getLineNumber() {
        return _line;
    }

    /**
     * Return an unmodifiable map containing Strings keys mapped to
     * String values for the parameters for this error. 
     */
    public Map getParameters() {
        // Callers get a read-only view over the live map, so parameters added later still show
        // through it.
        return Collections.unmodifiableMap(_params);
    }

    void setSourceFile(String file) {
        this._file = file;
    }

    void setLineNumber(int line) {
        this._line = line;
    }

    void addParameter(String name, String value) {
        _params.put(name, value);
    }

}
