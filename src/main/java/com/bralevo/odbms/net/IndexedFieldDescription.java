package com.bralevo.odbms.net;

/**
 * Field description used in the index description transfers from an external
 * client to an OVA server.
 */
public interface IndexedFieldDescription {

    /**
     * Get the name of this field.
     */
    String getFieldName();


    /**
     * Get the loid of this field.
     */
    long getFieldLoid();

}
