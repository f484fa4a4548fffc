package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.SystemSchemaClass;
import com.bralevo.odbms.net.Constants;

import java.util.BitSet;

/**
 * Abstract support for Transcriber.  The methods in this class throw
 * UnsupportedOperationException.  Each transcriber sub class must
 * override only those methods it actually implements.
 */
public abstract class AbstractTranscriber implements Transcriber {

    private static final String LOGNAME =
            AbstractTranscriber.class.getName();

    protected final BitSet SUPPORTED_QUERY_OPERATORS =
            new BitSet(Constants.QUERY_OPERATOR_MAX_INDEX);
    public final boolean _hasNullSyntheticField;
    public final boolean _hasNullElementsSyntheticField;
    public final boolean _useDefaultValueAsNull;
    /**
     * Not final, unlike the component code, so a subclass may reassign it after construction.
     */
    protected int _literalTypeCode;
    protected final int _componentTypeCode;

    AbstractTranscriber(boolean hasNullSyntheticField,
                        boolean hasNullElementsField, boolean hasDefaultAsNull,
                        int literalTypeCode) {
        _hasNullSyntheticField = hasNullSyntheticField;
        _hasNullElementsSyntheticField = hasNullElementsField;
        _useDefaultValueAsNull = hasDefaultAsNull;
        _literalTypeCode = literalTypeCode;
        // Without a component type, getQueryComponentType throws.
        _componentTypeCode = -1;
    }

    AbstractTranscriber(boolean hasNullSyntheticField,
                        boolean hasNullElementsField, boolean hasDefaultAsNull,
                        int literalTypeCode, int componentTypeCode) {
        _hasNullSyntheticField = hasNullSyntheticField;
        _hasNullElementsSyntheticField = hasNullElementsField;
        _useDefaultValueAsNull = hasDefaultAsNull;
        _literalTypeCode = literalTypeCode;
        _componentTypeCode = componentTypeCode;
    }

    /**
     * Get the value of the given field in the given object.
     */
    public Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        throw new UnsupportedOperationException();
    }

    /**
     * Set the value of the given field in the given object.
     */
    public void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        throw new UnsupportedOperationException();
    }

    /**
     * Get encoded byte value for this field's value in the given
     * object.  Only usable for atomic fields.  There is no specification
     * for the contents of byte[].  It may be compatible with
     * <code>readObject</code> but it may not be.
     *
     * @param value the value to convert
     * @param isUTF8 if true then utf8 is used
     * @return an encoding of <code>value</code>
     * @see #readObject
     * @see #writeObject
     */
    public byte[] toBytes(Object value, boolean isUTF8) {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the SMTypeCode used to query for this field type.
     *
     * @return typeCode as defined in SMTypeCodes
     */
    public final int getQueryLiteralType(){
        if(_literalTypeCode==-1)
            throw new UnsupportedOperationException();
        return _literalTypeCode;
    }

    /**
     * Get the SMTypeCode used to query for the component type of this field.
     *
     * @return typeCode as defined in SMTypeCodes
     */
    public final int getQueryComponentType(){
        if(_componentTypeCode==-1)
            throw new UnsupportedOperationException();
        return _componentTypeCode;
    }

    /**
     * Get the encoded query literal for the given value.  By default
     * this is the same as {@link #toBytes(Object, boolean)}.
     *
     * @param value  the value to convert
     * @param isUTF8 if true then utf8 is used
     * @return an encoding of <code>value</code>
     * @see #toBytes
     */
    public byte[] toQueryLiteral(Object value, boolean isUTF8) {
        return toBytes(value, isUTF8);
    }

    /**
     * Returns a BitSet that defines the query operations supported by this transcriber.
     */
    public final BitSet getSupportedQueryOperators() {
        return SUPPORTED_QUERY_OPERATORS;
    }

    protected final Object writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value, Class type) {

        // Null is allowed only when a null flag field exists or default-as-null is on; otherwise
        // it fails before anything is written.
        if (value == null && ! _hasNullSyntheticField && ! _useDefaultValueAsNull) {
            throw PackageHelper.logException(
                    LOGNAME, "writeObject", new TranscriberException(
                    "NULL_VALUE_NOT_ALLOWED",
                    new Object[] {
                        field.getName(),
                        SystemSchemaClass.getDomainAsString(field)
                    }));
        }

        // The null flag is written before the type check, so a value of the wrong type has already
        // cleared the flag when the exception is thrown.
        if (_hasNullSyntheticField) {
            obj.writeNullField(field, value == null);
        }

        if (value != null && ! type.isInstance(value)) {
            throw PackageHelper.logException(LOGNAME, "writeObject",
                    new TranscriberException("FIELD_INVALID_DOMAIN",
                            new Object[]{field.getName(), SystemSchemaClass.getDomainAsString(field),
                                    value.getClass().getName()}));
        }

        // Returns the value unchanged so callers can cast it after the checks.
        return value;
    }

    /**
     * Check value is instance of required class. Throws exception if not
     */
    protected final void check(Object value, Class requiredClass) {
        // Null always passes this check, and callers must handle null themselves.
        if (value != null && ! requiredClass.isInstance(value)) {
            // Always reports "toBytes" as the method name, whoever the caller is.
            throw PackageHelper.logException(LOGNAME, "toBytes",
                    new TranscriberException("UNSUPPORTED_TYPE",
                            new Object[]{value.getClass().getName()}));
        }
    }

    /**
     * Never returns normally; the return type only lets a caller use it inside an expression.
     */
    static final Object checkPlatform(String type) {
        throw wrongPlatform(type);
    }

    static final RuntimeException wrongPlatform(String type) {
        return new RuntimeException("Unsupported type on this platform : " + type);
    }

    public static final boolean IS_DOTNET = false;
}
