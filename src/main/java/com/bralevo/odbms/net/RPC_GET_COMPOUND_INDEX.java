/*
 * Fetches the index descriptions of a schema class. The request payload is the class loid as one
 * long. The reply holds an int count followed by that many serialized descriptions, which
 * getIndexes() returns.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.util.HexDump;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class RPC_GET_COMPOUND_INDEX extends UtGenericRPC {
  public static final int TYPE = 0x15;
  public static final int UT_GENERIC_GET_COMPOUND_INDEX = 25;
  public static final int RPC_GET_INDEX_INFO_VERSION = 1;

  private IndexDescriptionImpl[] indexInfo = new IndexDescriptionImpl[0];
  private long schemaClassLoid;

  public RPC_GET_COMPOUND_INDEX(SocketChannel sc) {
    super(sc);
  }

  /**
   * The result is reset to an empty array so earlier results are not returned if no reply is read;
   * 25 is the same value as UT_GENERIC_GET_COMPOUND_INDEX.
   */
  public void initialize(long clsLoid, NetStatistics statistics) {
    this.schemaClassLoid = clsLoid;
    this.indexInfo = new IndexDescriptionImpl[0];
    this.initializeRpc(25, statistics);
  }

  public void readDataFromBuffer() {
    int i;
    this.readbuffer.rewind();

    if (LOGGING) {
      byte[] buffer = new byte[this.readbuffer.limit()];
      this.readbuffer.duplicate().get(buffer);
      LOGGER.log(Level.INFO, "[{0}] \nreceived buffer: \n{1}", new Object[]{this.getClass(), HexDump.toHex(buffer)});
    }

    int indexCount = this.readbuffer.getInt();
    // A negative count gives an empty array, and the loop does not run because i < indexCount is
    // false from the start.
    this.indexInfo = new IndexDescriptionImpl[indexCount > 0 ? indexCount : 0];

    for (i = 0; i < indexCount; ++i) {
      this.indexInfo[i] = new IndexDescriptionImpl();
      this.indexInfo[i].serializeFrom(this.readbuffer);
    }
  }

  public void writeDataToBuffer() {
    // Exactly 8 bytes, enough for one long loid.
    this.writeBufferSize = 8;
    this.writebuffer = ByteUtil.allocate(this.writeBufferSize);
    this.writebuffer.putLong(this.schemaClassLoid);
    if (LOGGING) {
      byte[] buffer = new byte[this.writebuffer.limit()];
      ByteBuffer logBuffer = this.writebuffer.duplicate();
      logBuffer.rewind();
      logBuffer.get(buffer);
      LOGGER.log(Level.INFO, "[{0}] \nsending buffer...: \n{1}"
          , new Object[]{this.getClass(), HexDump.toHex(buffer)});
    }

  }

  public IndexDescription[] getIndexes() {
    // The internal array is returned, not a copy.
    return this.indexInfo;
  }
}
