package com.bralevo.jpa.util;

import com.bralevo.jpa.foundation.ByRef;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/** 
 * Utilities to serialize and deserialize objects.
 */
public class SerializationUtil {

    /**
     * Parses a JVM descriptor such as "Ljava/lang/String;" starting at index 0 and resolves it to
     * a runtime class.
     */
    public static Class<?> getClass(String type) throws ClassNotFoundException {
        return getClass(type.toCharArray(), 0);
    }

    public static Class<?> getClass(char[] type, int offset)
            throws ClassNotFoundException {
        return getTypeMetaData(type, ByRef.newRef(offset), type.length)
                .getRuntimeClass();
    }

    public static GenericTypeMetaData getGenericType(String typeString) {
        final char[] ts = typeString.toCharArray();
        return getTypeMetaData(ts, ByRef.newRef(0), ts.length);
    }

    /**
     * Parses one type descriptor starting at idx.value and leaves idx.value on that type's last
     * character: the same index for a primitive, the ';' for a plain object, the '>' for a generic
     * one. For example, "Ljava/util/List<Ljava/lang/String;>;" yields java.util.List with one
     * argument, java.lang.String. There is no bounds check, so a descriptor with no terminator
     * runs off the end of the array.
     */
    public static GenericTypeMetaData getTypeMetaData(char[] type,
            ByRef<Integer> idx, int end) {
        int i;
        char c;
        switch (type[idx.value]) {
        case 'V':
            return GenericTypeMetaData.VOID;
        case 'I':
            return GenericTypeMetaData.INTEGER;
        case 'J':
            return GenericTypeMetaData.LONG;
        case 'Z':
            return GenericTypeMetaData.BOOLEAN;
        case 'F':
            return GenericTypeMetaData.FLOAT;
        case 'D':
            return GenericTypeMetaData.DOUBLE;
        case 'B':
            return GenericTypeMetaData.BYTE;
        case 'S':
            return GenericTypeMetaData.SHORT;
        case 'C':
            return GenericTypeMetaData.CHARACTER;
        // An array adds one "[" wrapper around the parsed component type. Nested arrays recurse
        // once for each '['.
        case '[':
            idx.value++;
            // The recursion gets the full array length as its end, not the caller's end. So a
            // generic argument inside an array may search for its '>' up to the end of the whole
            // string.
            return new GenericTypeMetaData("[", getTypeMetaData(type, idx,
                    type.length));
        default:
            // OBJECT
            i = ++idx.value;
            while (true) {
                c = type[i];
                if (c == '<' || c == ';') {
                    break;
                }
                i++;
            }
            String className = new String(type, idx.value, i - idx.value)
                    .replace('/', '.');
            GenericTypeMetaData t = new GenericTypeMetaData(className);
            idx.value = i;
            c = type[i];
            if (c == ';') {
                return t;
            }
            // find the '>' that matches this '<'
            int depth = 0;
            for (i = idx.value; i < end; i++) {
                c = type[i];
                if (c == '<') {
                    depth++;
                } else if (c == '>' && --depth == 0) {
                    break;
                }
            }
            if (i >= end) {
                throw new IllegalArgumentException();
            }

            // Steps past '<'. After each argument, the increment moves past that argument's last
            // character (and the ';' after a generic one) onto the next one, or onto the closing '>'.
            idx.value++;
            List<GenericTypeMetaData> genArgs = new ArrayList<GenericTypeMetaData>();
            while (idx.value < i) {
                genArgs.add(getTypeMetaData(type, idx, i));
                if (type[idx.value] == '>') {
                    idx.value++;
                }
                idx.value++;
            }
            t.setGenericArguments(genArgs);
            return t;
        }
    }

    /**
     * Serialize an object in to a string.
     * 
     * @param obj
     *            the object to serialize.
     * @return a Base64 encoded string.
     * @throws IOException
     *             on I/O error.
     */
    public static <T> String serializeToString(T obj) throws IOException {
        return Base64.encodeBytes(SerializationUtil.serialize(obj));
    }

    /**
     * Deserialize an object from a Base64 encoded string.
     * 
     * @param objString
     *            the Base64 encoded string to deserialize.
     * @return the deserialized object.
     * @throws ClassNotFoundException
     *             if the class for the object to deserialize could not be
     *             found.
     * @throws IOException
     *             on I/O error.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserializeFromString(String objString)
            throws IOException, ClassNotFoundException {
        // The unchecked cast does not fail here. A type mismatch surfaces as a ClassCastException
        // at the caller's assignment.
        return (T) SerializationUtil.deserialize(Base64.decode(objString));
    }

    /**
     * Serialize object into byte[].
     * 
     * @param obj
     *            the object to serialize
     * @return the serialized object.
     * @throws IOException
     *             on I/O error.
     */
    public static <T> byte[] serialize(T obj) throws IOException {
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(ba);
        out.writeObject(obj);
        // Flushes the stream's buffered block data into the byte array before it is read. Without
        // this the returned bytes may be incomplete.
        out.flush();
        return ba.toByteArray();
    }

    /**
     * Deserializes an object from a byte array.
     * 
     * @param buffer
     *            the byte array to use for deserialization.
     * @return the deserialized object.
     * @throws ClassNotFoundException
     *             if the class for the object to deserialize could not be
     *             found.
     * @throws IOException
     *             on I/O error.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] buffer) throws IOException,
            ClassNotFoundException {
        ByteArrayInputStream ba = new ByteArrayInputStream(buffer);
        ObjectInputStream in = new ObjectInputStream(ba);
        return (T) in.readObject();
    }
}
