/*
 * Supplies transcribers for String and String[] fields, choosing one from the requested
 * cardinality. newTranscriber dispatches -1 to the single-value factory, -2 to the array factory,
 * and cardinalities that match no case to UnsupportedTypeTranscriber. The two factory methods
 * build StringTranscriber or StringObjectArrayTranscriber from the null-handling flags.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreSchemaClass;

final class StringAdapter extends AbstractStringTranscriberAdapter
        implements SystemTranscriberAdapter {

        StringAdapter() {
                super(new Class[] {
                        String.class,
                        String[].class});
        }

        /**
         * Cardinality selects the transcriber; hasNullElementsSyntheticField reaches only the
         * array transcriber built for -2.
         */
        public final Transcriber newTranscriber(DatastoreSchemaClass domain,
                                          int cardinality,
                                          boolean hasNullSyntheticField,
                                          boolean hasNullElementsSyntheticField,
                                          boolean useDefaultAsNull) {
                switch (cardinality) {
                        case -1:
                                return newObjectTranscriber(hasNullSyntheticField, useDefaultAsNull);
                        case 1:
                                return new ByteTranscriber(hasNullSyntheticField, useDefaultAsNull);
                        case -2:
                                return newObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
                        // Any cardinality not listed, such as 0 or 2, gets a transcriber for
                        // unsupported types, which takes none of the flags.
                        default:
                                // fallback to UnsupportedTypeTranscriber
                                return new UnsupportedTypeTranscriber();
                }
        }

        @Override
        public final Transcriber newObjectTranscriber(boolean hasNullSyntheticField,
                                                      boolean useDefaultAsNull) {
                return new StringTranscriber(hasNullSyntheticField, useDefaultAsNull);
        }

        @Override
        public final Transcriber newObjectArrayTranscriber(boolean hasNullSyntheticField,
                                                           boolean hasNullElementsSyntheticField,
                                                           boolean useDefaultAsNull) {
                return new StringObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
        }

}
