/*
 * Registers java.sql.Timestamp and Timestamp[] under the O_TIMESTAMP primitive schema class. The
 * two factory overrides return SqlTimestampTranscriber for a single value and
 * SqlTimestampObjectArrayTranscriber for an array, forwarding every null-handling flag exactly as
 * received.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;

import java.sql.Timestamp;

final class SqlTimestampAdapter extends AbstractDateTimeTranscriberAdapter {

    SqlTimestampAdapter() {
        // Shares O_TIMESTAMP with the Time adapter, so both are persisted as long nanosecond
        // counts.
        super(new Class[] {
                Timestamp.class,
                Timestamp[].class},
                PrimitiveSchemaClass.O_TIMESTAMP);
    }

    @Override
    final Transcriber newObjectTranscriber(boolean hasNullSyntheticField,
                                           boolean useDefaultAsNull) {
        return new SqlTimestampTranscriber(hasNullSyntheticField, useDefaultAsNull);
    }

    @Override
    final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        return new SqlTimestampObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
    }
}
