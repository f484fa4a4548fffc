/*
 * Models one field entry of a fetch group, owned by a JdoFetchGroup, that records the names of
 * fetch groups to follow next for values and for keys, plus a recursive fetch depth. Both name
 * sets are created lazily and null names are ignored.
 */
package com.bralevo.core.metadata.parser;

import java.util.HashSet;
import java.util.Set;

/**
 * This class should describe single field or reference to the other fetch group.
 */
public class JdoFetchGroupField extends JdoElement {

    public JdoFetchGroup parent;

    public String name;

    public Set nextKeyFG;

    /**
     * Defaults to 1 and stays 1 when setRecDepth gets null. A non-numeric string makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int recFetchDepth = 1;

    public Set nextFgs;

    public JdoFetchGroupField(JdoFetchGroup parent) {
        this.parent = parent;
    }

    public JdoElement getParent() {
        return parent;
    }

    public String getSubContext() {
        return null;
    }

    public void addNextFgName(String name) {
        if (name == null) {
            return;
        }
        if (nextFgs == null) {
            nextFgs = new HashSet(11);
        }
        nextFgs.add(name);
    }

    public void addNextKeyFgName(String name) {
        if (name == null) {
            return;
        }
        if (nextKeyFG == null) {
            nextKeyFG = new HashSet(11);
        }
        nextKeyFG.add(name);
    }

    public void setRecDepth(String value) {
        if (value == null) {
            return;
        }
        recFetchDepth = Integer.parseInt(value);
    }

}
