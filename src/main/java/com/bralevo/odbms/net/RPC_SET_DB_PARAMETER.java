/*
 * Sets a named database parameter through the generic request mechanism of its superclass.
 * initialize stores the name, value and immediacy flag before handing off, and writeDataToBuffer
 * encodes them as length-prefixed byte strings followed by a flag int. The reply carries no data.
 */
package com.bralevo.odbms.net;

import java.nio.channels.SocketChannel;

public final class RPC_SET_DB_PARAMETER extends UtGenericRPC {

    public static final int TYPE = 22;

    public static final int UT_GENERIC_SET_DB_PARAMETER = 22;

    String paramName;

    String paramValue;

    boolean effectiveImmediately;

    public RPC_SET_DB_PARAMETER(SocketChannel sc) {
        super(sc);
    }

    public void initialize(String paramName, String paramValue, boolean effectiveImmediately, NetStatistics statistics) {
        this.paramName = paramName;
        this.paramValue = paramValue;
        this.effectiveImmediately = effectiveImmediately;
        // The fields must be set before this call, because writeDataToBuffer reads them.
        super.initializeRpc(RPC_SET_DB_PARAMETER.UT_GENERIC_SET_DB_PARAMETER, statistics);
    }

    @Override
    public void readDataFromBuffer() {
        /* No result returned. */
        readbuffer = null;
    }

    @Override
    public void writeDataToBuffer() {
        // getBytes uses the platform default charset, so the byte length can differ from the
        // character count.
        byte[] nameBytes = paramName.getBytes();
        byte[] valueBytes = paramValue.getBytes();
        // Two length ints, both byte strings, and the flag int. For example, name "a" and value
        // "bc" give 4+1+4+2+4 = 15 bytes.
        writeBufferSize = 4 + nameBytes.length + 4 + valueBytes.length + 4;
        writebuffer = ByteUtil.allocate(writeBufferSize);
        writebuffer.putInt(nameBytes.length);
        writebuffer.put(nameBytes);
        writebuffer.putInt(valueBytes.length);
        writebuffer.put(valueBytes);
        // The flag is sent as 1 for true and 0 for false.
        writebuffer.putInt(effectiveImmediately ? 1 : 0);
    }
}
