/*
 * Registers BigDecimal and BigDecimal[] as the handled types and returns BigDecimalTranscriber for
 * single values and BigDecimalObjectArrayTranscriber for arrays, passing the null flags through
 * unchanged.
 */
package com.bralevo.odbms.model.transcriber;

import java.math.BigDecimal;

/**
 * Adapter for <code>BigDecimal</code> and <code>BigDecimal</code>
 * arrays.
 *
 */
final class BigIntegerAdapter extends AbstractStringTranscriberAdapter {

    BigIntegerAdapter() {
        super(new Class[] {
                BigDecimal.class,
                BigDecimal[].class,
        });
    }

    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        return new BigDecimalTranscriber(hasNullSyntheticField, useDefaultAsNull);
    }

    @Override
    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        // Only the array transcriber receives the per-element null flag.
        return new BigDecimalObjectArrayTranscriber(hasNullSyntheticField,
                hasNullElementsSyntheticField, useDefaultAsNull);
    }
}
