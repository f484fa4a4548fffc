/*
 * Read-only contract for a schema class: its name, default value bytes, storage and memory
 * lengths, auxiliary data, primitive flag and class indexes.
 */
package com.bralevo.odbms.model;

import java.util.Collection;

public interface SchemaClass {

    public String getName();
    public byte[] getDefaultValue();
    public int getStorageLength();
    public int getMemoryLength();
    public String getAuxiliaryInfo();
    public long getAuxiliaryObject();
    public boolean isPrimitive();
    public Collection getClassIndexes();
}
