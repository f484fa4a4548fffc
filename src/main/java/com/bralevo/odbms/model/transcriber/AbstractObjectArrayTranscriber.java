package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.Types;

import java.nio.ByteBuffer;

/**
 * Abstract Object array transcriber.
 * <p>
 * subclasses must supply: {@link #readObject(com.bralevo.odbms.model.DatastoreObject, com.bralevo.odbms.model.DatastoreSchemaField)}
 * and <code>getDomain/Container</code> in their adapter.<br/>
 */
public abstract class AbstractObjectArrayTranscriber extends AbstractTranscriber {

    /**
     * Shared marker written for a null array, so each null write does not build a new DynamicType.
     */
    final DynamicType NULL;
    final byte _typeCode;

    public AbstractObjectArrayTranscriber(boolean hasNullSyntheticField,
                                          boolean hasNullElementsSyntheticField, boolean useDefaultAsNull,
                                          byte typeCode, int literalTypeCode) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField,
                useDefaultAsNull, literalTypeCode);
        _typeCode = typeCode;
        NULL = new DynamicType(null, _typeCode);
    }

    public AbstractObjectArrayTranscriber(boolean hasNullSyntheticField,
                                          boolean hasNullElementsSyntheticField, boolean useDefaultAsNull,
                                          byte typeCode, int literalTypeCode, int componentTypeCode) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField,
                useDefaultAsNull, literalTypeCode, componentTypeCode);
        _typeCode = typeCode;
        NULL = new DynamicType(null, _typeCode);
    }

    public void writeObject(DatastoreObject obj, DatastoreSchemaField field,
                            Object value) {
        value = writeObject(obj, field, value, Object[].class);
        // The cast is safe here because the four-argument writeObject has already rejected any
        // value that is not an Object[].
        Object[] v = (Object[]) value;
        if (v != null) {
            obj.writeDynamicType(field, new DynamicType(v, _typeCode));
        }
        else {
            obj.writeDynamicType(field, NULL);
        }
        // Writes the per-element null flags only when the schema created that synthetic field.
        if (_hasNullElementsSyntheticField) {
            obj.writeNullElementsField(field, v);
        }
    }

    public final byte[] toBytes(Object value, boolean isUTF8) {
        check(value, Object[].class);
        return value != null ? DynamicType.toBytes((Object[]) value, _typeCode) :
                DynamicType.EMPTY_BYTE_ARRAY;
    }

    /**
     * Get the encoded query literal for the given array value.
     *
     * @param value  the value to convert
     * @param isUTF8 if true then utf8 is used
     * @return an encoding of <code>value</code>
     */
    public byte[] toQueryLiteral(Object value, boolean isUTF8) {
        check(value, Object[].class);
        // The length is read before toBytes is called, so a null value fails here even though
        // toBytes would accept null.
        int size = ((Object[]) value).length;

        // layout: type code of the components, array size, then the element bytes
        byte[] array = toBytes(value, isUTF8);
        // The two ints take four bytes each, so a three-element array encoded in 12 bytes gives a
        // 20-byte literal.
        ByteBuffer buffer = ByteBuffer.allocate(4 + 4 + array.length);
        buffer.position(0);
        buffer.putInt(Types.smTypeCode(_typeCode));
        buffer.putInt(size);
        buffer.put(array);
        return buffer.array();
    }
}
