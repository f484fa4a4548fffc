package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * This utility class contains methods for reading
 * primitive types from a ByteBuffer, including String,
 * arrays of primitives, and projection result rows.
 */
final public class ByteUtil {

	// if this sys property is non-null we must not allocate direct ByteBuffers
	public static final boolean NO_ALLOCATE_DIRECT = System.getProperty("bralevo.nio.no-allocate-direct") != null;

	/**
	 * Logs the direct-allocation setting once, when the class loads.
	 */
	private static final Logger LOGGER = PackageHelper.getLogger();

	static {
		if (PackageHelper.isLoggable(ByteUtil.class) ) {
			LOGGER.log(Level.INFO, "bralevo.nio.no_allocate_direct is [{0}]", new Boolean(NO_ALLOCATE_DIRECT));
		}
	}
	
    /**
     * Identifier for the UTF-8 charset encoding.
     */
    public static final String utf8Charset = "utf-8";

    /**
     * Allocate a ByteBuffer that is not a direct ByteBuffer.
     * Currently {@link ByteBuffer#allocate(int)} is the standard
     * means of doing this.
     *
     * @param capacity the size of the ByteBuffer to allocate
     *
     * @return a new non-direct ByteBuffer of the given size
     */
	public static ByteBuffer allocate( final int capacity )
	{
		return ByteBuffer.allocate( capacity );
	}
	
    /**
     * Allocate a ByteBuffer that is a direct ByteBuffer.
     * Currently {@link ByteBuffer#allocateDirect(int)}
     * is the standard means of doing this. However, if
     * the system property {@code bralevo.nio.no-allocate-direct}
     * is defined, this method will call {@link ByteBuffer#allocate(int)}
     * instead.
     *
     * @param capacity the size of the ByteBuffer to allocate
     *
     * @return a new direct ByteBuffer of the given size
     */	
	public static ByteBuffer allocateDirect( final int capacity )
	{
        // When the property is set this returns a heap buffer, so callers cannot rely on
        // isDirect().
        return ( NO_ALLOCATE_DIRECT ?
                 allocate( capacity ) :
                 ByteBuffer.allocateDirect( capacity ) );
	}

	/**
     * Return a Java string read from a ByteBuffer. Optionally assumes it is UTF-8 encoded,
     * although the default behaviour will probably not work for anything but ASCII due to
     * the underlying platform encoding being used. If utf8 is true then we decode the string
     * as UTF8, which will give the correct results. Furthermore, if a length was specified
     * via the parameter then we ensure a field of that size is read. 
     * 
     * @param bb ByteBuffer to read string from
     * @param len Field length to be read. Optional.
     * @param utf8 Flag to indicate if UTF-8 handling should be done.
     * @return The String read from the ByteBuffer.
     */
    public static String getString(final ByteBuffer bb, int len, boolean utf8) {
    	String s = null;
        // look ahead in the ByteBuffer for the 0 terminator, then create a byte array and decode it
    	int idx = 0;
    	// The lookahead runs on a read-only view so bb's position does not move. idx ends at the
    	// first 0 byte, at len if a field length was given, or at the end of the buffer.
    	ByteBuffer bbv = bb.asReadOnlyBuffer();
    	while (bbv.remaining() > 0 && (len <= 0 || idx < len) && bbv.get() != 0) { idx++; }
    	if (idx > 0) {
    		byte[] sb = new byte[idx];
    		bb.get(sb);
    		try {
        		// Without utf8 the bytes are decoded with the platform default charset.
        		s = utf8 ? new String(sb, utf8Charset) : new String(sb);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}   		

        } else {
            // empty string
            s = "";
        }
        
        // A fixed-width field consumes len bytes in total, counting the string bytes. Example:
        // "abc" in an 8-byte field reads 3 bytes and skips 5. If the string is len bytes or
        // longer, nothing more is consumed.
        if (len > 0) {
            while ( (bb.remaining() > 0) && (idx < len) ) {
                bb.get();
                ++idx;
            }
        } else {
	        if (bb.remaining() > 0) {
	            bb.get(); // skip the 0 terminator
	        }        	
        }

        return s;
    }
    
    /**
     * Return a Java boolean read from a ByteBuffer.
     * @param bb ByteBuffer to get bytes from.
     * @return binary true if byte != 0.
     */
    public static boolean getBoolean( final ByteBuffer bb ) {
    	return bb.get() != 0 ? true : false;
    }

	/**
	 * Reads a byte array of 8-bit java bytes from a ByteBuffer. 
	 * 
	 * @param bb ByteBuffer to read 8-bit java bytes from.
	 * @param len Number of bytes to read.
	 * @return The byte array read.
	 */
    public static byte[] getByteArray(final ByteBuffer bb, int len) {
    	// The check comes before allocation, so an underflow leaves the position unchanged.
    	if (len > bb.remaining()) {
    		throw new BufferUnderflowException();
    	}
    	byte[] arr = new byte[len];
    	bb.get(arr);
    	return arr;
    }
    
    /**
     * Read an int array from a ByteBuffer. It is assumed the ByteBuffer
     * has the correct byte order.
     * 
     * @param bb ByteBuffer to read from.
     * @param count Number of ints to read.
     * @return int array read from ByteBuffer.
     */
    public static int[] getIntArray(final ByteBuffer bb, int count) {
        // Views share content but not position, hence the explicit advance below. The view uses
        // bb's byte order. Integer division rounds down: 10 bytes remaining allow 2 ints.
        if (count > bb.remaining() / 4) {
            throw new BufferUnderflowException();
        }
        int[] intArr = new int[count];
        bb.asIntBuffer().get(intArr);
        bb.position(bb.position() + (intArr.length * 4));
        return intArr;
    }
    
    /**
     * Read a short array from a ByteBuffer. It is assumed the ByteBuffer has
     * the correct byte order.
     * 
     * @param bb ByteBuffer to read from.
     * @param count Number of shorts to read.
     * @return short array read from ByteBuffer.
     */
    public static short[] getShortArray(final ByteBuffer bb, int count) {
        if (count > bb.remaining() / 2) {
            throw new BufferUnderflowException();
        }
        short[] shortArr = new short[count];
        bb.asShortBuffer().get(shortArr);
        bb.position(bb.position() + (shortArr.length * 2));
        return shortArr;
    }
 
    /**
     * typeIds, repFactors and properties are parallel arrays, one entry per column. Columns are
     * read in order from bb, and a repFactor of 1 means a single value.
     */
    public static Object[] getProjectionRow(
            final ByteBuffer bb,
            int[] typeIds,
            int[] repFactors,
            int[] properties,
            boolean utf8) {
        Object[] row = new Object[typeIds.length];
        for (int col = 0; col < typeIds.length; ++col) {
        	if (repFactors[col] == 1) {
        		// single (scalar) value in row column. e.g. int
                row[col] = TypeManager.TYPE_MANAGERS[utf8 ? 1 : 0]
                        [typeIds[col]].get(bb);
        	} else {
        		// field/collection of values in row. e.g. int[]
        		row[col] = getProjectionField(bb, typeIds[col], repFactors[col], properties[col], utf8);
        	}
        }   
        return row;
    }
    
    /**
     * Reads a multi-valued projection field from a ByteBuffer. A leading
     * int is skipped, the next int gives the number of elements.
     * 
     * @param bb ByteBuffer to read from.
     * @param typeId type id of the elements.
     * @param repFactor repetition factor of the field.
     * @param property property of the field.
     * @param utf8 Flag to indicate if UTF-8 handling should be done.
     * @return the elements read.
     */
	public static Object[] getProjectionField(final ByteBuffer bb, int typeId,
			int repFactor, int property, boolean utf8) {
		// The leading int is read and discarded. A count of 0 yields an empty array, and a
		// negative count is rejected.
		bb.getInt();
		int n = bb.getInt();
		if (n < 0) {
			throw new IllegalArgumentException("Invalid element count: " + n);
		}
		List result = new ArrayList();
		
		for (int col= 0; col < n; ++col) {
			result.add(TypeManager.TYPE_MANAGERS[utf8 ? 1 : 0]
					[typeId].get(bb));
		}
		
		return result.toArray(new Object[result.size()]);
	}
    
     public static void putBoolean(ByteBuffer bb, boolean b) {
        bb.put((byte) (b ? 1 : 0));
    }
    
    /**
     * A view put does not advance bb. If the array does not fit, the view throws before the
     * position changes.
     */
    public static void putIntArray(ByteBuffer bb, int[] arr) {
        bb.asIntBuffer().put(arr);
        bb.position(bb.position() + (arr.length * 4));
    }

    public static void putShortArray(ByteBuffer bb, short[] arr) {
        bb.asShortBuffer().put(arr);
        bb.position(bb.position() + (arr.length * 2));
    }  

    /**
     * len of -1 means a 0-terminated string; otherwise zeros pad up to len, measured in
     * bytes. A null string with len -1 writes only the terminator, and with any other len
     * writes nothing. Bytes use the platform default charset, and longer strings are not
     * truncated.
     */
    public static void putString(ByteBuffer bb, String str, int len) {
        if (str != null) {
            byte[] sb = str.getBytes();
            bb.put(sb);
            if (len != -1) {
                if (sb.length < len) {
                    pad(bb, len - sb.length);
                }
            }
        }

        if (len == -1) {
            bb.put((byte) 0);
        }
    }   
    
    /**
     * Skip over specified number of empty bytes in ByteBuffer.
     * 
     * @param bb ByteBuffer to skip in.
     * @param len number of bytes to skip over.
     */
    public static void skip(ByteBuffer bb, int len) {
        // Zero or negative lengths are ignored. Moving past the limit throws
        // IllegalArgumentException.
        if (len > 0) {
            bb.position((bb.position()) + len);
        }
    }  
    
    public static void pad(ByteBuffer bb, int len) {
        for (int i = 0; i < len; ++i) {
            bb.put((byte) 0);
        }
    }

    /**
     * Return number of bytes to add to pos to get it to be a multiple of le.
     * This is used when aligning.
     *
     * @param pos current position
     * @param le alignment limit (2, 4, 8)
     */
    public static byte align(int pos, byte le) {
        // Example: pos 13 with le 4 gives 13 % 4 = 1, so 3 bytes are needed. pos 12 needs 0.
        byte align = (byte) (pos % le);
        if (align > 0) align = (byte) (le - align);
        return align;
    }

    /**
     * Align the ByteBuffer. This writes the numebr of align btes needed to
     * get the position of the ByteBuffer onto a multiple of the align length.
     *
     * @param bb ByteBuffer to write the aligned bytes to.
     * @param le alignment limit (2, 4, 8)
     */
    public static byte align(ByteBuffer bb, byte le) {
        // Writes zero bytes and returns how many were written.
        byte align = align(bb.position(), le);
        if (align > 0) ByteUtil.pad(bb, align);
        return align;
    }
    
	public static byte[] toUTF8Bytes(String s, boolean nullTerminate) {
		return null;
	}
	
	public static String fromUTF8Bytes(byte[] b) {
		return null;
	}
	
	/**
	 * Static utility class, so instances are not allowed.
	 */
	private ByteUtil() {
	}

}
