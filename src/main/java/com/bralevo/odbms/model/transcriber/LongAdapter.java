/*
 * Registers long, Long and their array types against the given schema domain and hands out the
 * matching long transcriber for a scalar, a primitive long[] or a boxed Long[] field, passing the
 * null-marker flags through.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

final class LongAdapter extends AbstractTranscriberAdapter {

    /**
     * Shared DynamicType with no data, built with the same (byte) 8 code that
     * LongObjectArrayTranscriber passes as its element type code.
     */
    static final DynamicType NULL;

    static {
        NULL = new DynamicType(null, (byte) 8);
    }

    LongAdapter(PrimitiveSchemaClass domain) {
        super(new Class[] { long.class, Long.class, long[].class,
            Long[].class}, domain);
    }

    @Override
    public final Transcriber newObjectTranscriber(
            boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        return new LongTranscriber(hasNullSyntheticField, useDefaultAsNull);
    }

    @Override
    public final Transcriber newPrimitiveArrayTranscriber(
            boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        return new LongPrimitiveArrayTranscriber(hasNullSyntheticField, useDefaultAsNull);
    }

    @Override
    public final Transcriber newObjectArrayTranscriber(
            boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        return new LongObjectArrayTranscriber(hasNullSyntheticField,
                hasNullElementsSyntheticField, useDefaultAsNull);
    }
}
