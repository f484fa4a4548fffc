/*
 * Registers short, Short and their array types against the given schema domain and hands out the
 * matching short transcriber for a scalar, a primitive short[] or a boxed Short[] field, passing
 * the null-marker flags through.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

final class ShortAdapter extends AbstractTranscriberAdapter {

    /**
     * Shared DynamicType with no data, built with the same (byte) 4 code that
     * ShortObjectArrayTranscriber passes as its element type code.
     */
    static final DynamicType NULL;

    static {
        NULL = new DynamicType(null, (byte) 4);
    }

    ShortAdapter(PrimitiveSchemaClass domain) {
        super(new Class[] { short.class, Short.class, short[].class,
            Short[].class }, domain);
    }

    @Override
    public final Transcriber newObjectTranscriber(
            boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        return new ShortTranscriber(hasNullSyntheticField, useDefaultAsNull);
    }

    @Override
    public final Transcriber newPrimitiveArrayTranscriber(
            boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        return new ShortPrimitiveArrayTranscriber(hasNullSyntheticField, useDefaultAsNull);
    }

    @Override
    public final Transcriber newObjectArrayTranscriber(
            boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        return new ShortObjectArrayTranscriber(hasNullSyntheticField,
                hasNullElementsSyntheticField, useDefaultAsNull);
    }
}
