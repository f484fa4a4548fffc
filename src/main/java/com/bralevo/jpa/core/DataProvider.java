package com.bralevo.jpa.core;

/**
 * Source of field values addressed by field number; the mirror of DataCollector.
 */
public interface DataProvider {

    /**
     * wraps all internal types to well known wrappers, object, persistable,
     * etc:
     * <li>InternalString -> String, byte[] -> Byte[]...
     * <li>enum types -> Wrapped int/short/byte
     * <li>object relations to Persistable or DatabaseObject
     */
    public Object getObject(int fieldNo);

    /**
     * to get the persistent state storages String value
     * @return string value to store
     */
    public String getString(int fieldNo);

    public byte getByte(int fieldNo);

    public short getShort(int fieldNo);

    public int getInt(int fieldNo);

    public long getLong(int fieldNo);

    public float getFloat(int fieldNo);

    public double getDouble(int fieldNo);

    public char getChar(int fieldNo);

    public boolean getBoolean(int fieldNo);
}
