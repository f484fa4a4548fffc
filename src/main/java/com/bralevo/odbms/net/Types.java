/*
 * Defines byte type codes 0 to 17 and maps each one to a byte width, to a second numeric code and
 * to a boolean flag. The three methods are plain switches over the same constants and read no
 * state. Codes outside the list get 0 from sizeOf and smTypeCode and false from isBackendNullable.
 */
package com.bralevo.odbms.net;

public final class Types {

    public static final byte LOID = 0;
    public static final byte CHAR = 1;
    public static final byte O_1B = 2;
    public static final byte O_U1B = 3;
    public static final byte O_2B = 4;
    public static final byte O_U2B = 5;
    public static final byte O_4B = 6;
    public static final byte O_U4B = 7;
    public static final byte O_8B = 8;
    public static final byte O_U8B = 9;
    public static final byte O_BCD = 10;
    public static final byte O_BOOL = 11;
    public static final byte O_DATE = 12;
    public static final byte O_DOUBLE = 13;
    public static final byte O_FLOAT = 14;
    public static final byte O_INTERVAL = 15;
    public static final byte O_TIME = 16;
    public static final byte O_TIMESTAMP = 17;

    //TimeStamp NULL VALUE
    public static final long O_TIMESTAMP_NULL_VALUE = Long.MIN_VALUE;

    /**
     * Widths are 1, 2, 4 or 8 bytes, and 10 bytes for O_BCD. For example, O_DATE gives 4 while
     * O_TIMESTAMP gives 8. The default of 0 means an unknown code reads as a zero-width type.
     */
    public static int sizeOf(byte type) {
        switch (type) {
            case Types.CHAR:
            case Types.O_BOOL:
            case Types.O_1B:
            case Types.O_U1B: {
                return 1;
            }
            case Types.O_2B:
            case Types.O_U2B: {
                return 2;
            }
            case Types.O_4B:
            case Types.O_U4B:
            case Types.O_DATE:
            case Types.O_FLOAT:
            case Types.O_TIME: {
                return 4;
            }
            case Types.LOID:
            case Types.O_INTERVAL:
            case Types.O_U8B:
            case Types.O_8B:
            case Types.O_DOUBLE:
            case Types.O_TIMESTAMP: {
                return 8;
            }
            case Types.O_BCD: {
                return 10;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * The mapping does not keep the codes' order. For example, O_4B (6) maps to 0 and LOID (0)
     * maps to 10. An unknown code falls to the default 0, the same result as O_4B.
     */
    public static int smTypeCode(byte type) {
        switch (type) {
            case Types.LOID: {
                return 10;
            }
            case Types.CHAR: {
                return 5;
            }
            case Types.O_4B: {
                return 0;
            }
            case Types.O_U4B: {
                return 1;
            }
            case Types.O_INTERVAL: {
                return 17;
            }
            case Types.O_TIME: {
                return 15;
            }
            case Types.O_TIMESTAMP: {
                return 16;
            }
            case Types.O_2B: {
                return 2;
            }
            case Types.O_1B: {
                return 6;
            }
            case Types.O_U1B: {
                return 7;
            }
            case Types.O_DATE: {
                return 14;
            }
            case Types.O_U2B: {
                return 8;
            }
            case Types.O_FLOAT: {
                return 3;
            }
            case Types.O_8B: {
                return 12;
            }
            case Types.O_BOOL: {
                return 7;
            }
            case Types.O_DOUBLE: {
                return 4;
            }
            case Types.O_U8B: {
                return 13;
            }
            case Types.O_BCD: {
                return 11;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Returns true only for LOID, O_DATE, O_INTERVAL, O_TIME and O_TIMESTAMP; every other code,
     * known or unknown, gives false.
     */
    public static boolean isBackendNullable(byte type) {
        switch (type) {
            case Types.LOID:
            case Types.O_DATE:
            case Types.O_INTERVAL:
            case Types.O_TIME:
            case Types.O_TIMESTAMP: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
}
