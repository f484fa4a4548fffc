package com.bralevo.jpa.core;

import com.bralevo.jpa.core.metadata.AttributeMetaData;
import com.bralevo.jpa.generic.DatabaseClass;
import com.bralevo.jpa.generic.DatabaseField;
import com.bralevo.jpa.generic.DatabaseObject;
import com.bralevo.jpa.util.ClassUtils;

import java.lang.reflect.Type;

/**
 * The implementation of a {@link DatabaseField} instance.
 *
 */
public final class DatabaseFieldImpl implements DatabaseField {

    /**
     * Holds the attribute metadata that this field wraps.
     */
    private final AttributeMetaData amd;
    private final DatabaseClass declaringClass;

    /**
     * Constructs a new instance.
     *
     * @param amd            The attribute meta data instance which is going to
     *                       be wrapped by this object.
     * @param declaringClass The declaring class that contains this field.
     * @see AttributeMetaData
     */
    public DatabaseFieldImpl(DatabaseClass declaringClass,
                             AttributeMetaData amd) {
        this.amd = amd;
        this.declaringClass = declaringClass;
    }

    /**
     * Returns the name of the field represented by this <code>DatabaseField</code> object.
     *
     * @return The simple name of this <code>DatabaseField</code> object.
     */
    public String getName() {
        return amd.getName();
    }

    /**
     * Returns a <code>Type</code> object that represents the formal type of the field
     * represented by this <code>DatabaseField</code> object.
     *
     * @return a <code>Type</code> object that identifies the declared type of the
     *         field represented by this <code>DatabaseField</code> object.
     */
    public Type getType() {
        return amd.getType();
    }

    /**
     * Returns a <code>DatabaseClass</code> object that represents the class or
     * interface that declares the field represented by this
     * <code>DatabaseField</code> object.
     *
     * @return a <code>DatabaseClass</code> object that identifies the
     *         declaring class of the field represented by this
     *         <code>DatabaseField</code> object.
     */
    public DatabaseClass getDeclaringClass() {
        return declaringClass;
    }

    /**
     * Returns a <code>String</code> representing this field declaration.
     *
     * @return an <code>String</code> that represents this field declaration.
     */
    public String getTypeName() {
        // No element type means a plain field. Only an element type means an array (Foo[]) or a
        // one-parameter generic (List<Foo>). Both types mean a two-parameter form such as
        // Map<K,V>.
        if (amd.getValueOrKeyType() == null) {
            return ClassUtils.getName(amd.getType());
        } else if (amd.getValueType() == null) {
            if (ClassUtils.isArray(amd.getType())) {
                return ClassUtils.getName(amd.getValueOrKeyType()) + "[]";
            } else {
                return ClassUtils.getName(amd.getType()) + "<"
                        + ClassUtils.getName(amd.getValueOrKeyType()) + ">";
            }
        } else {
            return ClassUtils.getName(amd.getType()) + "<"
                    + ClassUtils.getName(amd.getValueOrKeyType()) + ","
                    + ClassUtils.getName(amd.getValueType()) + ">";
        }
    }

    /**
     * Returns a <code>String</code> representing this field.
     *
     * @return an <code>String</code> that represents this field.
     */
    public String toString() {
        return amd.getName();
    }

    /**
     * Returns the value of this field for the provided {@link
     * DatabaseObject} instance.
     *
     * @param session The {@link DatabaseObject} instance from which the value
     *                of this field will be retrieved.
     * @return The value of this field for the provided {@link
     *         DatabaseObject} instance.
     * @see DatabaseClass#getDeclaredField(String)
     */
    public Object get(DatabaseObject session) {
        // Accepts only DatabaseObjectImpl instances; any other DatabaseObject throws
        // ClassCastException.
        DatabaseObjectImpl dbImpl = (DatabaseObjectImpl) session;
        return dbImpl.getValue(this);
    }

    /**
     * Sets the value of the underlying field for the provided {@link
     * DatabaseObject} instance.
     *
     * @param session The {@link DatabaseObject} instance whose field will be
     *                updated.
     * @param value   The value which will be set for the underlying attribute.
     */
    public void set(DatabaseObject session, Object value) {
        DatabaseObjectImpl dbImpl = (DatabaseObjectImpl) session;
        dbImpl.setValue(this, value);
    }

    AttributeMetaData getMetaData() {
        return amd;
    }

}
