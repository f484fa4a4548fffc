package com.bralevo.odbms.model;

/**
 * This class stores the indexes and other constants needed to read
 * the attribute fields in a field definition object.
 */
public final class DatastoreSchemaFieldConstants {

    /**
     * Offsets to the fields in a field definition object
     */
    public static final int INDEX_FIELD_NAME        = 0;
    /**
     * Byte offsets into a field definition object; gaps give slot widths, e.g. INDEX_CARDINALITY
     * at 32 spans 4 bytes before INDEX_MEMORY_LENGTH.
     */
    public static final int INDEX_ORIGINAL_ATTRIBUTE= 8;
    public static final int INDEX_SCHEMA_CLASS      = 16;
    public static final int INDEX_DOMAIN            = 24;
    public static final int INDEX_CARDINALITY       = 32;
    public static final int INDEX_MEMORY_LENGTH     = 36;
    public static final int INDEX_STORAGE_LENGTH    = 40;
    /**
     * An 8-byte slot, up to INDEX_STATUS at 52.
     */
    public static final int INDEX_INIT_VALUE        = 44;
    public static final int INDEX_STATUS            = 52;
    public static final int INDEX_OFFSET            = 56;
    public static final int INDEX_AUX_INFO          = 60;
    public static final int INDEX_AUX_OBJ           = 68;

    /**
     * Type of indexes
     */
    public static final int HASH_INDEX = 32;
    /**
     * Index type codes, kept distinct from the offsets above though both are ints; HASH_INDEX
     * equals the INDEX_CARDINALITY offset in value only.
     */
    public static final int BTREE_INDEX = 16;
    public static final int UNIQUE_HASH_INDEX = 160;
    public static final int UNIQUE_BTREE_INDEX = 80;

}
