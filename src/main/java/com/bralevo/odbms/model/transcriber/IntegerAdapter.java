/*
 * Links int, Integer, int[] and Integer[] to the schema class the caller passes as domain. Unlike
 * FloatAdapter, the storage class is not fixed here. It hands out IntegerTranscriber for single
 * values, IntegerPrimitiveArrayTranscriber for int[] and IntegerObjectArrayTranscriber for
 * Integer[].
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

final class IntegerAdapter extends AbstractTranscriberAdapter {

    /**
     * An empty dynamic value carrying the same type code that IntegerObjectArrayTranscriber passes
     * to its superclass.
     */
    final static DynamicType NULL = new DynamicType(null, (byte) 6);

    IntegerAdapter(PrimitiveSchemaClass domain) {
        super(new Class[]{int.class, Integer.class, int[].class, Integer[].class},
            domain);
    }

    @Override
    public final Transcriber newObjectTranscriber(
        boolean hasNullSyntheticField,
        boolean useDefaultAsNull) {
        return new IntegerTranscriber(hasNullSyntheticField, useDefaultAsNull);
    }

    @Override
    public final Transcriber newPrimitiveArrayTranscriber(boolean hasNullSyntheticField,
                                                          boolean useDefaultAsNull) {
        // Takes no null-elements flag, because elements of an int[] cannot be null.
        return new IntegerPrimitiveArrayTranscriber(hasNullSyntheticField,
            useDefaultAsNull);
    }

    @Override
    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
                                                       boolean hasNullElementsSyntheticField,
                                                       boolean useDefaultAsNull) {
        return new IntegerObjectArrayTranscriber(hasNullSyntheticField,
            hasNullElementsSyntheticField,
            useDefaultAsNull);
    }
}
