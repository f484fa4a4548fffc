/*
 * Pairs an OQL extent name with the class metadata it covers. getClassName returns null and
 * toString returns a fixed "unknown type" text when no metadata is set.
 */
package com.bralevo.core.oql;

import com.bralevo.core.metadata.ClassMetaData;

class OQLExtentDefinition {

    public String extentName;
    public ClassMetaData cmd;

    public OQLExtentDefinition(String extentName, ClassMetaData cmd) {
        this.extentName = extentName;
        this.cmd = cmd;
    }

    public String getName() {
        return extentName;
    }

    public String getClassName() {
        if (cmd != null) {
            return cmd.qname;
        } else {
            return null;
        }
    }

    public String toString() {
        if (cmd != null) {
            return "Extent " + getName() + " for class " + cmd.qname;
        } else {
            return "Extent of unknown type";
        }
    }

}
