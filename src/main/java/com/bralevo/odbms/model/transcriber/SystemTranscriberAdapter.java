/*
 * Declares one factory method that builds a Transcriber from a datastore schema class, an integer
 * type code and three flags.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreSchemaClass;

public interface SystemTranscriberAdapter {

    Transcriber newTranscriber(DatastoreSchemaClass dsc, int typeCode, boolean isCollection, boolean isTypeMap, boolean useDefaultAsNull);

}
