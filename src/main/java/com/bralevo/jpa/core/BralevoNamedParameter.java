package com.bralevo.jpa.core;

import javax.persistence.Parameter;

/**
 * A named parameter of a JPQL query. Two parameters of the same name are equal, so a value bound
 * through either is found under the other.
 */
public class BralevoNamedParameter<T> implements Parameter<T> {

    private final String name;

    public BralevoNamedParameter(String name) {
        // The name must not be null, else equals and hashCode throw NullPointerException.
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Named parameters have no position.
     */
    public Integer getPosition() {
        return null;
    }

    /**
     * The type is only known once a value is bound, so it is not recorded here.
     */
    public Class<T> getParameterType() {
        return null;
    }

    public boolean equals(Object o) {
        // Matches any Parameter implementation by name. A parameter whose getName is null never
        // equals this one.
        return o instanceof Parameter && name.equals(((Parameter<?>) o).getName());
    }

    public int hashCode() {
        // Uses the name only, consistent with equals.
        return name.hashCode();
    }

    public String toString() {
        return ":" + name;
    }
}
