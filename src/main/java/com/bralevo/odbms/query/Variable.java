package com.bralevo.odbms.query;

/**
 * A query variable: its name and the name of its type. Each instance is its
 * own variable, so equality is identity.
 */
public class Variable {

    private final String _name;
    private final String _type;

    public Variable(String name, String type) {
        _name = name;
        _type = type;
    }

    public String getName() {
        return _name;
    }

    public String getType() {
        return _type;
    }

    StringBuffer print(StringBuffer buffer) {
        // Only the name is printed, not the type.
        return buffer.append(_name);
    }
}
