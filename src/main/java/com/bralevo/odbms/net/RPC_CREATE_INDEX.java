/*
 * Sends an index description as the payload of a generic utility request with sub-code 23.
 * initialize() stores the description and starts the request; writeDataToBuffer() serializes the
 * description into writebuffer and sets writeBufferSize. readDataFromBuffer() only rewinds and
 * logs the reply, so nothing is taken from it.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.util.HexDump;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class RPC_CREATE_INDEX extends UtGenericRPC {
  public static final int TYPE = 0x13;
  public static final int UT_GENERIC_CREATE_INDEX = 23;
  public static final int RPC_MANAGE_INDEX_CREATE_VERSION = 1;

  private IndexDescriptionImpl indexInfo = new IndexDescriptionImpl();

  public RPC_CREATE_INDEX(SocketChannel sc) {
    super(sc);
  }

  /**
   * The index must be an IndexDescriptionImpl; any other implementation causes a
   * ClassCastException.
   */
  public void initialize(IndexDescription index, NetStatistics statistics) {
    this.indexInfo = (IndexDescriptionImpl) index;
    this.initializeRpc(UT_GENERIC_CREATE_INDEX, statistics);
  }

  public void readDataFromBuffer() {
    this.readbuffer.rewind();
    if (LOGGING) {
      byte[] buffer = new byte[this.readbuffer.limit()];
      this.readbuffer.duplicate().get(buffer);
      LOGGER.log(Level.FINER, "[{0}] \nreceived buffer: \n{1}"
        , new Object[]{this.getClass(), HexDump.toHex(buffer)});
      LOGGER.log(Level.FINER, "BufferSize=[{0}]"
        , new Integer(this.readbuffer.capacity()));
    }

  }

  public void writeDataToBuffer() {
    this.writebuffer = this.indexInfo.serializeTo();
    // The size comes from capacity, so the whole buffer returned by serializeTo() is counted, not
    // just the position or limit.
    this.writeBufferSize = this.writebuffer.capacity();
    if (LOGGING) {
      byte[] buffer = new byte[this.writebuffer.limit()];
      ByteBuffer logBuffer = this.writebuffer.duplicate();
      logBuffer.rewind();
      logBuffer.get(buffer);
      LOGGER.log(Level.FINER, "[{0}] \nsending buffer...: \n{1}"
        , new Object[]{this.getClass(), HexDump.toHex(buffer)});
      LOGGER.log(Level.FINER, "BufferSize=[{0}]"
        , new Integer(this.writeBufferSize));
    }

  }
}
