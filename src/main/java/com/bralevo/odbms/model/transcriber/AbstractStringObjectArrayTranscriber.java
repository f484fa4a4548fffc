/*
 * Stores arrays as a list of strings, using represent on each element when writing and convert
 * when reading, with one optional synthetic field for a null array and another for null elements.
 * Object arrays use allocate and convert. Primitive arrays, signalled by allocate returning null,
 * go through allocateArray, setArrayElement, getArrayElement and getArrayLength, and subclasses
 * must override these because the base versions throw. Every write first goes through the
 * inherited writeObject check, which records the null flag and rejects values of the wrong type.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.Constants;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.ListType;

/**
 * Abstract Object array transcriber.<br/>
 * <p/>
 * subclasses must supply: {@link #convert(String)},
 * {@link #allocate(int)}
 * <p/>
 *
 */
abstract class AbstractStringObjectArrayTranscriber extends AbstractTranscriber {

    /**
     * List written in place of a null Object[] value.
     */
    final ListType NULL = new ListType(null, (byte) 1, false);

    public AbstractStringObjectArrayTranscriber(boolean hasNullSyntheticField,
                                                boolean hasNullElementsSyntheticField,
                                                boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField,
                useDefaultAsNull, Constants.QUERY_LITERAL_TYPE_UNSUPPORTED);
    }

    public final Object readObject(DatastoreObject storeObject, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && storeObject.readNullField(field)) {
            return null;
        }
        else {
            ListType strings = storeObject.readListType(field);
            // Without a null-elements field, DynamicType.NULL is used in its place.
            DynamicType nulls = _hasNullElementsSyntheticField ?
                    storeObject.readNullElementsField(field) : DynamicType.NULL;

            int len = strings.size();
            int nlen = nulls.size((byte) 11);

            Object[] arr = allocate(len);
            if (arr != null) {
                for (int i = 0; i < len; i++) {
                    // An element is null only when its index lies within the null-marker array and
                    // that marker is true; for example, strings a,b,c with markers false,true give
                    // convert(a), null, convert(c).
                    arr[i] = i < nlen && nulls.getBoolean(i) ? null :
                            convert(strings.get(i).asString(field.isUTF8()));
                }
                return arr;
            }
            else { //allocate array based on domain
                // A null from allocate marks a primitive-array subclass, and the raw strings go to
                // setArrayElement, which that subclass must override.
                Object objarray = allocateArray(len);
                for (int i = 0; i < len; i++) {
                    setArrayElement(objarray, i,
                            i < nlen && nulls.getBoolean(i) ? null :
                                    strings.get(i).asString(field.isUTF8()));
                }
                return objarray;
            }
        }
    }

    public final void writeObject(DatastoreObject storeObject,
                                  DatastoreSchemaField field,
                                  Object value) {
        // Any non-null value that is not an Object[] is treated as a primitive array and checked
        // against requiredArrayType, and with the default Object[].class it fails that check; this
        // path writes no null-elements field.
        if (value != null && !(value instanceof Object[])) {//if not object array then is primitive
            value = writeObject(storeObject, field, value, requiredArrayType());
            storeObject.writeListType(field,
                    new ListType(convertArray(value), (byte) 1, field.isUTF8()));
        }
        else {
            // Null values also come here, so the 4-argument writeObject can reject them or record
            // the null flag before NULL is written.
            value = writeObject(storeObject, field, value, Object[].class);
            Object[] objects = (Object[]) value;
            if (objects != null) {
                storeObject.writeListType(field, new ListType(
                        convert(objects), (byte) 1, field.isUTF8()));
            }
            else {
                storeObject.writeListType(field, NULL);
            }

            if (_hasNullElementsSyntheticField) {
                storeObject.writeNullElementsField(field, objects);
            }
        }
    }

    public final byte[] toBytes(Object value, boolean isUTF8) {
        // Null passes the check and yields an empty byte array.
        check(value, requiredArrayType());
        return value != null ? ListType.toBytes(
                value instanceof Object[] ? convert((Object[]) value) : convertArray(value),
                (byte) 1, isUTF8) :
                DynamicType.EMPTY_BYTE_ARRAY;
    }

    abstract Object convert(String value);

    abstract Object[] allocate(int len);

    private String[] convert(Object[] objects) {
        if (objects != null) {
            String[] arr = new String[objects.length];
            for (int i = 0; i < objects.length; i++) {
                arr[i] = represent(objects[i]);
            }
            return arr;
        }

        return null;
    }

    String represent(Object object) {
        return object == null ? null : object.toString();
    }

    /**
     * Subclasses for primitive arrays override this so that their arrays pass the type checks in
     * writeObject and toBytes.
     */
    Class requiredArrayType() {
        return Object[].class;
    }

    // the following are overridden by subclasses that handle primitive arrays
    Object allocateArray(int len) {
        throw new RuntimeException("Invalid call");
    }

    void setArrayElement(Object array, int index, String val) {
        throw new RuntimeException("Invalid call");
    }

    String getArrayElement(Object array, int index) {
        throw new RuntimeException("Invalid call");
    }

    int getArrayLength(Object array) {
        throw new RuntimeException("Invalid call");
    }

    private final String[] convertArray(Object array) {
        if (array != null) {
            // Relies on subclass overrides of getArrayLength and getArrayElement, because the base
            // versions throw.
            String[] arr = new String[getArrayLength(array)];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = getArrayElement(array, i);
            }
            return arr;
        }

        return null;
    }
}
