/*
 * Registers BigInteger and BigInteger[] as the handled types and hands out BigIntegerTranscriber
 * for single values and BigIntegerObjectArrayTranscriber for arrays, passing the null-flag
 * arguments through unchanged.
 */
package com.bralevo.odbms.model.transcriber;

import java.math.BigInteger;

/**
 * Adapter for <code>BigInteger</code> and <code>BigInteger</code>
 * arrays.
 *
 */
final class BigDecimalAdapter extends AbstractStringTranscriberAdapter {

    BigDecimalAdapter() {
        super(new Class[] {
                BigInteger.class,
                BigInteger[].class
        });
    }

    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        return new BigIntegerTranscriber(hasNullSyntheticField, useDefaultAsNull);
    }

    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        // Only the array transcriber receives the per-element null flag.
        return new BigIntegerObjectArrayTranscriber(hasNullSyntheticField,
                hasNullElementsSyntheticField, useDefaultAsNull);
    }

}
