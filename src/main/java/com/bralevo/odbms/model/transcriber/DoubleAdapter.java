/*
 * Registers double, Double, double[] and Double[] against the O_DOUBLE schema class. It returns
 * the transcriber for a single value, a primitive array or an object array, passing the
 * null-handling flags straight through.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

final class DoubleAdapter extends AbstractTranscriberAdapter {
    /**
     * Empty DynamicType tagged with type code 13, the same element code that
     * DoubleObjectArrayTranscriber gives its superclass.
     */
    static final DynamicType NULL = new DynamicType(null, (byte) 13);

    DoubleAdapter() {
        super(new Class[]{
            double.class,
            Double.class,
            double[].class,
            Double[].class
        }, PrimitiveSchemaClass.O_DOUBLE);
    }

    @Override
    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        return new DoubleTranscriber(hasNullSyntheticField, useDefaultAsNull);
    }

    @Override
    public final Transcriber newPrimitiveArrayTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        return new DoublePrimitiveArrayTranscriber(hasNullSyntheticField, useDefaultAsNull);
    }

    @Override
    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        return new DoubleObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
    }
}
