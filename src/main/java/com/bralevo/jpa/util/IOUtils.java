package com.bralevo.jpa.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IOUtils {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Reads the stream to its end; the stream is left open.
     */
    public static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyFully(in, out);
        return out.toByteArray();
    }

    /**
     * Reads the stream to its end and closes it, also on failure.
     */
    public static byte[] readFullyAndClose(InputStream in) throws IOException {
        try {
            return readFully(in);
        } finally {
            // If both the read and close throw, the exception from close replaces the one from the
            // read.
            in.close();
        }
    }

    /**
     * Copies the whole input to the output; neither stream is closed.
     */
    public static void copyFully(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        // read returns -1 only at the end of the stream. Each pass writes just the n bytes that
        // were read.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Writes the bytes and closes the stream, also on failure.
     */
    public static void writeFullyAndClose(OutputStream out, byte[] bytes) throws IOException {
        try {
            out.write(bytes);
            out.flush();
        } finally {
            // Closing happens in finally, so the stream is closed even when write or flush throws.
            out.close();
        }
    }
}
