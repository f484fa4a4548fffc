/*
 * Holds a decimal number as a fixed ten-byte array: byte 0 packs a sign bit and a 7-bit
 * two's-complement exponent, and bytes 1 to 9 hold eighteen four-bit digits. It converts between
 * this layout and a text form like "-123E-2". Equality and hashing compare the array contents.
 */
package com.bralevo.odbms.net;

import java.util.Arrays;

/**
 * class to hold Binary-Coded Decimal values and is
 * compatible with database versions of BCD.
 */
public final class BCDType {
    /**
     * Ten zero bytes, which toString renders as "+000000000000000000E0".
     */
    public static final BCDType ZERO= new BCDType();

    /**
     * Always ten bytes; the array is held as given and returned directly, so changing it changes
     * this value and its hash.
     */
    private byte[] _bytes;

    /**
     * create default BCDType.
     */
    public BCDType() {
        _bytes= new byte[10];
    }

    /**
     * create BCDType from String.
     * @param val String represetantion of BCD
     */
    public BCDType(String val) {
        if (val == null || val.length() == 0)
            throw new NumberFormatException(val);
        _bytes= toBytes(val);
    }

    /**
     * create BCDType from an array of bytes.
     */
    public BCDType(byte[] bcd) {
        if (bcd == null || bcd.length != 10)
            throw new IllegalArgumentException();
        _bytes= bcd;
    }

    /**
     * accessor for held bytes.
     */
    public byte[] getBytes() {
        return _bytes;
    }

    /**
     * String represetation of the BCD.
     */
    public String toString() {
        return toString(_bytes);
    }

    public boolean equals(Object that) {
        if (this == that)
            return true;
        if (that instanceof BCDType) {
            return Arrays.equals(_bytes, ((BCDType) that)._bytes);
        }
        return false;
    }

    public int hashCode() {
        return Arrays.hashCode(_bytes);
    }

    // convenience fields & methods for 8-bit twos-complement math
    private static int X80= 0x80;
    private static int X7F= 0x7F;

    private static String toString(byte[] bcd) {
        // Bit 0x40 is the exponent's sign, so it is extended into bit 0x80; for bcd[0]=0xFD the
        // low seven bits are 0x7D, bit 0x40 is set, and exp becomes -3.
        byte exp= (byte) (X7F & bcd[0]);
        if ((bcd[0] & (X80 >> 1)) != 0) exp |= X80;

        StringBuffer buffer= new StringBuffer();
        buffer.append((bcd[0] & X80) == 0 ? '+' : '-');

        for (int i= 1; i < bcd.length; i++) {
            // Shift binds tighter than &, so the high nibble is shifted down and masked, which
            // drops the sign extension of a negative byte.
            buffer.append(0xF & bcd[i] >> 4);
            buffer.append(0xF & bcd[i]);
        }

        buffer.append('E');
        // Only positive exponents get an explicit plus; a negative one already prints its minus,
        // and zero prints as "E0".
        if (exp > 0) buffer.append('+');
        buffer.append(exp);

        return buffer.toString();
    }

    private static byte[] toBytes(String val) {
        byte[] bytes= new byte[10];

        // Only a leading '-' sets the sign bit; '+' or no sign leaves it clear.
        bytes[0]= (byte) (val.charAt(0) == '-' ? X80 : 0);

        int skip= (val.charAt(0) == '-' || val.charAt(0) == '+') ? 1 : 0;
        if (!Character.isDigit(val.charAt(skip)))
            throw new NumberFormatException(val);

        int len= 0;
        int expIndex= val.indexOf('E');
        if (expIndex == -1) {
            len= val.length() - skip;
        } else {
            len= expIndex - skip;
            if (val.charAt(expIndex + 1) == '+') {
                // The exponent is masked to seven bits and OR-ed under the sign bit; "-12E-3"
                // gives 0x80 | 0x7D = 0xFD.
                bytes[0] |= (byte) (X7F & Integer.parseInt(val.substring(expIndex + 2)));
            } else {
                bytes[0] |= (byte) (X7F & Integer.parseInt(val.substring(expIndex + 1)));
            }
        }

        int copyIndex= 1;
        // At most 18 digits fit in the nine digit bytes.
        if (len > (bytes.length - 1) * 2) {
            throw new NumberFormatException(val);
        } else {
            for (int i= 0; i < len; i++) {
                if (!Character.isDigit(val.charAt(i + skip)))
                    throw new NumberFormatException(val);
                int chr= Character.getNumericValue(val.charAt(i + skip));
                // With an odd digit count the first digit goes in the low nibble of byte 1. For
                // "123", byte 1 becomes 0x01 and byte 2 becomes 0x23, so toString returns
                // "+012300000000000000E0".
                boolean shift= (len + i) % 2 == 0;
                bytes[copyIndex] |= (byte) (shift ? chr << 4 : chr);
                if (!shift) copyIndex++;
            }
        }

        return bytes;
    }

}
