/*
 * Binds java.util.Date and Date[] to the O_TIMESTAMP schema class. It creates a DateTranscriber
 * for single values and a DateObjectArrayTranscriber for arrays, passing the null-handling flags
 * through unchanged.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;

import java.util.Date;

class DateAdapter extends AbstractDateTimeTranscriberAdapter {

    DateAdapter() {
        super(new Class[]{
            Date.class,
            Date[].class
        }, PrimitiveSchemaClass.O_TIMESTAMP);
    }

    @Override
    Transcriber newObjectTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        return new DateTranscriber(hasNullSyntheticField, useDefaultAsNull);
    }

    @Override
    Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        return new DateObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
    }
}
