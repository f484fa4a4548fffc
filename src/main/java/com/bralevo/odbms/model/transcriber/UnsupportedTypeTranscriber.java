package com.bralevo.odbms.model.transcriber;

public final class UnsupportedTypeTranscriber extends AbstractTranscriber {

    public UnsupportedTypeTranscriber() {
        // Flags all false and size -1.
        super(false, false, false, -1); 
    }

}
