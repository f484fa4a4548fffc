package com.bralevo.jpa.util;

/**
 * Base64 encoding of byte arrays, used for metadata and exceptions stored as string constants in
 * enhanced classes.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        // Uses the standard alphabet with padding and no line breaks, which is the same form
        // decode reads.
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /**
     * A malformed string throws IllegalArgumentException.
     */
    public static byte[] decode(String s) {
        return java.util.Base64.getDecoder().decode(s);
    }
}
