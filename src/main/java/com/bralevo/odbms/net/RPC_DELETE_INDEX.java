/*
 * Requests deletion of an index by sending its serialized description in a generic utility request
 * with sub-code 24. initialize() rejects descriptions that cannot identify one index,
 * writeDataToBuffer() serializes the accepted description, and the reply body is ignored.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.util.HexDump;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class RPC_DELETE_INDEX extends UtGenericRPC {
  public static final int TYPE = 0x14;
  public static final int UT_GENERIC_DELETE_INDEX = 24;
  public static final int RPC_MANAGE_INDEX_DELETE_VERSION = 1;

  private IndexDescriptionImpl indexInfo = new IndexDescriptionImpl();

  public RPC_DELETE_INDEX(SocketChannel sc) {
    super(sc);
  }

  public void initialize(IndexDescription index, NetStatistics statistics) {
    this.indexInfo = (IndexDescriptionImpl) index;
    // An unnamed index with two fields is rejected before any request is started; an unnamed index
    // with exactly one field, or any named index, is accepted.
    if (this.indexInfo.getIndexName() == null && this.indexInfo.getFieldDescriptions().length != 1) {
      throw new DatastoreException("Compound indexes can be removed only by index name!");
    }
    else {
      this.initializeRpc(UT_GENERIC_DELETE_INDEX, statistics);
    }
  }

  /**
   * Left empty, so no data is read from the reply.
   */
  public void readDataFromBuffer() {
  }

  public void writeDataToBuffer() {
    this.writebuffer = this.indexInfo.serializeTo();
    this.writeBufferSize = this.writebuffer.capacity();
    if (LOGGING) {
      byte[] buffer = new byte[this.writebuffer.limit()];
      ByteBuffer logBuffer = this.writebuffer.duplicate();
      logBuffer.rewind();
      logBuffer.get(buffer);
      LOGGER.log(Level.INFO, "[{0}] \nsending buffer...: \n{1}", new Object[]{
          this.getClass(), HexDump.toHex(buffer)});
    }

  }
}
