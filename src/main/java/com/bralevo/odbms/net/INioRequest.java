package com.bralevo.odbms.net;

import java.io.IOException;

/**
 * Interface used for the non-blocking network io.
 */
public interface INioRequest {


	/**
	 * Called by the selector loop to learn who issued this request.
	 */
	public IRequestOwner getRequestOwner();

	/**
	 * Tries writing, eventually directly connecting to the server in sloppyMode.
	 *
	 * @return true if entire RPC packet has been written.
	 */
	public boolean write(boolean sloppyMode) throws IOException;

	/**
	 * @return true if entire RPC reply packet (the header) has been read
	 */
	public boolean read(boolean sloppyMode) throws IOException;

	/**
	 * Tells result of rpc. This should be the same as returned by the blocking IRequest.send.
	 */
	public int complete() throws IOException;

	/**
	 * Returns 1 if a serialized second request begins to register, otherwise 0.
	 */
	public int registeredExtraKey();

}
