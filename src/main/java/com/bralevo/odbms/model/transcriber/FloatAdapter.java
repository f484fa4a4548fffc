/*
 * Links float, Float, float[] and Float[] to the O_FLOAT schema class and supplies one transcriber
 * per shape. Single values get FloatTranscriber, primitive arrays get
 * FloatPrimitiveArrayTranscriber, and object arrays get FloatObjectArrayTranscriber.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

final class FloatAdapter extends AbstractTranscriberAdapter {

    /**
     * An empty dynamic value carrying the same type code that FloatObjectArrayTranscriber passes
     * to its superclass.
     */
    final static DynamicType NULL = new DynamicType(null, (byte) 14);

    FloatAdapter() {
        super(new Class[]{float.class, Float.class, float[].class, Float[].class},
            PrimitiveSchemaClass.O_FLOAT);
    }

    @Override
    public final Transcriber newObjectTranscriber(
        boolean hasNullSyntheticField,
        boolean useDefaultAsNull) {
        return new FloatTranscriber(hasNullSyntheticField, useDefaultAsNull);
    }

    @Override
    public final Transcriber newPrimitiveArrayTranscriber(boolean hasNullSyntheticField,
                                                          boolean useDefaultAsNull) {
        // Takes no null-elements flag, because elements of a float[] cannot be null.
        return new FloatPrimitiveArrayTranscriber(hasNullSyntheticField,
            useDefaultAsNull);
    }

    @Override
    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
                                                       boolean hasNullElementsSyntheticField,
                                                       boolean useDefaultAsNull) {
        return new FloatObjectArrayTranscriber(hasNullSyntheticField,
            hasNullElementsSyntheticField,
            useDefaultAsNull);
    }
}
