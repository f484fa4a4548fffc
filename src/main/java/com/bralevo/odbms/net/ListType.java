/*
 * Encodes and decodes a length-prefixed list of primitive, BCD or string arrays for the network
 * layer. The layout is a 4-byte element count followed, for each element, by a 4-byte byte length,
 * the element's data and padding that keeps later elements on 4-byte boundaries. An instance
 * either wraps a received ByteBuffer, which the package-private constructor checks and indexes, or
 * holds arrays to send, whose encoded size the public constructors compute up front. write then
 * copies the received bytes or serializes the held arrays through the static per-type writers,
 * while get and the as* methods read elements back from a received buffer.
 */
package com.bralevo.odbms.net;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class ListType
{
    /**
     * Read once when the class loads; every log call below is guarded by it so that the Integer
     * and Object[] arguments are only built when this flag is set.
     */
    private static final boolean                LOGGING                 =
        PackageHelper.isLoggable(ListType.class);
    private static final com.bralevo.odbms.common.Logger            LOGGER                  =
        PackageHelper.getLogger();
    /**
     * Has neither input nor output, so write emits a zeroed header for it, size returns 0 and
     * getType returns -1.
     */
    public static final ListType                NULL                    =
        new ListType();

    /**
     * Zero-length results that the as* methods return whenever the instance does not wrap a
     * received buffer, which includes instances built from arrays to send.
     */
    public static final boolean                 EMPTY_BOOLEAN_ARRAY[][] =
        new boolean[0][];
    public static final byte                    EMPTY_BYTE_ARRAY[][]    =
        new byte[0][];
    public static final char                    EMPTY_CHAR_ARRAY[][]    =
        new char[0][];
    public static final double                  EMPTY_DOUBLE_ARRAY[][]  =
        new double[0][];
    public static final float                   EMPTY_FLOAT_ARRAY[][]   =
        new float[0][];
    public static final int                     EMPTY_INT_ARRAY[][]     =
        new int[0][];
    public static final long                    EMPTY_LONG_ARRAY[][]    =
        new long[0][];
    public static final short                   EMPTY_SHORT_ARRAY[][]   =
        new short[0][];
    public static final BCDType                 EMPTY_BCD_ARRAY[][]     =
        new BCDType[0][];
    public static final String                  EMPTY_STRING_ARRAY[]    =
        new String[0];
    /**
     * Received encoded list; null for instances built to send.
     */
    private final ByteBuffer                    _input;
    /**
     * Position of each element's length word in the received buffer, or, for a list being sent,
     * the same position counted from the start of the encoded block.
     */
    private final int                           _offsets[];
    /**
     * Arrays to encode; for strings this holds the already encoded byte arrays, not the String
     * objects.
     */
    private final Object                        _output;
    /**
     * Type code chosen by the sending constructor that write switches on; -1 for NULL and for
     * received lists.
     */
    private final byte                          _type;
    /**
     * Full encoded size in bytes, which write uses both as the header length and to grow the
     * buffer; equals the limit for a received list and -1 for NULL.
     */
    private int                                 _bytes;

    ListType()
    {
        _input = null;
        _output = null;
        _offsets = new int[0];
        _bytes = -1;
        _type = -1;
    }

    /**
     * Indexes a received list by walking the length words once, so that get and the as* methods
     * can jump straight to any element. Every read uses an absolute getInt, so the buffer's
     * position does not matter, but its limit must mark the end of the list.
     */
    ListType(ByteBuffer buffer)
    {
        _output = null;
        _type = -1;
        _input = buffer;
        _bytes = buffer.limit();
        int count = buffer.getInt(0);
        // Each element needs at least its 4-byte length word, which caps the count: a limit of 100
        // allows at most (100 - 4) >> 2 = 24 elements.
        if(count < 0 || count > (_bytes - 4) >> 2)
            throw new IndexOutOfBoundsException("Invalid number of elements [" + count + "]");
        _offsets = new int[count];
        if(LOGGING)
            LOGGER.log(com.bralevo.odbms.common.Level.FINEST, "Creating type with [{0}] elements", new Integer(_offsets.length));
        int offset = 4;
        for(int i = 0; i < _offsets.length; i++)
        {
            if(LOGGING)
                LOGGER.log(com.bralevo.odbms.common.Level.FINEST, "Offset for element [{0}] is [{1}]", new Object[] {
                    new Integer(i), new Integer(offset)
                });
            // The length word itself must fit before the limit; with a limit of 16 the last
            // acceptable offset is 12.
            if(offset < 0 || offset > _bytes - 4)
                throw new IndexOutOfBoundsException("Invalid offset [" + offset + "] for element [" + i + "]");
            int len = _input.getInt(offset);
            // The data must fit as well: with limit 16 and offset 4 the length may be at most 16 -
            // 4 - 4 = 8.
            if(len < 0 || len > _bytes - offset - 4)
                throw new IndexOutOfBoundsException("Invalid length [" + len + "] for element [" + i + "]");
            _offsets[i] = offset;
            // Steps over the length word and the data, then adds what ByteUtil.align returns for
            // the new offset, following the padding the writers insert after each element.
            offset += len + 4;
            offset += ByteUtil.align(offset, (byte)4);
        }

    }

    /**
     * Sizes a boolean list at one byte per value, starting at 4 for the count. A null outer array
     * leaves _output null, so write emits a zeroed header, and a null inner array is sized as
     * empty and written with length 0.
     */
    public ListType(boolean output[][])
    {
        _input = null;
        _output = output;
        _type = 11;
        _offsets = new int[output != null ? output.length : 0];
        _bytes = output != null ? 4 : 0;
        for(int i = 0; i < _offsets.length; i++)
        {
            // Records where this element's length word will land, then adds its data size, the
            // 4-byte length word and what ByteUtil.align returns for the running total.
            _offsets[i] = _bytes;
            _bytes += output[i] != null ? output[i].length : 0;
            _bytes += 4 + ByteUtil.align(_bytes, (byte)4);
        }

    }

    /**
     * Same sizing as the boolean list at one byte per value; type code 2 selects writeByteArray.
     */
    public ListType(byte output[][])
    {
        _input = null;
        _output = output;
        _type = 2;
        _offsets = new int[output != null ? output.length : 0];
        _bytes = output != null ? 4 : 0;
        for(int i = 0; i < _offsets.length; i++)
        {
            _offsets[i] = _bytes;
            _bytes += output[i] != null ? output[i].length : 0;
            _bytes += 4 + ByteUtil.align(_bytes, (byte)4);
        }

    }

    /**
     * Chars take two bytes each, so 3 chars add 6 data bytes before the length word and padding
     * are counted.
     */
    public ListType(char output[][])
    {
        _input = null;
        _output = output;
        _type = 5;
        _offsets = new int[output != null ? output.length : 0];
        _bytes = output != null ? 4 : 0;
        for(int i = 0; i < _offsets.length; i++)
        {
            _offsets[i] = _bytes;
            _bytes += output[i] != null ? output[i].length << 1 : 0;
            _bytes += 4 + ByteUtil.align(_bytes, (byte)4);
        }

    }

    /**
     * Eight bytes per value keep every element a multiple of 4 long, so no padding term is added.
     * For {{1.0, 2.0}, null} the total starts at 4, becomes 4 + 4 + 16 = 24, then 24 + 4 = 28,
     * with offsets 4 and 24.
     */
    public ListType(double output[][])
    {
        _input = null;
        _output = output;
        _type = 13;
        _offsets = new int[output != null ? output.length : 0];
        _bytes = output != null ? 4 : 0;
        for(int i = 0; i < _offsets.length; i++)
        {
            _offsets[i] = _bytes;
            _bytes += 4 + (output[i] != null ? output[i].length << 3 : 0);
        }

    }

    /**
     * Four bytes per value; like the double list, elements stay 4-aligned without padding.
     */
    public ListType(float output[][])
    {
        _input = null;
        _output = output;
        _type = 14;
        _offsets = new int[output != null ? output.length : 0];
        _bytes = output != null ? 4 : 0;
        for(int i = 0; i < _offsets.length; i++)
        {
            _offsets[i] = _bytes;
            _bytes += 4 + (output[i] != null ? output[i].length << 2 : 0);
        }

    }

    /**
     * Same layout and sizing as the float list, with type code 6.
     */
    public ListType(int output[][])
    {
        _input = null;
        _output = output;
        _type = 6;
        _offsets = new int[output != null ? output.length : 0];
        _bytes = output != null ? 4 : 0;
        for(int i = 0; i < _offsets.length; i++)
        {
            _offsets[i] = _bytes;
            _bytes += 4 + (output[i] != null ? output[i].length << 2 : 0);
        }

    }

    /**
     * Same layout and sizing as the double list, with type code 8.
     */
    public ListType(long output[][])
    {
        _input = null;
        _output = output;
        _type = 8;
        _offsets = new int[output != null ? output.length : 0];
        _bytes = output != null ? 4 : 0;
        for(int i = 0; i < _offsets.length; i++)
        {
            _offsets[i] = _bytes;
            _bytes += 4 + (output[i] != null ? output[i].length << 3 : 0);
        }

    }

    /**
     * Two bytes per value, so an odd count ends 2 bytes past a boundary and needs the padding
     * term.
     */
    public ListType(short output[][])
    {
        _input = null;
        _output = output;
        _type = 4;
        _offsets = new int[output != null ? output.length : 0];
        _bytes = output != null ? 4 : 0;
        for(int i = 0; i < _offsets.length; i++)
        {
            _offsets[i] = _bytes;
            _bytes += output[i] != null ? output[i].length << 1 : 0;
            _bytes += 4 + ByteUtil.align(_bytes, (byte)4);
        }

    }

    /**
     * Each BCDType is counted as 10 bytes, matching the 10-byte chunks asBCDArray reads back; 3
     * values add 30 data bytes before the length word and padding.
     */
    public ListType(BCDType output[][])
    {
        _input = null;
        _output = output;
        _type = 10;
        _offsets = new int[output != null ? output.length : 0];
        _bytes = output != null ? 4 : 0;
        for(int i = 0; i < _offsets.length; i++)
        {
            _offsets[i] = _bytes;
            _bytes += output[i] != null ? output[i].length * 10 : 0;
            _bytes += 4 + ByteUtil.align(_bytes, (byte)4);
        }

    }

    /**
     * Encodes the strings at once, so later changes to the passed array do not affect what write
     * sends. Only type code 1 is handled; any other code leaves _offsets and _output null.
     */
    public ListType(Object output[], byte type, boolean utf8)
    {
        _input = null;
        _type = type;
        switch(type)
        {
        case 1: // '\001'
            _offsets = new int[output != null ? output.length : 0];
            _bytes = output != null ? 4 : 0;
            byte bytes[][] = new byte[_offsets.length][];
            for(int i = 0; i < _offsets.length; i++)
            {
                _offsets[i] = _bytes;
                if(output[i] != null)
                    try
                    {
                        // With utf8 false, String.getBytes uses the platform default charset, so
                        // the bytes depend on the JVM's setting.
                        bytes[i] = utf8 ? ((String)output[i]).getBytes("utf-8") : ((String)output[i]).getBytes();
                    }
                    catch(UnsupportedEncodingException exc)
                    {
                        // UTF-8 is a charset every Java platform must support, so this only wraps
                        // the checked exception.
                        throw new RuntimeException(exc);
                    }
                else
                    bytes[i] = DynamicType.EMPTY_BYTE_ARRAY;
                // The extra byte is the zero terminator that writeStringArray appends; a string
                // encoded as 2 bytes adds 3 data bytes, then the 4-byte length word and padding.
                _bytes += bytes[i].length + 1;
                _bytes += 4 + ByteUtil.align(_bytes, (byte)4);
            }

            // Stores the encoded bytes, which is what write hands to writeStringArray.
            _output = bytes;
            break;

        default:
            _offsets = null;
            _output = null;
            break;
        }
    }

    /**
     * Returns a DynamicType over element idx without copying: ByteBuffer.slice shares the received
     * content, and the limit cuts it to the element's length. It moves the position of _input,
     * which the as* methods also set before each read, and it needs a received list; an idx
     * outside 0..size()-1 fails on the _offsets lookup.
     */
    public DynamicType get(int idx)
    {
        int len = _input.getInt(_offsets[idx]);
        _input.position(_offsets[idx] + 4);
        ByteBuffer slice = _input.slice();
        slice.limit(len);
        return new DynamicType(slice);
    }

    /**
     * Element count, taken from the header for a received list or from the source array length for
     * one being sent.
     */
    public int size()
    {
        return _offsets.length;
    }

    public byte getType()
    {
        return _type;
    }

    /**
     * Decodes every element again on each call; a byte of exactly 1 reads as true and any other
     * value as false.
     */
    public boolean[][] asBooleanArray()
    {
        if(_input != null)
        {
            boolean array[][] = new boolean[_offsets.length][];
            for(int i = 0; i < _offsets.length; i++)
            {
                int len = _input.getInt(_offsets[i]);
                array[i] = new boolean[len];
                // Positioning at the data just past the length word lets the relative get() calls
                // step through the values.
                _input.position(_offsets[i] + 4);
                for(int j = 0; j < len; j++)
                    array[i][j] = _input.get() == 1;

            }

            return array;
        } else
        {
            return EMPTY_BOOLEAN_ARRAY;
        }
    }

    public byte[][] asByteArray()
    {
        if(_input != null)
        {
            byte array[][] = new byte[_offsets.length][];
            for(int i = 0; i < _offsets.length; i++)
            {
                int len = _input.getInt(_offsets[i]);
                array[i] = new byte[len];
                _input.position(_offsets[i] + 4);
                _input.get(array[i]);
            }

            return array;
        } else
        {
            return EMPTY_BYTE_ARRAY;
        }
    }

    public char[][] asCharArray()
    {
        if(_input != null)
        {
            char array[][] = new char[_offsets.length][];
            for(int i = 0; i < _offsets.length; i++)
            {
                // The stored length counts bytes, so it is halved into a char count: 6 bytes give
                // 3 chars, and an odd leftover byte is ignored.
                int len = _input.getInt(_offsets[i]) >> 1;
                array[i] = new char[len];
                _input.position(_offsets[i] + 4);
                // The char view starts at _input's current position and uses its byte order;
                // reading through the view does not move _input, which the next pass repositions
                // anyway.
                _input.asCharBuffer().get(array[i]);
            }

            return array;
        } else
        {
            return EMPTY_CHAR_ARRAY;
        }
    }

    public double[][] asDoubleArray()
    {
        if(_input != null)
        {
            double array[][] = new double[_offsets.length][];
            for(int i = 0; i < _offsets.length; i++)
            {
                // Eight bytes per double: a stored length of 24 gives 3 values.
                int len = _input.getInt(_offsets[i]) >> 3;
                array[i] = new double[len];
                _input.position(_offsets[i] + 4);
                _input.asDoubleBuffer().get(array[i]);
            }

            return array;
        } else
        {
            return EMPTY_DOUBLE_ARRAY;
        }
    }

    public float[][] asFloatArray()
    {
        if(_input != null)
        {
            float array[][] = new float[_offsets.length][];
            for(int i = 0; i < _offsets.length; i++)
            {
                int len = _input.getInt(_offsets[i]) >> 2;
                array[i] = new float[len];
                _input.position(_offsets[i] + 4);
                _input.asFloatBuffer().get(array[i]);
            }

            return array;
        } else
        {
            return EMPTY_FLOAT_ARRAY;
        }
    }

    public int[][] asIntArray()
    {
        if(_input != null)
        {
            int array[][] = new int[_offsets.length][];
            for(int i = 0; i < _offsets.length; i++)
            {
                int len = _input.getInt(_offsets[i]) >> 2;
                array[i] = new int[len];
                _input.position(_offsets[i] + 4);
                _input.asIntBuffer().get(array[i]);
            }

            return array;
        } else
        {
            return EMPTY_INT_ARRAY;
        }
    }

    public long[][] asLongArray()
    {
        if(_input != null)
        {
            long array[][] = new long[_offsets.length][];
            for(int i = 0; i < _offsets.length; i++)
            {
                int len = _input.getInt(_offsets[i]) >> 3;
                array[i] = new long[len];
                _input.position(_offsets[i] + 4);
                _input.asLongBuffer().get(array[i]);
            }

            return array;
        } else
        {
            return EMPTY_LONG_ARRAY;
        }
    }

    public short[][] asShortArray()
    {
        if(_input != null)
        {
            short array[][] = new short[_offsets.length][];
            for(int i = 0; i < _offsets.length; i++)
            {
                // Two bytes per short, as in asCharArray.
                int len = _input.getInt(_offsets[i]) >> 1;
                array[i] = new short[len];
                _input.position(_offsets[i] + 4);
                _input.asShortBuffer().get(array[i]);
            }

            return array;
        } else
        {
            return EMPTY_SHORT_ARRAY;
        }
    }

    public BCDType[][] asBCDArray()
    {
        if(_input != null)
        {
            BCDType array[][] = new BCDType[_offsets.length][];
            for(int i = 0; i < _offsets.length; i++)
            {
                // Each BCDType occupies 10 bytes, so a stored length of 30 yields 3 values, each
                // built from its own freshly read 10-byte chunk.
                int len = _input.getInt(_offsets[i]) / 10;
                array[i] = new BCDType[len];
                _input.position(_offsets[i] + 4);
                for(int j = 0; j < array[i].length; j++)
                {
                    byte bytes[] = new byte[10];
                    _input.get(bytes);
                    array[i][j] = new BCDType(bytes);
                }

            }

            return array;
        } else
        {
            return EMPTY_BCD_ARRAY;
        }
    }

    /**
     * Encodes a String array into a standalone byte array with the same count-and-elements layout
     * write produces for a type 1 list, but without the 8-byte header. A null array or any type
     * other than 1 yields DynamicType.EMPTY_BYTE_ARRAY.
     */
    public static byte[] toBytes(Object output[], byte type, boolean utf8)
    {
        if(output != null)
            switch(type)
            {
            case 1: // '\001'
                int offsets[] = new int[output != null ? output.length : 0];
                int num = output != null ? 4 : 0;
                byte bytes[][] = new byte[offsets.length][];
                for(int i = 0; i < offsets.length; i++)
                {
                    offsets[i] = num;
                    try
                    {
                        bytes[i] = output[i] != null ? utf8 ? ((String)output[i]).getBytes("utf-8") : ((String)output[i]).getBytes() : DynamicType.EMPTY_BYTE_ARRAY;
                    }
                    catch(UnsupportedEncodingException exc)
                    {
                        throw new RuntimeException("utf-8 charset not found", exc);
                    }
                    num += bytes[i].length + 1;
                    num += 4 + ByteUtil.align(num, (byte)4);
                }

                // The buffer is sized to exactly the computed total, so array() holds just the
                // encoded list; the sizing loop must stay in step with writeStringArray, or its
                // puts would overflow the buffer.
                ByteBuffer buffer = ByteBuffer.allocate(num);
                buffer.putInt(offsets.length);
                writeStringArray(buffer, bytes);
                return buffer.array();
            }
        return DynamicType.EMPTY_BYTE_ARRAY;
    }

    /**
     * Writes an 8-byte header at the absolute index position, holding the total length and then
     * the buffer position where the data begins, and appends the data at the current position. The
     * buffer from NetObject.expand replaces the argument and is the one returned, so callers must
     * continue with the return value.
     */
    ByteBuffer write(int position, ByteBuffer buffer)
    {
        // Taken before anything is appended, so the header points at where this list's data
        // starts.
        int pos = buffer.position();
        if(_input != null)
        {
            if(LOGGING)
                LOGGER.log(com.bralevo.odbms.common.Level.FINEST, "Length [{0}] and position [{1}] at [{2}]", new Object[] {
                    new Integer(_bytes), new Integer(pos), new Integer(position)
                });
            buffer.putInt(position, _bytes);
            buffer.putInt(position + 4, pos);
            if(LOGGING)
                LOGGER.log(com.bralevo.odbms.common.Level.FINEST, "Copying [{0}] bytes to [{1}]", new Object[] {
                    new Integer(_bytes), new Integer(position)
                });
            buffer = NetObject.expand(buffer, _bytes);
            // Rewinds so that put copies the whole received list from its first byte up to its
            // limit, which equals _bytes.
            _input.position(0);
            buffer.put(_input);
            // Pads after the copy so that whatever follows starts on a 4-byte boundary.
            ByteUtil.align(buffer, (byte)4);
        } else
        if(_output == null)
        {
            if(LOGGING)
                LOGGER.log(com.bralevo.odbms.common.Level.FINEST, "Writeing [null] at [{0}]", new Integer(position));
            // Reached by NULL, by a null source array and by a non-string code given to the
            // Object[] constructor; length and data position are both written as zero and nothing
            // is appended.
            buffer.putInt(position, 0);
            buffer.putInt(position + 4, 0);
        } else
        {
            buffer = NetObject.expand(buffer, _bytes);
            if(LOGGING)
                LOGGER.log(com.bralevo.odbms.common.Level.FINEST, "Length [{0}] and position [{1}] at [{2}]", new Object[] {
                    new Integer(_bytes), new Integer(pos), new Integer(position)
                });
            buffer.putInt(position, _bytes);
            buffer.putInt(position + 4, pos);
            // A type 1 list built from a null String array has _bytes 0, so only its header is
            // written and no count.
            if(_bytes > 0)
            {
                if(LOGGING)
                    LOGGER.log(com.bralevo.odbms.common.Level.FINEST, "Writing [{0}] bytes at [{1}]", new Object[] {
                        new Integer(_bytes), new Integer(buffer.position())
                    });
                if(LOGGING)
                    LOGGER.log(com.bralevo.odbms.common.Level.FINEST, "Writing number of elements [{0}] at [{1}]", new Object[] {
                        new Integer(_offsets.length), new Integer(buffer.position())
                    });
                // The count comes first, so the element data follows at pos + 4, in line with the
                // offsets the constructors computed.
                buffer.putInt(_offsets.length);
                // Several codes share one writer; codes 0 and 18 and any unknown code leave only
                // the count after the header.
                switch(_type)
                {
                case 0: // '\0'
                case 18: // '\022'
                default:
                    break;

                case 1: // '\001'
                    writeStringArray(buffer, _output);
                    break;

                case 2: // '\002'
                case 3: // '\003'
                    writeByteArray(buffer, _output);
                    break;

                case 4: // '\004'
                    writeShortArray(buffer, _output);
                    break;

                case 5: // '\005'
                    writeCharArray(buffer, _output);
                    break;

                case 6: // '\006'
                case 7: // '\007'
                case 12: // '\f'
                case 16: // '\020'
                    writeIntArray(buffer, _output);
                    break;

                case 8: // '\b'
                case 9: // '\t'
                case 15: // '\017'
                case 17: // '\021'
                    writeLongArray(buffer, _output);
                    break;

                case 10: // '\n'
                    writeBCDArray(buffer, _output);
                    break;

                case 11: // '\013'
                    writeBooleanArray(buffer, _output);
                    break;

                case 13: // '\r'
                    writeDoubleArray(buffer, _output);
                    break;

                case 14: // '\016'
                    writeFloatArray(buffer, _output);
                    break;
                }
            }
        }
        return buffer;
    }

    /**
     * Writes each element as a length word, one byte per value (1 for true, 0 for false) and
     * padding; a null element becomes length 0.
     */
    static void writeBooleanArray(ByteBuffer buffer, Object output)
    {
        boolean array[][] = (boolean[][])output;
        for(int i = 0; i < array.length; i++)
        {
            if(LOGGING)
                LOGGER.log(com.bralevo.odbms.common.Level.FINEST, "Writing length [{0}] at [{1}]", new Object[] {
                    new Integer(array[i] != null ? array[i].length : 0), new Integer(buffer.position())
                });
            if(array[i] != null)
            {
                buffer.putInt(array[i].length);
                for(int j = 0; j < array[i].length; j++)
                    buffer.put((byte)(array[i][j] ? 1 : 0));

            } else
            {
                buffer.putInt(0);
            }
            ByteUtil.align(buffer, (byte)4);
        }

    }

    static void writeByteArray(ByteBuffer buffer, Object output)
    {
        byte array[][] = (byte[][])output;
        for(int i = 0; i < array.length; i++)
        {
            if(LOGGING)
                LOGGER.log(com.bralevo.odbms.common.Level.FINEST, "Writing length [{0}] at [{1}]", new Object[] {
                    new Integer(array[i] != null ? array[i].length : 0), new Integer(buffer.position())
                });
            // A null element writes only its zero length word, which leaves the position as
            // aligned as it was.
            if(array[i] == null)
                buffer.putInt(0);
            else
            {
                buffer.putInt(array[i].length);
                buffer.put(array[i]);
                ByteUtil.align(buffer, (byte)4);
            }
        }

    }

    /**
     * Each double is 8 bytes, so every element ends on a 4-byte boundary without padding.
     */
    static void writeDoubleArray(ByteBuffer buffer, Object output)
    {
        double array[][] = (double[][])output;
        for(int i = 0; i < array.length; i++)
        {
            if(LOGGING)
                LOGGER.log(com.bralevo.odbms.common.Level.FINEST, "Writing length [{0}] at [{1}]", new Object[] {
                    new Integer(array[i] != null ? array[i].length << 3 : 0), new Integer(buffer.position())
                });
            if(array[i] == null)
                buffer.putInt(0);
            else
            {
                int len = array[i].length << 3;
                buffer.putInt(len);
                // The view buffer starts at the current position but keeps its own position, so
                // the next line advances the main buffer past the values just written.
                buffer.asDoubleBuffer().put(array[i]);
                buffer.position(buffer.position() + len);
            }
        }

    }

    static void writeFloatArray(ByteBuffer buffer, Object output)
    {
        float array[][] = (float[][])output;
        for(int i = 0; i < array.length; i++)
        {
            if(LOGGING)
                LOGGER.log(com.bralevo.odbms.common.Level.FINEST, "Writing length [{0}] at [{1}]", new Object[] {
                    new Integer(array[i] != null ? array[i].length << 2 : 0), new Integer(buffer.position())
                });
            if(array[i] == null)
                buffer.putInt(0);
            else
            {
                int len = array[i].length << 2;
                buffer.putInt(len);
                buffer.asFloatBuffer().put(array[i]);
                buffer.position(buffer.position() + len);
            }
        }

    }

    static void writeIntArray(ByteBuffer buffer, Object output)
    {
        int array[][] = (int[][])output;
        for(int i = 0; i < array.length; i++)
        {
            if(LOGGING)
                LOGGER.log(com.bralevo.odbms.common.Level.FINEST, "Writing length [{0}] at [{1}]", new Object[] {
                    new Integer(array[i] != null ? array[i].length << 2 : 0), new Integer(buffer.position())
                });
            if(array[i] == null)
                buffer.putInt(0);
            else
            {
                int len = array[i].length << 2;
                buffer.putInt(len);
                buffer.asIntBuffer().put(array[i]);
                buffer.position(buffer.position() + len);
            }
        }

    }

    static void writeLongArray(ByteBuffer buffer, Object output)
    {
        long array[][] = (long[][])output;
        for(int i = 0; i < array.length; i++)
        {
            if(LOGGING)
                LOGGER.log(com.bralevo.odbms.common.Level.FINEST, "Writing length [{0}] at [{1}]", new Object[] {
                    new Integer(array[i] != null ? array[i].length << 3 : 0), new Integer(buffer.position())
                });
            if(array[i] == null)
                buffer.putInt(0);
            else
            {
                int len = array[i].length << 3;
                buffer.putInt(len);
                buffer.asLongBuffer().put(array[i]);
                buffer.position(buffer.position() + len);
            }
        }

    }

    static void writeShortArray(ByteBuffer buffer, Object output)
    {
        short array[][] = (short[][])output;
        for(int i = 0; i < array.length; i++)
        {
            if(LOGGING)
                LOGGER.log(com.bralevo.odbms.common.Level.FINEST, "Writing length [{0}] at [{1}]", new Object[] {
                    new Integer(array[i] != null ? array[i].length << 1 : 0), new Integer(buffer.position())
                });
            if(array[i] == null)
                buffer.putInt(0);
            else
            {
                int len = array[i].length << 1;
                buffer.putInt(len);
                buffer.asShortBuffer().put(array[i]);
                buffer.position(buffer.position() + len);
                // An odd number of shorts ends 2 bytes past a boundary, so unlike the int, long,
                // float and double writers this one pads.
                ByteUtil.align(buffer, (byte)4);
            }
        }

    }

    private static void writeCharArray(ByteBuffer buffer, Object output)
    {
        char array[][] = (char[][])output;
        for(int i = 0; i < array.length; i++)
        {
            if(array[i] == null)
                buffer.putInt(0);
            else
            {
                int len = array[i].length << 1;
                buffer.putInt(len);
                buffer.asCharBuffer().put(array[i]);
                buffer.position(buffer.position() + len);
                // Char data can end 2 bytes past a boundary, so it is padded.
                ByteUtil.align(buffer, (byte)4);
            }
        }

    }

    static void writeBCDArray(ByteBuffer buffer, Object output)
    {
        BCDType array[][] = (BCDType[][])output;
        for(int i = 0; i < array.length; i++)
        {
            if(LOGGING)
                LOGGER.log(com.bralevo.odbms.common.Level.FINEST, "Writing length [{0}] at [{1}]", new Object[] {
                    new Integer(array[i] != null ? array[i].length * 10 : 0), new Integer(buffer.position())
                });
            if(array[i] == null)
            {
                buffer.putInt(0);
            } else
            {
                int len = array[i].length * 10;
                buffer.putInt(len);
                for(int j = 0; j < array[i].length; j++)
                    buffer.put(array[i][j] == null ? BCDType.ZERO.getBytes() : array[i][j].getBytes());

                ByteUtil.align(buffer, (byte)4);
            }
        }

    }

    /**
     * Expects the encoded byte arrays prepared by the Object[] constructor or toBytes, where null
     * strings were already replaced with DynamicType.EMPTY_BYTE_ARRAY; each entry is written as
     * its length plus one, its bytes, a zero terminator and padding.
     */
    static void writeStringArray(ByteBuffer buffer, Object output)
    {
        byte array[][] = (byte[][])output;
        for(int i = 0; i < array.length; i++)
        {
            if(LOGGING)
                LOGGER.log(com.bralevo.odbms.common.Level.FINEST, "Writing length [{0}] at [{1}]", new Object[] {
                    new Integer(array[i].length + 1), new Integer(buffer.position())
                });
            if(array[i] != null)
            {
                // The declared length includes the terminator: a string encoded as 2 bytes is
                // written as length 3, then those 2 bytes and a 0.
                buffer.putInt(array[i].length + 1);
                buffer.put(array[i]);
                buffer.put((byte)0);
            } else
            {
                buffer.putInt(0);
            }
            ByteUtil.align(buffer, (byte)4);
        }

    }

}
