package com.bralevo.odbms;

/**
 * Constants for a datastore.
 */
public final class DatastoreManagerConstants {

    /**
     * 16 KB, i.e. 16384 bytes.
     */
    public static final int DEFAULT_NETWORK_BUFFER_SIZE = 16 * 1024;

}
