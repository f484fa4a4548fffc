/*
 * Adapter that gives back an UnsupportedTypeTranscriber whatever schema class, cardinality or
 * null-handling flags it is given.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreSchemaClass;

final class UnsupportedTypeAdapter implements SystemTranscriberAdapter {

    /**
     * All arguments are ignored, and each call builds a new transcriber rather than sharing one.
     */
    public final Transcriber newTranscriber(final DatastoreSchemaClass domain, final int cardinality, final boolean hasNullSyntheticField, final boolean hasNullElementsField, final boolean useDefaultAsNull) {
        return new UnsupportedTypeTranscriber();
    }

}
