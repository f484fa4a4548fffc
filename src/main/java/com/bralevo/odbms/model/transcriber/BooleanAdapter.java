/*
 * Ties boolean, Boolean and their array forms to the O_BOOL primitive domain and builds the
 * matching transcriber for each shape: a single value, a boolean[] stored as one dynamic type, or
 * a Boolean[] that may carry per-element nulls. The flags given to each factory pass straight to
 * the transcriber's constructor.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.net.DynamicType;

/**
 * Adapter for boolean field types.
 *
 */
final class BooleanAdapter extends AbstractTranscriberAdapter {

    /**
     * A DynamicType with no content and type code 11, the same code the boolean array transcribers
     * use.
     */
    static final DynamicType NULL = new DynamicType(null, (byte) 11);

    BooleanAdapter() {
        super(new Class[] {
                boolean.class,
                Boolean.class,
                boolean[].class,
                Boolean[].class
        }, PrimitiveSchemaClass.O_BOOL);
    }

    public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        return new BooleanTranscriber(hasNullSyntheticField, useDefaultAsNull);
    }

    public final Transcriber newPrimitiveArrayTranscriber(boolean hasNullSyntheticField,
            boolean useDefaultAsNull) {
        return new BooleanPrimitiveArrayTranscriber(hasNullSyntheticField, useDefaultAsNull);
    }

    public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        return new BooleanObjectArrayTranscriber(hasNullSyntheticField,
                hasNullElementsSyntheticField, useDefaultAsNull);
    }

}
