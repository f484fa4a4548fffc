/*
 * Ties byte, Byte, byte[] and Byte[] to whatever primitive domain the caller supplies and builds
 * the transcriber for each shape: a single value, a byte[] stored as one dynamic type, or a Byte[]
 * with optional per-element nulls.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

/**
 * Adapter for single byte field types.
 *
 */
final class ByteAdapter extends AbstractTranscriberAdapter {

    static final DynamicType NULL = new DynamicType(null, (byte) 2);

    /**
     * Unlike BooleanAdapter, the domain is a constructor argument, so the same class can be built
     * for any single-byte domain.
     */
    ByteAdapter(PrimitiveSchemaClass domain) {
        super(new Class[] {
                byte.class,
                Byte.class,
                byte[].class,
                Byte[].class
        }, domain);
    }

    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        return new ByteTranscriber(hasNullSyntheticField, useDefaultAsNull);
    }

    public final Transcriber newPrimitiveArrayTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        return new BytePrimitiveArrayTranscriber(hasNullSyntheticField, useDefaultAsNull);
    }

    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        return new ByteObjectArrayTranscriber(hasNullSyntheticField,
                hasNullElementsSyntheticField, useDefaultAsNull);
    }

}
