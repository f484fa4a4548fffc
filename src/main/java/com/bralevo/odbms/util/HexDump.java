/*
 * Renders bytes as a hex dump. Each row starts with a zero-padded offset and holds up to 16
 * two-digit hex values, with one extra space before the fifth and thirteenth values and two before
 * the ninth, followed by the same bytes shown as characters. Single bytes are turned into hex by
 * taking 4-bit nibbles selected through SHIFTS.
 */
package com.bralevo.odbms.util;

import java.text.DecimalFormat;

public class HexDump {
	
    private static final char[] HEXCODES = {'0','1','2','3','4','5',
        '6','7','8','9','A','B','C','D','E','F'};
    
    /**
     * The right shift for each of the 16 nibbles of a long, from the highest to the lowest; a
     * d-digit conversion uses only the last d entries.
     */
    private static final int[] SHIFTS = { 60, 56, 52, 48, 44,
        40, 36, 32, 28, 24, 20, 16, 12, 8, 4, 0};

    
    private HexDump(){}

    public static String toHex(byte[] value) {
        return toHex(value, 0, value.length);
    }
        
    public static String toHex(byte[] value, int startIndex, int endIndex) {
        // The offset width comes from the digit count of the whole array's length, not the range,
        // so every row's offset has the same width.
        int digits = countDecimalDigits(value.length);
        int x, i = -1;
        StringBuffer dump = new StringBuffer();
        StringBuffer asciiline = new StringBuffer();
        dump.append(formatNumber(startIndex, digits));
        for (x = startIndex; x < endIndex; x++) {
            // i counts the slot within the current row, starting at -1 so that the first byte
            // lands in slot 0.
            if (++i == 4 || i == 12) {
                dump.append(" ");
            }
            if (i == 8) {
                dump.append("  ");
            }
            // The seventeenth byte closes the row: the ASCII column is flushed, a new line starts
            // with the offset of x, and the slot is reset so this byte becomes slot 0.
            if (i == 16) {
                dump.append(" ");
                dump.append(asciiline);
                asciiline = new StringBuffer();
                dump.append('\n');
                dump.append(formatNumber(x, digits));
                i = 0;
            }
            dump.append(toHex(value[x]));
            dump.append(" ");
            // CR, TAB, LF and NUL are shown as '.', so the ASCII column never breaks the line
            // layout; every other byte is cast straight to a char.
            if ((char) value[x] == 0x0d || (char) value[x] == 0x09
                    || (char) value[x] == 0x0a || (char) value[x] == 0x00) {
                asciiline.append('.');
            } else {
                asciiline.append((char) value[x]);
            }
            // On the last byte, the unused slots are padded with three spaces each, plus the same
            // group gaps, so a short final row's ASCII column lines up with the full rows above
            // it.
            if (x == endIndex - 1) {
                dump.append(" ");
                while (i++ < 15) {
                    if (i == 4 || i == 12) {
                        dump.append(' ');
                    }
                    if (i == 8) {
                        dump.append("  ");
                    }
                    dump.append("   ");
                }
                dump.append(asciiline);
            }
        }
        return dump.toString();
    }
      
    public static String toHex(byte value) {
        return toHex(value, 2);
    }
    
    /**
     * For each of the last 'digits' shifts, it takes the nibble at that position; for the byte
     * 0xAB with 2 digits, the shifts 4 and 0 give A and B, and the mask ignores the sign
     * extension.
     */
    private static String toHex(long value, int digits) {
        StringBuffer result = new StringBuffer(digits);
        for (int j = 0; j < digits; j++) {
            result.append(HEXCODES[(int) (value >> SHIFTS[j + (16 - digits)] & 0xFL)]);
        }
        return result.toString();
    }

    /**
     * Returns 0 for 0 or for negative input; 1234 gives 4.
     */
    private static int countDecimalDigits(int number) {
        int count = 0;
        while (number > 0) {
            number = number / 10;
            count++;
        }
        return count;
    }

    /**
     * Builds a pattern of 'digits' zeros followed by ": ", so 17 with 3 digits becomes "017: ".
     */
    private static String formatNumber(int number, int digits) {
        StringBuffer formatString = new StringBuffer();
        for (int i = 0; i < digits; i++) {
            formatString.append('0');
        }
        formatString.append(": ");
        DecimalFormat format = new DecimalFormat(formatString.toString());
        String numberString = format.format(number);
        return numberString;
    }	
}
