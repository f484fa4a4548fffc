/*
 * Registers java.sql.Time and Time[] under the O_TIMESTAMP primitive schema class and acts as a
 * small factory. Its two overrides return SqlTimeTranscriber for single values and
 * SqlTimeObjectArrayTranscriber for arrays, passing the null-handling flags through unchanged.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;

import java.sql.Time;

final class SqlTimeAdapter extends AbstractDateTimeTranscriberAdapter {

    SqlTimeAdapter() {
        // Time and Timestamp both map to O_TIMESTAMP, and both store a long nanosecond count.
        super(new Class[] {
                Time.class,
                Time[].class},
                PrimitiveSchemaClass.O_TIMESTAMP);
    }

    @Override
    final Transcriber newObjectTranscriber(boolean hasNullSyntheticField,
                                           boolean useDefaultAsNull) {
        return new SqlTimeTranscriber(hasNullSyntheticField, useDefaultAsNull);
    }

    @Override
    final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        return new SqlTimeObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
    }
}
