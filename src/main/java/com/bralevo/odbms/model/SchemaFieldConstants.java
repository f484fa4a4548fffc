package com.bralevo.odbms.model;

/**
 * Constants used to identify schema field related values.
 */
public final class SchemaFieldConstants
{

    /**
     * Field is single cardinality (no [] after field name).
     */
    public static final int SINGLE_CARDINALITY = 1;
    /**
     * Field is dynamically cardinality (field[]).
     */
    public static final int DYNAMIC_CARDINALITY = -1;
    /**
     * Field cardinality is a list (field[list]).
     */
    public static final int LIST_CARDINALITY = -2;

    /**
     * Populating of field with null not allowed.
     */
    public static final int NULL_NOT_ALLOWED = 0x00;
    /**
     * Populating of field with null is allowed for aggregates and objects.
     */
    public static final int NULL_ALLOWED = 0x01;
    /**
     * Populating of field with null elements (array, list, etc) is allowed.
     */
    public static final int NULL_ELEMENTS_ALLOWED = 0x02;
    /**
     * Populating of field with null is allowed for atomic fields.
     */
    public static final int USE_DEFAULT_VALUE_AS_NULL = 0x04;

    /**
     * Synthetic field used for checking field for nullness.
     */
    public static final int NULL_SYNTHETIC_FIELD = 1;
    /**
     * Synthetic field used for populating object field with the instance of
     * the field's class.
     */
    public static final int CLASS_SYNTHETIC_FIELD = 2;
    /**
     * Synthetic field used checking aggregate sub lists for null elements.
     */
    public static final int NULL_ELEMENTS_SYNTHETIC_FIELD = 3;
    /**
     * Synthetic field used to write and retrieve a byte array.  The byte
     * array is stored/retrieved as a collection of atomic (usually o_u1b)
     * fields/values.
     */
    public static final int BYTES_SYNTHETIC_FIELD = 4;
}
