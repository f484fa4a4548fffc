package com.bralevo.odbms.query;

/**
 * An object oriented way to create a parameter to a query.  Parameter objects
 * can be reused and shared.
 *
 * @inv _name != null
 */
public final class Parameter {

    /**
     * The name of this parameter.
     */
    private final String _name;

    /**
     * Construct a simple Parameter for use in a query.  The value that this
     * Parameter is bound to is established at query time.
     *
     * @pre name != null
     */
    public Parameter(String name) {
        super();
        // Every parameter must have a name; the name is both its identity and its printed form.
        assert name != null;
        _name = name;
    }

    /**
     * Get the parameter name.
     */
    public String getName() {
        return _name;
    }

    public String toString() {
        return _name;
    }

    StringBuffer print(final StringBuffer buffer) {
        buffer.append(_name);
        return buffer;
    }

}
