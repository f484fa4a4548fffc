/*
 * Wraps a real socket channel and forwards almost every operation to it, while single-buffer reads
 * and writes and gathering writes also log each call to a shared file. The static initializer
 * opens that file when the class loads, so a failure there surfaces as a class initialization
 * error and no instance can be made. All instances share one stream and one lazily created
 * PrintWriter, and log locks the stream so entries from different threads do not interleave. The
 * open factories create a platform channel through the default provider and wrap it together with
 * that channel's provider.
 */
package com.bralevo.odbms.net;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Set;

public class BralevoSocketChannelImpl extends SocketChannel {

    /**
     * Target of every forwarded call. The one-argument constructor leaves it null, so it must be
     * set before any forwarding method is used.
     */
    public SocketChannel orig_sc;
    private static final boolean DEBUG_WRITE = false;
    private static PrintWriter pw;
    static private FileOutputStream fos;

    static {
        try {
            fos = new FileOutputStream("c:\\temp\\rpcs.log");
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Each entry holds the thread name, the identity hash of the wrapped channel, the action and
     * the message, then optionally the current stack, then a separator line. Both the writer and
     * the stream are flushed so the entry reaches the file at once. Any failure is printed to
     * standard output and rethrown unchecked, which aborts the read or write being logged.
     */
    private void log(String action, String message, boolean trace) {
        synchronized(fos) {
            try {
                if (pw == null) pw = new PrintWriter(fos);
                pw.println("[" + Thread.currentThread().getName() + " : " + System.identityHashCode(orig_sc) +
                    "] " + action + " " + message);
                if (trace) new Exception().printStackTrace(pw);
                pw.println("--------------------------------------------------------------------------");
                pw.flush();
                fos.flush();
            } catch (Exception exc) {
                exc.printStackTrace(System.out);
                throw new RuntimeException(exc);
            }
        }
    }

    public BralevoSocketChannelImpl(SelectorProvider provider, SocketChannel sc) {
        super(provider);
        orig_sc = sc;
    }

    public BralevoSocketChannelImpl(SelectorProvider provider) {
        super(provider);
    }

    public boolean connect(SocketAddress remote) throws IOException {
        return orig_sc.connect(remote);
    }

    public boolean equals(Object obj) {
        return orig_sc.equals(obj);
    }

    public boolean finishConnect() throws IOException {
        return orig_sc.finishConnect();
    }

    public int hashCode() {
        return orig_sc.hashCode();
    }

    public boolean isConnected() {
        return orig_sc.isConnected();
    }

    public boolean isConnectionPending() {
        return orig_sc.isConnectionPending();
    }

    /**
     * Logs a stack trace before the call and the count after it. For example, reading 100 bytes
     * into a buffer with 256 bytes free logs "read 100bytes, remaining: 156". A -1 from the
     * wrapped read is logged and returned unchanged.
     */
    public int read(ByteBuffer dst) throws IOException {
        int totalBytes = 0;
        log("READ", "about to read", true);
        totalBytes = orig_sc.read(dst);
        log("READ", "read " + totalBytes + "bytes" + (dst.remaining() > 0 ? ", remaining: " + dst.remaining() : ""), false);
        return totalBytes;
    }

    public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
        throw new UnsupportedOperationException("not supported yet");
    }

    public Socket socket() {
        return orig_sc.socket();
    }

    public String toString() {
        return orig_sc.toString();
    }

    /**
     * If the wrapped channel writes only part of src, the leftover count is appended. For example,
     * 40 of 100 bytes gives "written 40bytes , remaining: 60".
     */
    public int write(ByteBuffer src) throws IOException {
        int totalBytes = 0;
        log("WRITE", "about to write", true);
        totalBytes = orig_sc.write(src);
        log("WRITE", "written " + totalBytes + "bytes " + (src.remaining() > 0 ? ", remaining: " + src.remaining() : ""), false);
        return totalBytes;
    }

    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        log("WRITE*", "about to write", true);
        long totalBytes = orig_sc.write(srcs, offset, length);
        log("WRITE*", "written " + totalBytes + "bytes", false);
        return totalBytes;
    }

    /**
     * Returns this wrapper rather than the wrapped channel, so chained calls keep going through
     * the logging layer.
     */
    public SocketChannel bind(SocketAddress local) throws IOException {
        orig_sc.bind(local);
        return this;
    }

    public <T> SocketChannel setOption(SocketOption<T> name, T value) throws IOException {
        orig_sc.setOption(name, value);
        return this;
    }

    public <T> T getOption(SocketOption<T> name) throws IOException {
        return orig_sc.getOption(name);
    }

    public Set<SocketOption<?>> supportedOptions() {
        return orig_sc.supportedOptions();
    }

    public SocketChannel shutdownInput() throws IOException {
        orig_sc.shutdownInput();
        return this;
    }

    public SocketChannel shutdownOutput() throws IOException {
        orig_sc.shutdownOutput();
        return this;
    }

    public SocketAddress getRemoteAddress() throws IOException {
        return orig_sc.getRemoteAddress();
    }

    public SocketAddress getLocalAddress() throws IOException {
        return orig_sc.getLocalAddress();
    }

    /**
     * Runs when close() is called on the wrapper. getDeclaredMethod searches only the wrapped
     * channel's runtime class, so a hook declared in a superclass, like any reflective failure,
     * falls through to its public close().
     */
    protected void implCloseSelectableChannel() throws IOException {
        try {
            // the wrapped channel's close hook is protected, so it is called reflectively
            final Method m = orig_sc.getClass().getDeclaredMethod("implCloseSelectableChannel", new Class[]{});
            m.setAccessible(true);
            m.invoke(orig_sc, new Object[]{});
        } catch (Exception exc) {
            orig_sc.close();
        }
    }

    protected void implConfigureBlocking(boolean block) throws IOException {
        orig_sc.configureBlocking(block);
    }

    private static SocketChannel internalOpen() throws IOException {
        return SelectorProvider.provider().openSocketChannel();
    }

    public static SocketChannel open() throws IOException {
        SocketChannel sc = internalOpen();
        final BralevoSocketChannelImpl vsc = new BralevoSocketChannelImpl(sc.provider(), sc);
        return vsc;
    }

    /**
     * Connects before wrapping, so this connect is not logged. A new channel is blocking, so
     * connect returns only once the connection is made or fails.
     */
    public static SocketChannel open(SocketAddress remote) throws IOException {
        SocketChannel sc = internalOpen();
        sc.connect(remote);
        final BralevoSocketChannelImpl vsc = new BralevoSocketChannelImpl(sc.provider(), sc);
        return vsc;
    }

}
