/*
 * Request with no channel that does no I/O: send() does nothing, receive() returns 0, and
 * getResultId() returns -1. getResultObjects() throws a DatastoreException with the message
 * FTS_PRIMARY_SERVER_UNAVAILABLE.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreException;

import java.io.IOException;

public class RPC_NOOP extends RPC {
  public RPC_NOOP() {
    super(null, null);
  }

  @Override
  public void send() throws IOException {}

  @Override
  public int receive() throws IOException {
    return 0;
  }

  @Override
  public int getResultId() {
    return -1;
  }

  @Override
  public long[] getResultObjects() {
    // Callers asking for results get this exception rather than an empty array.
    throw new DatastoreException("FTS_PRIMARY_SERVER_UNAVAILABLE");
  }
}
