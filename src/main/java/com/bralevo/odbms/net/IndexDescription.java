package com.bralevo.odbms.net;

/**
 * Interface for the transport of index descriptions from an external
 * client to the OVA server.
 */
public interface IndexDescription {

    /**
     * May be null when the index has no name.
     */
    String getIndexName();

    IndexedFieldDescription[] getFieldDescriptions();

    long getIndexedClassLoid();

    int getIndexMask();

    long getIndexLoid();

    void setIndexLoid(long loid);
    
    void setIndexMask(int indexType);

    /**
     * Fields are kept in the order they were added, and that order is preserved when serialized.
     */
    void addFieldDescription(String name, long loid);

}
