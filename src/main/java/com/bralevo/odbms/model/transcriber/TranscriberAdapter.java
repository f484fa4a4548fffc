/*
 * Declares factory methods that build a Transcriber for a Java class and a UserSchemaField under a
 * parent class, plus an accessor returning an array of classes.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

public interface TranscriberAdapter {

    Transcriber newTranscriber(Class type,
                               final boolean hasNullSyntheticField,
                               final boolean hasNullElementsSyntheticField,
                               final boolean useDefaultAsNull);

    UserSchemaField newField(UserSchemaClass parent,String name,Class type,int cardinality);

    Class[] getSupportedTypes();

}
