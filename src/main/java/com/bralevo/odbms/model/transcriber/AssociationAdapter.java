package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreSchemaClass;

/**
 * A stateless singleton, so every field shares one adapter.
 */
public final class AssociationAdapter implements SystemTranscriberAdapter {
    private static AssociationAdapter _singleton;

    private AssociationAdapter() {
    }

    public static SystemTranscriberAdapter getAdapter() {
        // Initialization is not synchronized, so concurrent first calls may create more than one
        // instance. That does no harm because the class has no state.
        if (_singleton == null) {
            _singleton = new AssociationAdapter();
        }

        return _singleton;
    }// getAdapter

    /**
     * Creates the appropriate datastore-side association transcriber for the
     * specified field definition.
     *
     * @param domain                        the domain
     * @param cardinality                   an indication of whether this is an array or not
     * @param hasNullSyntheticField         flagging indication of a null synthetic field
     * @param hasNullElementsSyntheticField flagging indication for a null elements synthetic field
     * @param useDefaultValueAsNull         flag indicating if the default value should be used as NUL
     * @return the Transcriber interface
     */
    public final Transcriber newTranscriber(final DatastoreSchemaClass domain,
                                            final int cardinality,
                                            boolean hasNullSyntheticField,
                                            boolean hasNullElementsSyntheticField,
                                            boolean useDefaultValueAsNull) {
        // Only the array transcriber takes the null synthetic flag; single associations never
        // check for a null field.
        switch (cardinality) {
            case -1:
                return new AssociationArrayTranscriber(hasNullSyntheticField);
            case 1:
                return new AssociationTranscriber();
        }

        return new UnsupportedTypeTranscriber();
    }// newTranscriber
}
