/*
 * Fixed catalogue of built-in primitive schema classes, each built once in a static table with its
 * name, LOID, storage and memory lengths, status and two type codes. Constructing an entry
 * registers it in a name map, so getSchemaClass can look primitives up by name, while the public
 * constants pick entries by table position. Each instance reports itself as primitive and derives
 * its primitive type from its LOID.
 */
package com.bralevo.odbms.model;

import java.util.HashMap;
import java.util.Map;

public final class PrimitiveSchemaClass extends AbstractSystemSchemaClass implements DatastoreSchemaClass {

    /**
     * Declared before CLASSES so that the map already exists when the table's constructors run
     * during static initialisation. Moved below CLASSES, it would still be null at that point and
     * put would throw NullPointerException.
     */
    private static final Map _classMap = new HashMap(31);

    /**
     * The arguments for each entry are name, LOID, storage length, memory length, status, query
     * type code and type code. For example, o_bcd has LOID 61, storage length 10 and memory length
     * 12. Entries are keyed by name in _classMap, so a repeated name would replace the earlier
     * entry in lookups.
     */
    static final PrimitiveSchemaClass[] CLASSES = {
        new PrimitiveSchemaClass("o_4b", 4L, 4, 4, 0x100, 0,
                6),
        new PrimitiveSchemaClass("o_u4b", 5L, 4, 4, 0x101, 1,
                7),
        new PrimitiveSchemaClass("o_2b", 6L, 2, 2, 0x102, 2,
                4),
        new PrimitiveSchemaClass("o_u2b", 7L, 2, 2, 0x108, 8,
                5),
        new PrimitiveSchemaClass("o_1b", 8L, 1, 1, 0x106, 6,
                2),
        new PrimitiveSchemaClass("o_u1b", 9L, 1, 1, 0x107, 7,
                3),
        new PrimitiveSchemaClass("char", 10L, 1, 1, 0x105, 5,
                1),
        new PrimitiveSchemaClass("o_float", 11L, 4, 4, 0x103,
                3, 14),
        new PrimitiveSchemaClass("o_double", 12L, 8, 8, 0x104,
                4, 13),
        new PrimitiveSchemaClass("o_ptr", 13L, 0, 4, 0x100, -1,
                -1),
        new PrimitiveSchemaClass("o_struct", 14L, 0, 0, 0x100,
                -1, -1),
        new PrimitiveSchemaClass("o_endstruct", 15L, 0, 0, 0x100,
                -1, -1),
        new PrimitiveSchemaClass("o_stptr", 16L, 8, 4, 0x000,
                -1, -1),
        /* LOIDs 18 - 60 empty */
        new PrimitiveSchemaClass("o_bool", 17L, 1, 1, 0x107, 7,
                11),
        new PrimitiveSchemaClass("o_bcd", 61L, 10, 12, 0x10b, 11,
            10),
        new PrimitiveSchemaClass("o_8b", 62L, 8, 8, 0x10c, 12,
                8),
        new PrimitiveSchemaClass("o_u8b", 63L, 8, 8, 0x10d, 13,
                9),
        new PrimitiveSchemaClass("o_date", 64L, 4, 4, 0x10e, 14,
                12),
        new PrimitiveSchemaClass("o_time", 65L, 4, 4, 0x10f, 15,
                16),
        new PrimitiveSchemaClass("o_timestamp", 66L, 8, 8, 0x110, 16,
                17),
        new PrimitiveSchemaClass("o_interval", 67L, 8, 8, 0x111, 17,
                15),
    };

    /**
     * These constants refer to table positions, not LOIDs. CHAR is index 6 (LOID 10), and O_BOOL
     * is index 13 because o_stptr at index 12 has no constant. Reordering CLASSES changes what
     * each constant denotes.
     */
    public final static PrimitiveSchemaClass CHAR   = CLASSES[6];
    public final static PrimitiveSchemaClass O_4B    = CLASSES[0];
    public final static PrimitiveSchemaClass O_U4B   = CLASSES[1];
    public final static PrimitiveSchemaClass O_2B    = CLASSES[2];
    public final static PrimitiveSchemaClass O_U2B   = CLASSES[3];
    public final static PrimitiveSchemaClass O_1B    = CLASSES[4];
    public final static PrimitiveSchemaClass O_U1B   = CLASSES[5];
    public final static PrimitiveSchemaClass O_FLOAT = CLASSES[7];
    public final static PrimitiveSchemaClass O_DOUBLE = CLASSES[8];
    public final static PrimitiveSchemaClass O_PTR   = CLASSES[9];
    public final static PrimitiveSchemaClass O_STRUCT = CLASSES[10];
    public final static PrimitiveSchemaClass O_ENDSTRUCT = CLASSES[11];
    public final static PrimitiveSchemaClass O_BOOL  = CLASSES[13];
    public final static PrimitiveSchemaClass O_BCD   = CLASSES[14];
    public final static PrimitiveSchemaClass O_8B    = CLASSES[15];
    public final static PrimitiveSchemaClass O_U8B   = CLASSES[16];
    public final static PrimitiveSchemaClass O_DATE  = CLASSES[17];
    public final static PrimitiveSchemaClass O_TIME  = CLASSES[18];
    public final static PrimitiveSchemaClass O_TIMESTAMP = CLASSES[19];
    public final static PrimitiveSchemaClass O_INTERVAL  = CLASSES[20];

    private static final int DYNAMIC_FIELD_COUNT = 7;

    private int _queryTypeCode;
    private int _typeCode;

    /**
     * Private, so the table is the only source of instances; each call also registers the new
     * instance under its name.
     */
    private PrimitiveSchemaClass(String name, long loid, int storageLength,
            int memoryLength, int status, int queryTypeCode, int typeCode) {
        super(name, loid, storageLength, memoryLength, status);
        _classMap.put(name, this);
        _queryTypeCode = queryTypeCode;
        _typeCode = typeCode;
    }

    /**
     * Returns null for a name that is not in the table.
     */
    public final static PrimitiveSchemaClass getSchemaClass(String name) {
        return (PrimitiveSchemaClass) _classMap.get(name);
    }

    @Override
    public final boolean isPrimitive() {
        return true;
    }

    /**
     * Narrows the LOID to a byte. Every LOID in the table lies between 4 and 67, so the value
     * survives unchanged; o_date, for example, gives 64.
     */
    public final byte getPrimitiveType() {
        return (byte) _loid;
    }

    /**
     * Every primitive class reports the same count of 7.
     */
    public int getDynamicFieldCount() {
        return DYNAMIC_FIELD_COUNT;
    }

    public int getTypeCode() {
        return _typeCode;
    }

    public int getQueryTypeCode() {
        return _queryTypeCode;
    }


}
