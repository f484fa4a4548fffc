package com.bralevo.jpa.core;

/**
 * Sink of field values addressed by field number; the mirror of DataProvider.
 */
public interface DataCollector {

    /**
     * unwraps anything from internal types to well known wrappers, object,
     * etc.:
     * <li>InternalString -> String, byte[] -> Byte[]...
     * <li>enum types -> Wrapped int/short/byte
     * <li>object relations to Persistable or DatabaseObject
     */
    public void setObject(int fieldNo, Object value);

    public void setString(int fieldNo, String value);

    public void setByte(int fieldNo, byte value);

    public void setShort(int fieldNo, short value);

    public void setInt(int fieldNo, int value);

    public void setLong(int fieldNo, long value);

    public void setFloat(int fieldNo, float value);

    public void setDouble(int fieldNo, double value);

    public void setChar(int fieldNo, char value);

    public void setBoolean(int fieldNo, boolean value);
}
