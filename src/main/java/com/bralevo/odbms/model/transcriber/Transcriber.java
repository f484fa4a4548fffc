package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;

import java.util.BitSet;

/**
 * Converts one primitive field kind between Java values and datastore storage, index bytes and
 * query literals. Implementations must keep readObject, writeObject and toBytes on the same
 * encoding.
 */
public interface Transcriber {
        /**
         * Read a field from the given datastore object and return its value.
         * The given field will be a primitive field (a single value or an
         * array).  The returned object
         * will be of the correct type for the field and the field may be a
         * primitive (eg int, float, etc.) - in this case the value returned
         * will be an Integer, Float, etc. or the field can be an object type
         * (eg Money, MyEnum, etc.) - in this case the value returned will
         * be an object of the field's type.</p>
         * <p>The DatastoreObject should always use the same class to
         * represent a value (eg always use java.sql.Timestamp for non-null
         * date values for a java.sql.Date typed attribute).</p>
         * <p>The DatastoreObject should return null right away if it is
         * storing a null value.</p>
         *
         * @see PrimitiveSchemaClass for a list of standard types supported
         * by Bralevo OODBMS.
         */
        Object readObject(DatastoreObject obj, DatastoreSchemaField field);

        /**
         * Write the value of a field to the given datastore object.
         * The given field will be a primitive field (a single value or an
         * array).  The value to be
         * stored will be an object of the correct type for the field and
         * the field may be a primitive (eg int, float, etc.) - in this case
         * the value passed in will be an Integer, Float, etc. or the field
         * can be an object type (eg Money, MyEnum, etc.) - in this case the
         * value passed in will be an object of the field's type.</p>
         * <p>The DatastoreObject should always use the same class to
         * represent a value (eg always use java.sql.Timestamp for non-null
         * date values for a java.sql.Date typed attribute).</p>
         * <p>If value is null then the DatastoreObject must store any
         * null synthetic field (if needed for the field type) but it can
         * store whatever it likes for primitives or a default value for
         * object fields).</p>
         *
         * @see PrimitiveSchemaClass for a list of standard types supported
         * by Bralevo OODBMS.
         */
        void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value);

        /**
         * Convert the given value to a byte[] of raw bytes that contain
         * the value in the same format as they would be stored in an object
         * in the datastore.  The object can be null in which case it is up
         * to the Transcriber to return a byte[] or null for the most
         * appropriate value to translate Java null to raw byte[].<p>
         * This is used whenever the need for this arises (eg for
         * storing the raw bytes in an index).  The form of the bytes must
         * therefore be consistent in terms of anything sent across the
         * network (eg fields ordered and written the same way as in
         * DatastoreObject.writeObject/readObject).
         */
        byte[] toBytes(Object value, boolean utf8);

        /**
         * If this Transcriber can be used to create literal values in
         * queries then return the query literal type for the value.
         * Return -1 if this Transcriber cannot be used to represent a query
         * literal.
         */
        int getQueryLiteralType();

        /**
         * If this Transcriber can be used to create literal arrays in
         * queries then return the query literal type for components in the
         * array.  Return -1 if this Transcriber cannot be used to represent
         * a query literal array.
         */
        int getQueryComponentType();

        /**
         * Return the set of query operators that can be used with this
         * transcriber.  The index is the operator type and the value
         * indicates if the transcriber supports the operator (true) or
         * not (false).  The length can be any integer (eg BitSet can be
         * unused at the end).
         */
        BitSet getSupportedQueryOperators();

        /**
         * Convert the given value to a byte[] of raw bytes that contain
         * the value as a component in a literal array.  This is similar to
         * {@link #toBytes(Object, boolean)} but the raw bytes may be slightly
         * different.  See {@link #getQueryLiteralType()} for more
         * information.  Return null if this Transcriber cannot be used as a
         * query component.
         */
        byte[] toQueryLiteral(Object value, boolean utf8);
}
