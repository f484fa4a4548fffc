// Stand-in for the database server: in-memory, for tests and local runs only.
// Framing helpers, written from what com.bralevo.odbms.net.RPC sends and parses.
package stubs.dbserver;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/** Reads request frames and builds reply frames. Big-endian, as the client uses. */
final class Wire {

    /** Frame size on the service port. */
    static final int SERVICE_FRAME = 2048;
    /** Frame size on a database session. */
    static final int SESSION_FRAME = 256;

    private Wire() {
    }

    /** Reads exactly {@code n} bytes. */
    static byte[] read(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) {
                throw new EOFException();
            }
            off += r;
        }
        return b;
    }

    /** A parsed request frame of type 1 or 2 (24-byte header, ints, shorts, variable bytes). */
    static final class Frame {
        final ByteBuffer buf;
        final int type;
        final boolean streaming;
        final int function;
        final int n4;
        final int n2;
        final int numV;
        final long loid;
        final int[] ints;
        final short[] shorts;
        /** Offset of the variable bytes inside the frame. */
        final int varOffset;

        Frame(byte[] bytes) {
            buf = ByteBuffer.wrap(bytes);
            int t = buf.getShort(0) & 0xFFFF;
            streaming = (t & 0x1000) != 0;
            type = t & 0x0FFF;
            function = buf.getShort(2);
            if (type == 4) {
                n4 = 0;
                n2 = 0;
                numV = 0;
                loid = 0;
                ints = new int[] {buf.getInt(8)};
                shorts = new short[0];
                varOffset = 12;
                return;
            }
            n4 = buf.getShort(8);
            n2 = buf.getShort(10);
            numV = buf.getInt(12);
            loid = buf.getLong(16);
            buf.position(24);
            ints = new int[Math.max(n4, 0)];
            for (int i = 0; i < ints.length; i++) {
                ints[i] = buf.getInt();
            }
            shorts = new short[Math.max(n2, 0)];
            for (int i = 0; i < shorts.length; i++) {
                shorts[i] = buf.getShort();
            }
            if (shorts.length % 2 != 0) {
                buf.getShort();
            }
            varOffset = buf.position();
        }

        int intAt(int i) {
            return i < ints.length ? ints[i] : 0;
        }

        short shortAt(int i) {
            return i < shorts.length ? shorts[i] : 0;
        }

        /** The variable bytes that are inside the frame, at most numV of them. */
        byte[] inlineVar() {
            int n = Math.min(Math.max(numV, 0), buf.capacity() - varOffset);
            byte[] v = new byte[n];
            System.arraycopy(buf.array(), varOffset, v, 0, n);
            return v;
        }

        /** A buffer positioned at the variable bytes. */
        ByteBuffer var() {
            ByteBuffer b = ByteBuffer.wrap(buf.array());
            b.position(varOffset);
            return b;
        }
    }

    /** Reads a NUL-terminated string in the platform charset. */
    static String string(ByteBuffer b) {
        int start = b.position();
        int end = start;
        while (end < b.limit() && b.get(end) != 0) {
            end++;
        }
        String s = new String(b.array(), start, end - start);
        b.position(Math.min(end + 1, b.limit()));
        return s;
    }

    /** Skips to the next multiple of {@code n}, relative to {@code base}. */
    static void align(ByteBuffer b, int base, int n) {
        int rel = b.position() - base;
        int pad = (n - rel % n) % n;
        b.position(b.position() + pad);
    }

    /** Builds a reply frame of type 1 or 2, padded up to {@code minSize}. */
    static byte[] reply(int minSize, int type, int function, int error, int[] ints, short[] shorts,
                        long loid, byte[] var, int numV) {
        int n4 = ints == null ? 0 : ints.length;
        int n2 = shorts == null ? 0 : shorts.length;
        int body = 24 + n4 * 4 + n2 * 2 + (n2 % 2 != 0 ? 2 : 0) + (var == null ? 0 : var.length);
        ByteBuffer b = ByteBuffer.allocate(Math.max(minSize, body));
        b.putShort((short) type);
        b.putShort((short) function);
        b.putInt(error);
        b.putShort((short) n4);
        b.putShort((short) n2);
        b.putInt(numV);
        b.putLong(loid);
        for (int i = 0; i < n4; i++) {
            b.putInt(ints[i]);
        }
        for (int i = 0; i < n2; i++) {
            b.putShort(shorts[i]);
        }
        if (n2 % 2 != 0) {
            b.putShort((short) 0);
        }
        if (var != null) {
            b.put(var);
        }
        return b.array();
    }

    /** A session reply of exactly one 256-byte frame (or longer when var does not fit). */
    static byte[] reply(int function, int error, int[] ints, short[] shorts, long loid, byte[] var) {
        return reply(SESSION_FRAME, 1, function, error, ints, shorts, loid, var, var == null ? 0 : var.length);
    }

    /** A 12-byte-header type 4 reply, followed by body bytes, padded to one frame. */
    static byte[] type4(int function, int error, boolean streaming, int num, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(Math.max(SESSION_FRAME, 12 + (body == null ? 0 : body.length)));
        b.putShort((short) (streaming ? 0x1004 : 4));
        b.putShort((short) function);
        b.putInt(error);
        b.putInt(num);
        if (body != null) {
            b.put(body);
        }
        return b.array();
    }

    /**
     * The error stack the client reads after a frame that carries an error: a 4-byte length, then
     * records {@code code\tX\tfile\tY\tline[\tparam\tvalue]\n}.
     */
    static byte[] errorStack(int code, String detail) {
        StringBuilder s = new StringBuilder();
        s.append(code).append("\tX\tstubs.dbserver\tY\t1");
        if (detail != null && detail.length() > 0) {
            s.append("\tinfo\t").append(detail.replace('\t', ' ').replace('\n', ' '));
        }
        s.append('\n');
        byte[] text = s.toString().getBytes();
        ByteBuffer b = ByteBuffer.allocate(4 + text.length);
        b.putInt(text.length);
        b.put(text);
        return b.array();
    }

    static void write(OutputStream out, byte[]... parts) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                all.write(parts[i]);
            }
        }
        out.write(all.toByteArray());
        out.flush();
    }

    /** Writes a fixed-width string field, NUL-padded, cut to width - 1 characters. */
    static void fixed(ByteBuffer b, String s, int width) {
        byte[] v = s == null ? new byte[0] : s.getBytes();
        int n = Math.min(v.length, width - 1);
        b.put(v, 0, n);
        for (int i = n; i < width; i++) {
            b.put((byte) 0);
        }
    }
}
