package com.bralevo.core.metadata.parser;

import com.bralevo.core.common.BindingSupportImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This is model of fetch groups attribute inside jdo file. It describes additional groups of field
 * for concrete table.
 */
public class JdoFetchGroup extends JdoElement {

    /**
     * The jdo class this fetch group was declared in; getParent returns it.
     */
    public JdoClass parent;

    public String name;

    /**
     * Names of the fetch groups included by this one.
     */
    public Set includesFgs;

    /**
     * Fetch group fields keyed by field name.
     */
    public Map fgFields;

    /**
     * Public constructor of JdoFetchGroup in order to register parent of jdo fetch group. It is
     * jdo class defined inside fetch group
     *
     * @param parent jdo class that is parent of this fetch group
     */
    public JdoFetchGroup(JdoClass parent) {
        this.parent = parent;
    }

    public JdoElement getParent() {
        return parent;
    }

    public String getSubContext() {
        return null;
    }


    /**
     * Include all elements that could be reached from fetchgroup name
     *
     * @param reqAttr name of the fetch group to include
     */
    public void includeFG(String reqAttr) {
        // The set is created lazily, so includesFgs stays null until the first include and readers
        // must check for null.
        if (includesFgs == null) {
            this.includesFgs = new HashSet(11);
        }
        // Adding a name twice is harmless because the set keeps one copy.
        includesFgs.add(reqAttr);
    }

    /**
     * Add new fetch group field to current list
     *
     * @param jdoFGField fetch group field
     */
    public void add(JdoFetchGroupField jdoFGField) {
        // The map is created lazily, so fgFields is null for a fetch group without fields.
        if (fgFields == null) {
            fgFields = new HashMap(5);
        }
        // A duplicate field name is rejected rather than silently replacing the earlier field, so
        // each name maps to exactly one field.
        if (fgFields.containsKey(jdoFGField.name)) {
            throw BindingSupportImpl.getInstance().invalidOperation("The fetch-group '" + name + "' already has a field with name '" + jdoFGField.name + "'").Throw();
        }
        fgFields.put(jdoFGField.name, jdoFGField);
    }

    /**
     * Lists field names and included groups on separate indented lines, skipping a section when
     * its collection was never created; iteration order follows the hash collections, not
     * declaration order.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("name = ");
        sb.append(name);
        if (fgFields != null) {
            sb.append("\nfg fields");
            Iterator iterator = fgFields.values().iterator();
            while (iterator.hasNext()) {
                JdoFetchGroupField field = (JdoFetchGroupField) iterator.next();
                sb.append("\n    ").append(field.name);
            }
        }
        if (includesFgs != null) {
            sb.append("\ninclude fgs");
            Iterator iterator = includesFgs.iterator();
            while (iterator.hasNext()) {
                sb.append("\n    ").append((String) iterator.next());
            }
        }
        return sb.toString();
    }

}
