/*
 * Decodes one value of a given type code from a ByteBuffer and returns it boxed. TYPE_MANAGERS
 * holds two decoder tables indexed by that code. The tables share the same decoder objects except
 * at code 5, where strings are read with a different flag to ByteUtil.getString. Each decoder
 * consumes its value's bytes from the buffer's current position, so values laid out back to back
 * are read by calling decoders in sequence.
 */
package com.bralevo.odbms.net;

import java.nio.ByteBuffer;
import java.util.Date;

public abstract class TypeManager {

    /**
     * The first index selects table 0 or 1, and the second is the type code.
     */
    public static final TypeManager[][] TYPE_MANAGERS;

    static {
        final TypeManager[] tManagers = new TypeManager[20];
        tManagers[0] = new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return new Integer(bytes.getInt());
            }
        };
        tManagers[1] = new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return new Integer(bytes.getInt());
            }
        };
        tManagers[2] = new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return new Short(bytes.getShort());
            }
        };
        tManagers[3] = new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return new Float(bytes.getFloat());
            }
        };
        tManagers[4] = new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return new Double(bytes.getDouble());
            }
        };
        tManagers[5] = new TypeManager() {
            public Object get(ByteBuffer bytes) {
                // A 4-byte length is read first, then passed with the buffer to
                // ByteUtil.getString. The flag is false here and true in table 1.
                final int length = bytes.getInt();
                return ByteUtil.getString(bytes, length, false);
            }
        };
        tManagers[6] = new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return new Byte(bytes.get());
            }
        };
        tManagers[7] = new TypeManager() {
            public Object get(ByteBuffer bytes) {
                // Any non-zero byte decodes as true, so 2 gives true just as 1 does.
                final byte b = bytes.get();
                boolean result = false;
                if(b != 0) {
                    result = true;
                }
                return new Boolean(result);
            }
        };
        tManagers[8] = new TypeManager() {
            public Object get(ByteBuffer bytes) {
                final short s = bytes.getShort();
                return new Character((char) s);
            }
        };
        tManagers[9] = new TypeManager() {
            public Object get(ByteBuffer bytes) {
                // Reads nothing, so the buffer position is left unchanged.
                return null;
            }
        };
        tManagers[10] = new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return new Long(bytes.getLong());
            }
        };
        tManagers[11] = new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return null;
            }
        };
        tManagers[12] = new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return new Long(bytes.getLong());
            }
        };
        tManagers[13] = new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return new Long(bytes.getLong());
            }
        };
        tManagers[14] = new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return null;
            }
        };
        tManagers[15] = new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return null;
            }
        };
        tManagers[16] = new TypeManager() {

            public Object get(ByteBuffer bytes) {
                // Date takes epoch milliseconds, and the integer division truncates. For example,
                // 1,500,000,999 becomes 1500 ms after the epoch.
                final long value = bytes.getLong();
                return new Date(value / 1000000L);
            }
        };
        tManagers[17] = new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return null;
            }
        };
        tManagers[19] = new TypeManager() {
            public Object get(ByteBuffer bytes) {
                return null;
            }
        };

        TYPE_MANAGERS = new TypeManager[2][];
        TYPE_MANAGERS[0] = tManagers;

        // Copies references only, so table 1 shares every decoder with table 0 until slot 5 is
        // replaced.
        TYPE_MANAGERS[1] = new TypeManager[tManagers.length];
        System.arraycopy(tManagers, 0, TYPE_MANAGERS[1], 0, tManagers.length);
        TYPE_MANAGERS[1][5] = new TypeManager() {
            public Object get(ByteBuffer bytes) {
                final int length = bytes.getInt();
                return ByteUtil.getString(bytes, length, true);
            }
        };
    }

    public abstract Object get(ByteBuffer bytes);
}
