/*
 * Wraps either a received byte buffer or a caller-supplied array, so one type can be read from the
 * wire and written back onto it. Buffer-backed values are read through index getters, the as*Array
 * converters or asString, each scaling indices by element width. Array-backed values carry a type
 * code and a PRIMITIVE or OBJECT flag. write() uses these to choose one of the static write*
 * helpers, which lay the elements into an outgoing buffer after an 8-byte length-and-offset
 * header. The static toBytes family produces the same encodings as standalone byte arrays, and the
 * buffer position is shared state that several readers reset or advance.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Dynamic data type that can represent an object or a 1D array of
 * objects.
 */
public final class DynamicType {

    /**
     * Read once when the class loads. Every log call below is wrapped in this check, so the boxed
     * Integer arguments are only built when the flag is set.
     */
    private static final boolean LOGGING = PackageHelper.isLoggable(DynamicType.class);

    private static final Logger LOGGER = PackageHelper.getLogger();

    /**
     * Shared instance from the no-argument constructor. With neither a buffer nor an array,
     * write() records zero length and zero offset for it, and the as* converters return the empty
     * constants.
     */
    public static final DynamicType NULL = new DynamicType();

    /**
     * Zero-length results returned when there is no buffer, no bytes or a null input. An array
     * with no elements has nothing to change, so one instance serves every call.
     */
    public static final boolean[] EMPTY_BOOLEAN_ARRAY = new boolean[0];

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    public static final char[] EMPTY_CHAR_ARRAY = new char[0];

    public static final double[] EMPTY_DOUBLE_ARRAY = new double[0];

    public static final float[] EMPTY_FLOAT_ARRAY = new float[0];

    public static final int[] EMPTY_INT_ARRAY = new int[0];

    public static final long[] EMPTY_LONG_ARRAY = new long[0];

    public static final short[] EMPTY_SHORT_ARRAY = new short[0];

    public static final BCDType[] EMPTY_BCD_ARRAY = new BCDType[0];

    /**
     * Returned by asString when there is no buffer or it holds zero bytes.
     */
    public static final String EMPTY_STRING = "";

    /**
     * Flag for data held as a primitive array.
     */
    private static final byte PRIMITIVE = 0;

    /**
     * Flag for data held as an Object array.
     */
    private static final byte OBJECT = 1;

    /**
     * Received data, set only by the ByteBuffer constructor. Readers either index into it
     * absolutely or set its position before a relative read.
     */
    private final ByteBuffer _input;

    /**
     * Array to send, set by the public array constructors. It is null for buffer-backed and NULL
     * instances, and write() tells these apart by checking _input first.
     */
    private final Object _output;

    /**
     * Payload length in bytes: the buffer's limit, or element count times element width for
     * arrays, and 0 for a null array. write() stores it in the header, and the converters divide
     * it by the width to get element counts.
     */
    private final int _bytes;

    /**
     * Type code chosen by the constructor. It is -1 when the value wraps a buffer or is NULL, and
     * write() only reads it on the array path.
     */
    private final byte _type;

    /**
     * PRIMITIVE or OBJECT, telling the write* helpers which cast to apply to _output. It is -1
     * when there is no array.
     */
    private final byte _flags;

    DynamicType() {
        _input = null;
        _output = null;
        _bytes = 0;
        _flags = -1;
        _type = -1;
    }

    /**
     * Create dynamic data type using ByteBuffer to represent underlying
     * primitive array.
     */
    DynamicType(final ByteBuffer b) {
        // The limit is logged and also becomes _bytes, so the wrapped content is taken to run from
        // index 0 to the limit, whatever the buffer's current position.
        if (DynamicType.LOGGING) {
            DynamicType.LOGGER.log(Level.FINEST, "Creating DynamicType with [{0}] bytes", new Integer(b.limit()));
        }
        _input = b;
        _bytes = b.limit();
        _output = null;
        _flags = -1;
        _type = -1;
    }

    /**
     * Create dynamic data type with Object array.
     */
    public DynamicType(final Object[] data, final byte type) {
        _input = null;
        _output = data;
        // Width comes from Types.sizeOf for the given code, so 4 elements of a code whose size is
        // 8 give 32 bytes. A null array gives 0, and write() then takes its null branch.
        _bytes = (data != null ? data.length * Types.sizeOf(type) : 0);
        _type = type;
        _flags = DynamicType.OBJECT;
    }

    /**
     * Create dynamic data type with primitive boolean array.
     */
    public DynamicType(final boolean[] data) {
        _input = null;
        _output = data;
        // One byte per element, and type 11 routes write() to writeBooleanArray.
        _bytes = (data != null ? data.length : 0);
        _type = 11;
        _flags = DynamicType.PRIMITIVE;
    }

    /**
     * Create dynamic data type with Object Boolean array.
     */
    public DynamicType(final Boolean[] data) {
        _input = null;
        _output = data;
        // Same width and code as the primitive form. OBJECT makes the writer cast to Object[] and
        // write 0 for null elements.
        _bytes = (data != null ? data.length : 0);
        _type = 11;
        _flags = DynamicType.OBJECT;
    }

    /**
     * Create dynamic data type with primitive byte array.
     */
    public DynamicType(final byte[] data) {
        _input = null;
        _output = data;
        _bytes = (data != null ? data.length : 0);
        // One byte per element, and type 2 routes write() to writeByteArray.
        _type = 2;
        _flags = DynamicType.PRIMITIVE;
    }

    /**
     * Create dynamic data type with Object Byte array.
     */
    public DynamicType(final Byte[] data) {
        _input = null;
        _output = data;
        _bytes = (data != null ? data.length : 0);
        _type = 2;
        _flags = DynamicType.OBJECT;
    }

    /**
     * Create dynamic data type with primitive char array.
     */
    public DynamicType(final char[] data) {
        _input = null;
        _output = data;
        // Two bytes per char, so 3 chars give 6. Type 5 selects writeCharArray.
        _bytes = (data != null ? data.length << 1 : 0);
        _type = 5;
        _flags = DynamicType.PRIMITIVE;
    }

    /**
     * Create dynamic data type with Object Character array.
     */
    public DynamicType(final Character[] data) {
        _input = null;
        _output = data;
        _bytes = (data != null ? data.length << 1 : 0);
        _type = 5;
        _flags = DynamicType.OBJECT;
    }

    /**
     * Create dynamic data type with primitive double array.
     */
    public DynamicType(final double[] data) {
        _input = null;
        _output = data;
        // Eight bytes per double (length << 3), so 5 values give 40. Type 13 selects
        // writeDoubleArray.
        _bytes = (data != null ? data.length << 3 : 0);
        _type = 13;
        _flags = DynamicType.PRIMITIVE;
    }

    /**
     * Create dynamic data type with Object Double array.
     */
    public DynamicType(final Double[] data) {
        _input = null;
        _output = data;
        _bytes = (data != null ? data.length << 3 : 0);
        _type = 13;
        _flags = DynamicType.OBJECT;
    }

    /**
     * Create dynamic data type with primitive float array.
     */
    public DynamicType(final float[] data) {
        _input = null;
        _output = data;
        // Four bytes per float, so 5 values give 20. Type 14 selects writeFloatArray.
        _bytes = (data != null ? data.length << 2 : 0);
        _type = 14;
        _flags = DynamicType.PRIMITIVE;
    }

    /**
     * Create dynamic data type with Object Float array.
     */
    public DynamicType(final Float[] data) {
        _input = null;
        _output = data;
        _bytes = (data != null ? data.length << 2 : 0);
        _type = 14;
        _flags = DynamicType.OBJECT;
    }

    /**
     * Create dynamic data type with primitive int array.
     */
    public DynamicType(final int[] data) {
        _input = null;
        _output = data;
        // Four bytes per int, and type 6 selects writeIntArray.
        _bytes = (data != null ? data.length << 2 : 0);
        _type = 6;
        _flags = DynamicType.PRIMITIVE;
    }

    /**
     * Create dynamic data type with Object Integer array.
     */
    public DynamicType(final Integer[] data) {
        _input = null;
        _output = data;
        _bytes = (data != null ? data.length << 2 : 0);
        _type = 6;
        _flags = DynamicType.OBJECT;
    }

    /**
     * Create dynamic data type with primitive long array.
     */
    public DynamicType(final long[] data) {
        _input = null;
        _output = data;
        // Eight bytes per long, and type 8 selects writeLongArray.
        _bytes = (data != null ? data.length << 3 : 0);
        _type = 8;
        _flags = DynamicType.PRIMITIVE;
    }

    /**
     * Create dynamic data type with Object Long array.
     */
    public DynamicType(final Long[] data) {
        _input = null;
        _output = data;
        _bytes = (data != null ? data.length << 3 : 0);
        _type = 8;
        _flags = DynamicType.OBJECT;
    }

    /**
     * Create dynamic data type with primitive short array.
     */
    public DynamicType(final short[] data) {
        _input = null;
        _output = data;
        // Two bytes per short, and type 4 selects writeShortArray.
        _bytes = (data != null ? data.length << 1 : 0);
        _type = 4;
        _flags = DynamicType.PRIMITIVE;
    }

    /**
     * Create dynamic data type with Object Short array.
     */
    public DynamicType(final Short[] data) {
        _input = null;
        _output = data;
        _bytes = (data != null ? data.length << 1 : 0);
        _type = 4;
        _flags = DynamicType.OBJECT;
    }

    /**
     * Create dynamic data type with BCD array.
     */
    public DynamicType(final BCDType[] data) {
        _input = null;
        _output = data;
        // Ten bytes per BCD value, the same stride getBCD and asBCDArray read with, so 4 values
        // give 40. There is no primitive form, so this constructor always sets OBJECT.
        _bytes = (data != null ? data.length * 10 : 0);
        _type = 10;
        _flags = DynamicType.OBJECT;
    }

    /**
     * Get BOOLEAN at given index.
     */
    public boolean getBoolean(final int i) {
        // Any nonzero byte reads as true. Like the other index getters, it reads at an absolute
        // offset, leaves the buffer position untouched and needs a buffer-backed instance.
        if (_input.get(i) != 0) return true;
        return false;
    }

    /**
     * Get BYTE at given index.
     */
    public byte getByte(final int i) {
        return _input.get(i);
    }

    /**
     * Get CHARACTER at given index.
     */
    public char getChar(final int i) {
        // The index is scaled to a byte offset, so element 3 of a char payload starts at byte 6.
        return _input.getChar(i << 1);
    }

    /**
     * Get DOUBLE at given index.
     */
    public double getDouble(final int i) {
        // Eight-byte stride: element 2 starts at byte 16.
        return _input.getDouble(i << 3);
    }

    /**
     * Get FLOAT at given index.
     */
    public float getFloat(final int i) {
        // Four-byte stride: element 5 starts at byte 20.
        return _input.getFloat(i << 2);
    }

    /**
     * Get INTEGER at given index.
     */
    public int getInt(final int i) {
        return _input.getInt(i << 2);
    }

    /**
     * Get LONG at given index.
     */
    public long getLong(final int i) {
        return _input.getLong(i << 3);
    }

    /**
     * Get SHORT at given index.
     */
    public short getShort(final int i) {
        return _input.getShort(i << 1);
    }

    /**
     * Get DATE at given index.
     */
    public int getDate(final int i) {
        // Reads the same 4-byte slot layout as getInt, so a date payload decodes exactly like an
        // int payload.
        return _input.getInt(i << 2);
    }

    /**
     * Get INTERVAL at given index.
     */
    public long getInterval(final int i) {
        // Same 8-byte slot layout as getLong, as are getLOID and getTimestamp.
        return _input.getLong(i << 3);
    }

    /**
     * Get LOID at given index.
     */
    public long getLOID(final int i) {
        return _input.getLong(i << 3);
    }

    /**
     * Get TIME at given index.
     */
    public int getTime(final int i) {
        return _input.getInt(i << 2);
    }

    /**
     * Get TIMESTAMP at given index.
     */
    public long getTimestamp(final int i) {
        return _input.getLong(i << 3);
    }

    /**
     * Get BCD at given index.
     */
    public BCDType getBCD(final int i) {
        final byte[] x = new byte[10];
        // Unlike the other getters, this uses a relative read. It first moves the shared position
        // to i * 10 and leaves it at (i + 1) * 10, so index 2 reads bytes 20 to 29.
        _input.position(i * 10);
        _input.get(x);
        return new BCDType(x);
    }

    /**
     * Get size of remote data.
     */
    public int size(final byte type) {
        // Only buffer-backed values report a count, found by dividing the byte length by the width
        // for the given code: 24 bytes at a width of 8 give 3. Array-backed values and NULL return
        // 0.
        if (_input != null) return _bytes / Types.sizeOf(type);
        return 0;
    }

    /**
     * Get type of remote data.
     */
    public byte getType() {
        // Returns -1 for buffer-backed values and for NULL.
        return _type;
    }

    /**
     * Get the value as a boolean[].
     */
    public boolean[] asBooleanArray() {
        if ((_input != null) && (_bytes > 0)) {
            _input.position(0);
            // One element per byte, so a 3-byte payload gives 3 booleans. Each element is true
            // only when its byte equals 1.
            final boolean[] op = new boolean[_bytes];
            for (int i = 0; i < _bytes; i++) {
                op[i] = _input.get(i) == 1;
            }
            return op;
        } else {
            return DynamicType.EMPTY_BOOLEAN_ARRAY;
        }
    }

    /**
     * Get the value as a byte[].
     */
    public byte[] asByteArray() {
        if (_input != null) {
            if (_bytes > 0) {
                // Rewinds before the relative bulk get, so the copy starts at byte 0 whatever an
                // earlier getBCD or converter left. The get then advances the position to the end.
                _input.position(0);
                final byte[] b = new byte[_bytes];
                _input.get(b);
                return b;
            }
        }
        return DynamicType.EMPTY_BYTE_ARRAY;
    }

    /**
     * Get the value as a char[].
     */
    public char[] asCharArray() {
        if (_input != null) {
            if (_bytes > 0) {
                _input.position(0);
                // Two bytes per char: 10 bytes give 5 chars, and the shift drops an odd trailing
                // byte.
                final int l = _bytes >> 1;
                final char[] b = new char[l];
                // A view buffer starts at the current position, so the rewind above is what makes
                // it cover the whole payload. The view reads in the buffer's byte order.
                _input.asCharBuffer().get(b);
                return b;
            }
        }
        return DynamicType.EMPTY_CHAR_ARRAY;
    }

    /**
     * Get the value as a double[].
     */
    public double[] asDoubleArray() {
        if (_input != null) {
            if (_bytes > 0) {
                _input.position(0);
                // Eight bytes per double, so 24 bytes give 3 values and any leftover below 8 bytes
                // is ignored.
                final int l = _bytes >> 3;
                final double[] b = new double[l];
                _input.asDoubleBuffer().get(b);
                return b;
            }
        }
        return DynamicType.EMPTY_DOUBLE_ARRAY;
    }

    /**
     * Get the value as a float[].
     */
    public float[] asFloatArray() {
        if (_input != null) {
            if (_bytes > 0) {
                _input.position(0);
                // Four bytes per float, so 12 bytes give 3 values.
                final int l = _bytes >> 2;
                final float[] b = new float[l];
                _input.asFloatBuffer().get(b);
                return b;
            }
        }
        return DynamicType.EMPTY_FLOAT_ARRAY;
    }

    /**
     * Get the value as a int[].
     */
    public int[] asIntArray() {
        if (_input != null) {
            if (_bytes > 0) {
                _input.position(0);
                // Four bytes per int, so 12 bytes give 3 values.
                final int l = _bytes >> 2;
                final int[] b = new int[l];
                _input.asIntBuffer().get(b);
                return b;
            }
        }
        return DynamicType.EMPTY_INT_ARRAY;
    }

    /**
     * Get the value as a long[].
     */
    public long[] asLongArray() {
        if (_input != null) {
            if (_bytes > 0) {
                _input.position(0);
                // Eight bytes per long, so 16 bytes give 2 values.
                final int l = _bytes >> 3;
                final long[] b = new long[l];
                _input.asLongBuffer().get(b);
                return b;
            }
        }
        return DynamicType.EMPTY_LONG_ARRAY;
    }

    /**
     * Get the value as a short[].
     */
    public short[] asShortArray() {
        if (_input != null) {
            if (_bytes > 0) {
                _input.position(0);
                // Two bytes per short, so 6 bytes give 3 values.
                final int l = _bytes >> 1;
                final short[] b = new short[l];
                _input.asShortBuffer().get(b);
                return b;
            }
        }
        return DynamicType.EMPTY_SHORT_ARRAY;
    }

    /**
     * Get the value as a BCD[].
     */
    public BCDType[] asBCDArray() {
        if (_input != null) {
            if (_bytes > 0) {
                _input.position(0);
                // Ten bytes per value, so 40 bytes give 4 values.
                final int l = _bytes / 10;
                final BCDType[] b = new BCDType[l];
                for (int i = 0; i < l; i++) {
                    final byte[] x = new byte[10];
                    // Each relative get advances the position by 10, walking the payload in order
                    // from the rewind above.
                    _input.get(x);
                    b[i] = new BCDType(x);
                }
                return b;
            }
        }
        return DynamicType.EMPTY_BCD_ARRAY;
    }

    /**
     * Get the value as a String.  The underlying buffer should contain
     * a null-terminated String.
     */
    public String asString(final boolean sending_utf8) {
        if (_input != null) {
            if (_bytes > 0) {
                _input.position(0);
                // Drops the final byte, which toBytes(String, boolean) writes as a 0 terminator,
                // so a 3-byte payload of "ab" plus terminator yields "ab".
                final byte[] b = new byte[_bytes - 1];
                _input.get(b);
                try {
                    // With sending_utf8 set, the bytes decode as UTF-8; otherwise they use the
                    // platform default charset. The flag must match the one used when encoding.
                    return (sending_utf8 ? new String(b, "utf-8") : new String(b));
                } catch (UnsupportedEncodingException exc) {
                    // Every Java platform must support UTF-8, so this path is not expected to run.
                    // The checked exception is rethrown unchecked.
                    throw new RuntimeException(exc);
                }
            }
        }
        return DynamicType.EMPTY_STRING;
    }

    /**
     * Convert array contents to byte[].
     */
    public static byte[] toBytes(final boolean[] data) {
        if (data != null) {
            // One byte per element (1 or 0), written through the same helper write() uses.
            // allocate gives a heap buffer of exactly that size, so array() is the complete
            // result.
            final ByteBuffer b = ByteBuffer.allocate(data.length);
            writeBooleanArray(b, data, DynamicType.PRIMITIVE);
            return b.array();
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Convert array contents to byte[].
     */
    public static byte[] toBytes(final byte[] data) {
        if (data != null) {
            // Returns the argument itself rather than a copy, so later changes to the caller's
            // array show through.
            return data;
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Convert array contents to byte[].
     */
    public static byte[] toBytesAsLong(final byte[] data) {
        if (data != null) {
            // Eight bytes per element, so 4 bytes take 32.
            final ByteBuffer b = ByteUtil.allocate(data.length << 3);
            for (int i = 0; i < data.length; i++) {
                // Widening keeps the sign, so a byte of -1 becomes the long -1, eight 0xFF bytes.
                b.putLong((long) data[i]);
            }
            return b.array();
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Convert array contents to byte[].
     */
    public static byte[] toBytes(final char[] data) {
        if (data != null) {
            final ByteBuffer b = ByteUtil.allocate(data.length << 1);
            // Two bytes per char through a view. The view does not move b's position, which does
            // not matter here because the whole backing array is returned.
            b.asCharBuffer().put(data);
            return b.array();
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Convert array contents to byte[].
     */
    public static byte[] toBytesAsLong(final char[] data) {
        if (data != null) {
            final ByteBuffer b = ByteUtil.allocate(data.length << 3);
            for (int i = 0; i < data.length; i++) {
                // A char widens without sign extension, so the largest char, 65535, stays positive
                // instead of becoming -1.
                b.putLong((long) data[i]);
            }
            return b.array();
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Convert array contents to byte[].
     */
    public static byte[] toBytes(final double[] data) {
        if (data != null) {
            final ByteBuffer b = ByteBuffer.allocate(data.length << 3);
            // ByteBuffer.allocate starts in big-endian order, and the double view writes in that
            // order.
            b.asDoubleBuffer().put(data);
            return b.array();
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Convert array contents to byte[].
     */
    public static byte[] toBytes(final float[] data) {
        if (data != null) {
            final ByteBuffer b = ByteBuffer.allocate(data.length << 2);
            b.asFloatBuffer().put(data);
            return b.array();
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Convert array contents to byte[].
     */
    public static byte[] toBytesAsDouble(final float[] data) {
        if (data != null) {
            final ByteBuffer b = ByteUtil.allocate(data.length << 3);
            for (int i = 0; i < data.length; i++) {
                // Each float widens exactly to a double, doubling the space, so 3 floats take 24
                // bytes.
                b.putDouble((double) data[i]);
            }
            return b.array();
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Convert array contents to byte[].
     */
    public static byte[] toBytesAsDouble(final Object[] data) {
        if (data != null) {
            final ByteBuffer b = ByteUtil.allocate(data.length << 3);
            // Elements must be Numbers, and null entries become 0.0.
            writeDoubleArray(b, data, DynamicType.OBJECT);
            return b.array();
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Convert array contents to byte[].
     */
    public static byte[] toBytes(final int[] data) {
        if (data != null) {
            final ByteBuffer b = ByteUtil.allocate(data.length << 2);
            b.asIntBuffer().put(data);
            return b.array();
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Convert array contents to byte[].
     */
    public static byte[] toBytesAsLong(final int[] data) {
        if (data != null) {
            final ByteBuffer b = ByteUtil.allocate(data.length << 3);
            for (int i = 0; i < data.length; i++) {
                // Widening keeps the sign, so -1 stays the long -1.
                b.putLong((long) data[i]);
            }
            return b.array();
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Convert array contents to byte[].
     */
    public static byte[] toBytes(final long[] data) {
        if (data != null) {
            final ByteBuffer b = ByteUtil.allocate(data.length << 3);
            b.asLongBuffer().put(data);
            return b.array();
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Convert array contents to byte[].
     */
    public static byte[] toBytes(final short[] data) {
        if (data != null) {
            final ByteBuffer b = ByteUtil.allocate(data.length << 1);
            b.asShortBuffer().put(data);
            return b.array();
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Convert array contents to byte[].
     */
    public static byte[] toBytesAsLong(final short[] data) {
        if (data != null) {
            final ByteBuffer b = ByteUtil.allocate(data.length << 3);
            for (int i = 0; i < data.length; i++) {
                // Widening keeps the sign, as for ints, with 8 bytes per short.
                b.putLong((long) data[i]);
            }
            return b.array();
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Convert array contents to byte[].
     */
    public static byte[] toBytesAsLong(final Character[] data) {
        if (data != null) {
            final ByteBuffer b = ByteUtil.allocate(data.length << 3);
            for (int i = 0; i < data.length; i++) {
                // Null Characters encode as 0, and the others widen to their unsigned code value.
                b.putLong(data[i] == null ? 0 : (long) data[i].charValue());
            }
            return b.array();
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Convert array contents to byte[].
     */
    public static byte[] toBytesAsLong(final Object[] data) {
        if (data != null) {
            final ByteBuffer b = ByteUtil.allocate(data.length << 3);
            // Any Number is accepted and converted with longValue, so a Double 2.9 becomes 2 and
            // null becomes 0.
            DynamicType.writeLongArray(b, data, DynamicType.OBJECT);
            return b.array();
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Convert String to a null-terminated byte[].
     */
    public static byte[] toBytes(final String data, final boolean sending_utf8) {
        if (data != null) {
            byte[] b;
            try {
                // Without sending_utf8, the platform default charset is used, so the decoder must
                // be given the same flag.
                b = (sending_utf8 ? data.getBytes("utf-8") : data.getBytes());
            }
            catch (UnsupportedEncodingException exc) {
                throw new RuntimeException("utf-8 charset not found", exc);
            }
            // Copies into an array one byte longer and sets its last byte to 0, so "ab" becomes 3
            // bytes, the form asString expects. A null String gives a zero-length array instead.
            final byte[] op = new byte[b.length + 1];
            if (b.length > 0) System.arraycopy(b, 0, op, 0, b.length);
            op[b.length] = 0;
            return op;
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Convert Object[] contents to byte[].
     */
    public static byte[] toBytes(final Object[] data, final byte type) {
        if (data != null) {
            // Sized from Types.sizeOf(type). A code not listed below writes nothing and returns
            // that many zero bytes.
            final ByteBuffer b = ByteBuffer.allocate(data.length * Types.sizeOf(type));
            // Codes share a writer by width: 2 and 3 write bytes, 6, 7, 12 and 16 write 4-byte
            // ints, and 8, 9, 15 and 17 write 8-byte longs.
            switch (type) {
                case 11:
                    DynamicType.writeBooleanArray(b, data, DynamicType.OBJECT);
                    break;
                case 2:
                case 3:
                    DynamicType.writeByteArray(b, data, DynamicType.OBJECT);
                    break;
                case 4:
                    DynamicType.writeShortArray(b, data, DynamicType.OBJECT);
                    break;
                case 5:
                    DynamicType.writeCharArray(b, data, DynamicType.OBJECT);
                    break;
                case 6:
                case 7:
                case 12:
                case 16:
                    DynamicType.writeIntArray(b, data, DynamicType.OBJECT);
                    break;
                case 8:
                case 9:
                case 15:
                case 17:
                    DynamicType.writeLongArray(b, data, DynamicType.OBJECT);
                    break;
                case 10:
                    DynamicType.writeBCDArray(b, data, DynamicType.OBJECT);
                    break;
                case 14:
                    DynamicType.writeFloatArray(b, data, DynamicType.OBJECT);
                    break;
                case 13:
                    DynamicType.writeDoubleArray(b, data, DynamicType.OBJECT);
                    break;
                case 1:
                    DynamicType.writeString(b, data, DynamicType.OBJECT);
                    break;
            }
            return b.array();
        } else {
            return DynamicType.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Write length and offset at the given position and the contents
     * at the end of the buffer.
     */
    ByteBuffer write(final int pos, ByteBuffer b) {
        // Captures the position before any payload is added. This becomes the offset recorded in
        // the header, so the contents are found where the header says.
        final int p = b.position();
        // Buffer-backed values are copied byte for byte, so received data can be written out again
        // without decoding.
        if (_input != null) {
            if (DynamicType.LOGGING) {
                DynamicType.LOGGER.log(Level.FINEST, "Length [{0}] and position [{1}] at [{2}]", new Object[] {
                        new Integer(_bytes), new Integer(p), new Integer(pos) });
            }
            // The slot at pos holds two ints: the byte length, then the offset of the contents.
            // These absolute puts leave the position where the contents will go.
            b.putInt(pos, _bytes);
            b.putInt(pos + 4, p);
            if (DynamicType.LOGGING) {
                DynamicType.LOGGER.log(Level.FINEST, "Copying [{0}] bytes to [{1}]", new Object[] {
                        new Integer(_bytes), new Integer(pos) });
            }
            // The buffer returned by NetObject.expand replaces b, which is why write returns b and
            // callers must continue with the returned reference.
            b = NetObject.expand(b, _bytes);
            // Rewinds the source so the relative put copies it from byte 0 up to its limit.
            _input.position(0);
            b.put(_input);
            // ByteUtil.align is called with 4 after the contents, as on the array path when bytes
            // are written.
            ByteUtil.align(b, (byte) 4);
        } else if (_output == null) {
            if (DynamicType.LOGGING) {
                DynamicType.LOGGER.log(Level.FINEST, "Writing [null] at [{0}]", new Integer(pos));
            }
            // Zero length and zero offset with no contents added, so a reader sees a length of 0.
            b.putInt(pos, 0);
            b.putInt(pos + 4, 0);
        } else {
            // On this path expand runs before the header is written, so the header goes into the
            // buffer expand returns.
            b = NetObject.expand(b, _bytes);
            if (DynamicType.LOGGING) {
                DynamicType.LOGGER.log(Level.FINEST, "Length [{0}] and position [{1}] at [{2}]", new Object[] {
                        new Integer(_bytes), new Integer(p), new Integer(pos) });
            }
            b.putInt(pos, _bytes);
            b.putInt(pos + 4, p);
            // A zero-length array gets a header of length 0 and offset p, but no contents and no
            // align call.
            if (_bytes > 0) {
                if (DynamicType.LOGGING) {
                    DynamicType.LOGGER.log(Level.FINEST, "Writing [{0}] bytes at [{1}]", new Object[] {
                            new Integer(_bytes), new Integer(b.position()) });
                }
                // The type code picks the writer and _flags picks the cast inside it. Codes
                // sharing a case share an element width.
                switch (_type) {
                    case 11:
                        DynamicType.writeBooleanArray(b, _output, _flags);
                        break;
                    case 2:
                    case 3:
                        DynamicType.writeByteArray(b, _output, _flags);
                        break;
                    case 4:
                        DynamicType.writeShortArray(b, _output, _flags);
                        break;
                    case 5:
                        DynamicType.writeCharArray(b, _output, _flags);
                        break;
                    case 6:
                    case 7:
                    case 12:
                    case 16:
                        DynamicType.writeIntArray(b, _output, _flags);
                        break;
                    case 8:
                    case 9:
                    case 15:
                    case 17:
                        DynamicType.writeLongArray(b, _output, _flags);
                        break;
                    case 10:
                        DynamicType.writeBCDArray(b, _output, _flags);
                        break;
                    case 14:
                        DynamicType.writeFloatArray(b, _output, _flags);
                        break;
                    case 13:
                        DynamicType.writeDoubleArray(b, _output, _flags);
                        break;
                    case 1:
                        DynamicType.writeString(b, _output, _flags);
                        break;
                }
                ByteUtil.align(b, (byte) 4);
            }
        }
        return b;
    }

    /**
     * One byte per element: 1 for true, and 0 for false or a null Boolean. b's position advances
     * by the element count.
     */
    static void writeBooleanArray(final ByteBuffer b, final Object o, final byte flag) {
        switch (flag) {
            case PRIMITIVE:
                final boolean[] a = (boolean[]) o;
                for (int i = 0; i < a.length; i++) {
                    b.put((byte) (a[i] ? 1 : 0));
                }
                break;
            case OBJECT:
                final Object[] objs = (Object[]) o;
                for (int i = 0; i < objs.length; i++) {
                    b.put(objs[i] == null ? (byte) 0 : ((Boolean) objs[i]).booleanValue() ? (byte) 1 : (byte) 0);
                }
                break;
        }
    }

    /**
     * Primitive data is written only when it is a byte[]; otherwise nothing is written.
     */
    static void writeByteArray(final ByteBuffer b, final Object o, final byte flag) {
        switch (flag) {
            case PRIMITIVE:
                if (o instanceof byte[]) {
                    final byte[] a = (byte[]) o;
                    b.put(a);
                }
                break;
            case OBJECT:
                final Object[] objs = (Object[]) o;
                for (int i = 0; i < objs.length; i++) {
                    final Object obj = objs[i];
                    if (obj == null) {
                        b.put((byte) 0x00);
                    } else {
                        // Number.byteValue keeps the low 8 bits, so an Integer 300 writes 44.
                        final byte by = ((Number) obj).byteValue();
                        b.put(by);
                    }
                }
                break;
        }
    }

    static void writeCharArray(final ByteBuffer b, final Object o, final byte flag) {
        switch (flag) {
            case PRIMITIVE:
                final char[] a = (char[]) o;
                // The char view writes from b's current position but does not advance b itself.
                b.asCharBuffer().put(a);
                // Moves past the 2 bytes per element the view wrote. Without this step, the next
                // write would overwrite these chars.
                b.position(b.position() + (a.length << 1));
                break;
            case OBJECT:
                final Object[] objs = (Object[]) o;
                for (int i = 0; i < objs.length; i++) {
                    // Elements must be Characters, and null writes 0.
                    b.putChar(objs[i] == null ? 0 : ((Character) objs[i]).charValue());
                }
                break;
        }
    }

    static void writeDoubleArray(final ByteBuffer b, final Object o, final byte flag) {
        switch (flag) {
            case PRIMITIVE:
                final double[] a = (double[]) o;
                b.asDoubleBuffer().put(a);
                // Moves past the 8 bytes per element the view wrote, since view puts leave b's own
                // position unchanged.
                b.position(b.position() + (a.length << 3));
                break;
            case OBJECT:
                final Object[] objs = (Object[]) o;
                for (int i = 0; i < objs.length; i++) {
                    // Any Number is accepted and converted with doubleValue, and null writes 0.0.
                    b.putDouble(objs[i] == null ? 0 : ((Number) objs[i]).doubleValue());
                }
                break;
        }
    }

    static void writeFloatArray(final ByteBuffer b, final Object o, final byte flag) {
        switch (flag) {
            case PRIMITIVE:
                final float[] a = (float[]) o;
                b.asFloatBuffer().put(a);
                // Moves past the 4 bytes per element the float view wrote.
                b.position(b.position() + (a.length << 2));
                break;
            case OBJECT:
                final Object[] objs = (Object[]) o;
                for (int i = 0; i < objs.length; i++) {
                    // floatValue may round a Double to the nearest float, and null writes 0.0.
                    b.putFloat(objs[i] == null ? 0 : ((Number) objs[i]).floatValue());
                }
                break;
        }
    }

    static void writeIntArray(final ByteBuffer b, final Object o, final byte flag) {
        switch (flag) {
            case PRIMITIVE:
                final int[] a = (int[]) o;
                b.asIntBuffer().put(a);
                // Moves past the 4 bytes per element the int view wrote.
                b.position(b.position() + (a.length << 2));
                break;
            case OBJECT:
                final Object[] objs = (Object[]) o;
                for (int i = 0; i < objs.length; i++) {
                    // intValue keeps the low 32 bits of a Long, so 4294967301 writes 5.
                    b.putInt(objs[i] == null ? 0 : ((Number) objs[i]).intValue());
                }
                break;
        }
    }

    static void writeLongArray(final ByteBuffer b, final Object o, final byte flag) {
        switch (flag) {
            case PRIMITIVE:
                final long[] a = (long[]) o;
                b.asLongBuffer().put(a);
                // Moves past the 8 bytes per element the long view wrote.
                b.position(b.position() + (a.length << 3));
                break;
            case OBJECT:
                final Object[] objs = (Object[]) o;
                for (int i = 0; i < objs.length; i++) {
                    // Any Number is accepted, so a Double 2.9 writes 2 and null writes 0.
                    b.putLong(objs[i] == null ? 0 : ((Number) objs[i]).longValue());
                }
                break;
        }
    }

    static void writeShortArray(final ByteBuffer b, final Object o, final byte flag) {
        switch (flag) {
            case PRIMITIVE:
                final short[] a = (short[]) o;
                b.asShortBuffer().put(a);
                // Moves past the 2 bytes per element the short view wrote.
                b.position(b.position() + (a.length << 1));
                break;
            case OBJECT:
                final Object[] objs = (Object[]) o;
                for (int i = 0; i < objs.length; i++) {
                    // shortValue keeps the low 16 bits, so 70000 writes 4464 (70000 minus 65536).
                    b.putShort(objs[i] == null ? (short) 0 : ((Number) objs[i]).shortValue());
                }
                break;
        }
    }

    static void writeBCDArray(final ByteBuffer b, final Object o, final byte flag) {
        switch (flag) {
            case OBJECT:
                final Object[] objs = (Object[]) o;
                for (int i = 0; i < objs.length; i++) {
                    // Null elements write the bytes of BCDType.ZERO, and any other element writes
                    // its getBytes result as-is.
                    b.put(objs[i] == null ? BCDType.ZERO.getBytes() : ((BCDType) objs[i]).getBytes());
                }
                break;
        }
    }

    static void writeString(final ByteBuffer b, final Object o, final byte flag) {
        switch (flag) {
            case PRIMITIVE:
                final byte[] a = (byte[]) o;
                // The raw bytes are followed by a 0 terminator, the layout asString reads by
                // dropping the final byte.
                b.put(a);
                b.put((byte) 0);
                break;
        }
    }
}
