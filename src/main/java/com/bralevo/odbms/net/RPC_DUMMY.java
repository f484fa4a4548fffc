/*
 * Shared singleton StreamedRPC with no channel; its complete() returns 0 without any I/O.
 */
package com.bralevo.odbms.net;

import java.io.IOException;

public final class RPC_DUMMY extends StreamedRPC {

    public static final RPC_DUMMY instance = new RPC_DUMMY();

    private RPC_DUMMY() {
        super(null);
    }

    @Override
    public int complete() throws IOException {
        return 0;
    }
}
