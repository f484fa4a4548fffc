/*
 * Transcriber whose behaviour comes wholly from AbstractTranscriber, set up once by its
 * constructor.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.net.Constants;

public final class UnsupportedTypeTranscriber extends AbstractTranscriber {

    public UnsupportedTypeTranscriber() {
        // All three flags are false, with the unsupported query literal type constant.
        super(false, false, false, Constants.QUERY_LITERAL_TYPE_UNSUPPORTED);
    }

}
