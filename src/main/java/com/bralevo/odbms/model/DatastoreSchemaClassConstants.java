/*
 * Fixed offsets that locate each attribute within a stored schema class definition object.
 */
package com.bralevo.odbms.model;

/**
 * Offsets to the attributes of a schema class definition object.
 */
public final class DatastoreSchemaClassConstants {

    /**
     * Slots are 8 apart for the name, superclass, subclass, field, method, default value and
     * auxiliary entries, and 4 apart for the counts, lengths, status and storage entries; for
     * example INDEX_NUM_FIELDS at 24 leaves 4 before INDEX_FIELDS at 28.
     */
    public static final int INDEX_NAME                  = 0;

    public static final int INDEX_SUPER_CLASSES         = 8;

    public static final int INDEX_SUB_CLASSES           = 16;

    public static final int INDEX_NUM_FIELDS            = 24;

    public static final int INDEX_FIELDS                = 28;

    public static final int INDEX_NUM_METHODS           = 36;

    public static final int INDEX_METHODS               = 40;

    public static final int INDEX_DEFAULT_VALUE         = 48;

    public static final int INDEX_MEM_LENGTH            = 56;

    public static final int INDEX_STORAGE_LENGTH        = 60;

    public static final int INDEX_STATUS                = 64;

    public static final int INDEX_STORAGE_SEGMENT       = 68;

    public static final int INDEX_STORAGE_CLASS         = 72;

    public static final int INDEX_AUX_INFO              = 76;

    public static final int INDEX_AUX_OBJECT            = 84;

    public static final int INDEX_PREV_VERSION          = 92;

}
