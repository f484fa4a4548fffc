/*
 * Registers java.sql.Date and Date[] under the timestamp schema domain. It supplies
 * SqlDateTranscriber for single values and SqlDateObjectArrayTranscriber for arrays, both of which
 * store each date as a nanosecond count from DateConverter.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;

import java.sql.Date;

/**
 * A transcriber adapter for <code>java.sql.Date</code>.
 */
final class SqlDateAdapter extends AbstractDateTimeTranscriberAdapter {

    /**
     * Creates a new <code>SqlDateAdapter</code> instance.
     */
    SqlDateAdapter() {
        super(new Class[] { Date.class, Date[].class }, 
                PrimitiveSchemaClass.O_TIMESTAMP);
    }

    @Override
    final Transcriber newObjectTranscriber(boolean hasNullSyntheticField,
                                           boolean useDefaultAsNull) {
        return new SqlDateTranscriber(hasNullSyntheticField,
                useDefaultAsNull);
    }

    @Override
    final Transcriber newObjectArrayTranscriber(
            boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField,
            boolean useDefaultAsNull) {
        return new SqlDateObjectArrayTranscriber(
                hasNullSyntheticField, hasNullElementsSyntheticField,
                useDefaultAsNull);
    }
}
