/*
 * Serializable holder of an index name and the attribute names it covers; the array is kept as
 * given and is checked by MetaDataUtils.checkIndexes.
 */
package com.bralevo.jpa.core.metadata;

import java.io.Serializable;

public class IndexMetaData implements Serializable {

    private static final long serialVersionUID = 6665140627440233765L;

    private final String name;
    private final String[] attributeNames;

    public IndexMetaData(String name, String[] attributeNames) {
        this.name = name;
        this.attributeNames = attributeNames;
    }

    public String getName() {
        return name;
    }

    public String[] getAttributeNames() {
        return attributeNames;
    }

}
