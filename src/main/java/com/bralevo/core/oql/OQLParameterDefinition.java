/*
 * Describes a named OQL parameter whose type comes from a Class or else from class metadata. Its
 * name is the id prefixed with "_p_", and comparison orders parameters by id.
 */
package com.bralevo.core.oql;

import com.bralevo.core.metadata.ClassMetaData;

final class OQLParameterDefinition implements Comparable {

    private final String id;
    public Class clazz;
    public ClassMetaData cmd;
    private boolean washRequired;

    public OQLParameterDefinition(String n) {
        id = n;
    } // OQLParameterDefinition

    public String getId() {
        return id;
    } // getId

    public String getName() {
        return "_p_" + id;
    } // getName

    /**
     * A set clazz takes precedence over cmd, and the result is null when neither is set.
     */
    public String getClassName() {
        if (clazz != null) {
            return clazz.getName();
        } else if (cmd != null) {
            return cmd.qname;
        } else {
            return null;
        }
    } // getClassName

    public String toString() {
        if (clazz != null) {
            return "Parameter " + getName() + " of type " + clazz.getName();
        } else if (cmd != null) {
            return "Parameter " + getName() + " of type " + cmd.qname;
        } else {
            return "Parameter of unknown type";
        }
    } // toString

    boolean getWashRequired() {
        return washRequired;
    }

    void setWashRequired(boolean value) {
        this.washRequired = value;
    }

    /**
     * Ids are compared as strings, so "10" sorts before "9". A null argument ranks this parameter
     * after it, and any other object is compared through its toString text.
     */
    public int compareTo(Object o) {
        if (o instanceof OQLParameterDefinition) {
            return id.compareTo(((OQLParameterDefinition) o).id);
        } else if (o == null) {
            return 1;
        } else {
            return id.compareTo(o.toString());
        }
    }
}
