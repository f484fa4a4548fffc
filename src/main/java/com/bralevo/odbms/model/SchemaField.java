/*
 * Contract for a schema field: its names, cardinality, lengths, initial value bytes, null-value
 * treatment, domain and owning class, auxiliary data, derived synthetic and aggregate fields, and
 * classification flags. The Transcriber is the only mutable part; it is set through setTranscriber
 * and read back through getTranscriber.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.model.transcriber.Transcriber;

public interface SchemaField {

    public String getName();

    public String getQualifiedName();

    public int getCardinality();

    public int getStorageLength();

    public int getMemoryLength();

    public byte[] getInitialValue();

    public int getNullValueTreatment();

    public SchemaClass getDomain();

    public SchemaClass getSchemaClass();

    public String getAuxiliaryInfo();

    public long getAuxiliaryObject();

    public SchemaField getSyntheticField(int type);

    public SchemaField[] getAggregateFields();

    public Transcriber getTranscriber();

    public void setTranscriber(Transcriber transcriber);

    public boolean isAtomic();

    public boolean isAssociation();

    public boolean isInherited();

    public boolean isAggregation();

    public boolean isSyntheticField();

    public boolean isAggregateField();

    public boolean isTimestampField();
}
