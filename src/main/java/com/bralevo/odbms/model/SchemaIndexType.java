package com.bralevo.odbms.model;

/**
 * Defines an enumeration type used to define a schema index type.
 */
public class SchemaIndexType
{

    /**
     * Declares an index is a Btree index that supports non-unique values.
     */
    public static final SchemaIndexType BTREE_INDEX = new SchemaIndexType("btree_index");
    /**
     * Declares an index is a hash index that supports non-unique values.
     */
    public static final SchemaIndexType HASH_INDEX = new SchemaIndexType("hash_index");
    /**
     * Declares an index is a Btree index that enforces unique values.
     */
    public static final SchemaIndexType UNIQUE_BTREE_INDEX =
            new SchemaIndexType("unique_btree_index");
    /**
     * Declares an index is a hash index that enforces unique values.
     */
    public static final SchemaIndexType UNIQUE_HASH_INDEX =
            new SchemaIndexType("unique_hash_index");


    /**
     * The string name of this index type.
     */
    private String type;

    /**
     * Private so the four constants above are the only instances. Since equals is not overridden,
     * the equals comparisons below are identity checks.
     */
    private SchemaIndexType(String indexType)
    {
        type = indexType;
    }

    public String toString()
    {
        return type;
    }

    /**
     * Return an index type based on the passed string.  Useful when reading
     * metadata from a file.
     *
     * @param type a String such as "btree_index", "unique_btree_index", or "hash_index".
     * @return the SchemaIndexType for the corresponding String. If the
     *         parameter did not match a know indexType then a null is
     *         returned.
     */
    public static SchemaIndexType toIndexType(String type)
    {
        // Matching is exact and case-sensitive; a null or unrecognised string falls through every
        // branch and yields null.
        SchemaIndexType indexType = null;

        if (BTREE_INDEX.toString().equals(type))
            indexType = BTREE_INDEX;
        else if (HASH_INDEX.toString().equals(type))
            indexType = HASH_INDEX;
        else if (UNIQUE_BTREE_INDEX.toString().equals(type))
            indexType = UNIQUE_BTREE_INDEX;
        else if (UNIQUE_HASH_INDEX.toString().equals(type))
            indexType = UNIQUE_HASH_INDEX;

        return indexType;
    }

    /**
     * Decodes a flags int of an index type.
     *
     * @param flags the flags used to encode the management of an index.
     * @return The SchemaIndexType encoded by the passed flags, or a null
     *         is returned if the flags do not describe a valid index type value.
     */
    public static SchemaIndexType decodeIndexFlags (int flags)
    {
        SchemaIndexType type = null;

        // Only these four exact values decode, so a flags int with any other bit combination
        // returns null. This table must stay the inverse of encodeIndexFlags: 32 decodes to
        // HASH_INDEX, and HASH_INDEX encodes to 32.
        switch (flags)
        {
            case DatastoreSchemaFieldConstants.BTREE_INDEX:
                type = SchemaIndexType.BTREE_INDEX;
                break;
            case DatastoreSchemaFieldConstants.HASH_INDEX:
                type = SchemaIndexType.HASH_INDEX;
                break;
            case DatastoreSchemaFieldConstants.UNIQUE_BTREE_INDEX:
                type = SchemaIndexType.UNIQUE_BTREE_INDEX;
                break;
            case DatastoreSchemaFieldConstants.UNIQUE_HASH_INDEX:
                type = SchemaIndexType.UNIQUE_HASH_INDEX;
                break;
        }

        return type;
    }

    /**
     * This methods encodes index types into a flags int.  Currently only
     * BTREE_INDEX, HASH_INDEX, UNIQUE_BTREE_INDEX and UNIQUE_HASH_INDEX values
     * are recognized.
     *
     * @param indexType one of the static index types for this class.
     * @return the encoding int or 0 if the passed indexType paramater did not
     *         match one of the predefined index types.
     */
    public static int encodeIndexFlags(SchemaIndexType indexType)
    {
        // 0 is the result both for null and for anything that is not one of the four constants,
        // and 0 decodes back to null.
        int index = 0;
        if (indexType == null)
            return index;

        if (indexType.equals(BTREE_INDEX))
            index = DatastoreSchemaFieldConstants.BTREE_INDEX;
        else if (indexType.equals(HASH_INDEX))
            index = DatastoreSchemaFieldConstants.HASH_INDEX;
        else if (indexType.equals(UNIQUE_BTREE_INDEX))
            index = DatastoreSchemaFieldConstants.UNIQUE_BTREE_INDEX;
        else if (indexType.equals(UNIQUE_HASH_INDEX))
            index = DatastoreSchemaFieldConstants.UNIQUE_HASH_INDEX;

        return index;
    }

    /**
     * Encapsulates logic to whether a passed index type enforces unique key
     * values.
     *
     * @param indexType the index type to test, can be null.
     * @return true if the index type defines a unique key index, false
     *         otherwise.
     */
    public static boolean isUniqueIndex(SchemaIndexType indexType)
    {
        if (indexType == null)
            return false;

        // Only the two unique variants count; plain BTREE_INDEX and HASH_INDEX accept duplicate
        // keys.
        if (indexType.equals(UNIQUE_BTREE_INDEX) ||
            indexType.equals(UNIQUE_HASH_INDEX))
            return true;
        else
            return false;
    }

}
