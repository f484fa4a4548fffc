/*
 * Gives system schema classes a fixed and mostly empty shape: no fields, methods, superclasses,
 * subclasses, indexes, default value or timestamp field, and no instance creation. Each object
 * holds only a name, a LOID, storage and memory lengths, a status and an optional linked
 * UserSchemaClass. Equality and hashing depend on the LOID alone. The final methods fix behaviour
 * for every subclass, while the non-final lookups and flags may be overridden;
 * getDynamicFieldCount, declared by DatastoreSchemaClass, is left to subclasses.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.net.LoidUtil;

import java.util.Collection;
import java.util.HashSet;

/**
 * Base implementation of DatastoreSchemaClass for system classes.
 */
public abstract class AbstractSystemSchemaClass implements DatastoreSchemaClass {
    static final boolean LOGGING = PackageHelper.isLogging();

    /**
     * Zero-length arrays shared by the empty getters; an empty array has no elements to change, so
     * all callers can share one.
     */
    private static final DatastoreSchemaClass[] EMPTY_SCHEMA_CLASS_ARRAY;
    private static final DatastoreSchemaField[] EMPTY_SCHEMA_FIELD_ARRAY;
    private static final DatastoreSchemaMethod[] EMPTY_SCHEMA_METHOD_ARRAY;
    private static final long[] EMPTY_LOID_ARRAY;

    static {
        EMPTY_SCHEMA_CLASS_ARRAY = new DatastoreSchemaClass[0];
        EMPTY_SCHEMA_FIELD_ARRAY = new DatastoreSchemaField[0];
        EMPTY_SCHEMA_METHOD_ARRAY = new DatastoreSchemaMethod[0];
        EMPTY_LOID_ARRAY = new long[0];
    }

    protected final String _name;
    protected final long _loid;
    protected final int _memoryLength;
    protected final int _storageLength;
    protected final int _status;
    /**
     * The only mutable state, set after construction through setUserSchemaClass.
     */
    private UserSchemaClass _userSchemaClass;

    /**
     * Storage length comes before memory length here, the reverse of the field declarations, so
     * callers must pass them in this order.
     */
    protected AbstractSystemSchemaClass(String name, long loid,
                                        int storageLength, int memoryLength, int status) {
        _name = name;
        _loid = loid;
        _storageLength = storageLength;
        _memoryLength = memoryLength;
        _status = status;
    }

    public final String getName() {
        return _name;
    }

    public final long getLOID() {
        return _loid;
    }

    public final int getStorageLength() {
        return _storageLength;
    }

    public final int getMemoryLength() {
        return _memoryLength;
    }

    public final byte[] getDefaultValue() {
        return null;
    }

    public final String getAuxiliaryInfo() {
        return null;
    }

    public final long getAuxiliaryObject() {
        return 0;
    }

    public final DatastoreSchemaClass[] getSuperClasses() {
        return EMPTY_SCHEMA_CLASS_ARRAY;
    }

    public final long[] getSubClasses() {
        return EMPTY_LOID_ARRAY;
    }

    public DatastoreSchemaField[] getDeclaredFields() {
        return EMPTY_SCHEMA_FIELD_ARRAY;
    }

    public DatastoreSchemaField[] getFields() {
        return EMPTY_SCHEMA_FIELD_ARRAY;
    }

    public DatastoreSchemaField[] getAllFields() {
        return EMPTY_SCHEMA_FIELD_ARRAY;
    }

    public DatastoreSchemaField getDeclaredField(String name) {
        return null;
    }

    public DatastoreSchemaField getField(String name) {
        return null;
    }

    public DatastoreSchemaField getField(String declaringClassName,
                                         String fieldName) {
        return null;
    }

    public DatastoreSchemaField findField(String name) {
        return null;
    }

    public int indexOf(DatastoreSchemaField field) {
        // Always -1, since this class declares no fields.
        return -1;
    }

    public final DatastoreSchemaField getTimestampField() {
        return null;
    }

    public final DatastoreSchemaMethod[] getMethods() {
        return EMPTY_SCHEMA_METHOD_ARRAY;
    }

    public final boolean isNew() {
        return false;
    }

    public final boolean isEvolved() {
        return false;
    }

    public final boolean isDeleted() {
        return false;
    }

    public boolean isPrimitive() {
        return false;
    }

    public boolean isSystem() {
        return false;
    }

    public final DatastoreObject newInstance(DatastoreManager datastore) {
        // Every instance-creation method throws UnsupportedOperationException; getInstance is not
        // final, so a subclass may supply one.
        throw new UnsupportedOperationException();
    }

    public DatastoreObject getInstance(DatastoreManager datastore,
                                                long loid, boolean isNew) {
        throw new UnsupportedOperationException();
    }

    public final DatastoreObject newAggregateInstance(DatastoreManager datastore) {
        throw new UnsupportedOperationException();
    }

    // -------------------- Other object methods --------------------

    public final String toString() {
        // Formats the object as the LOID text from PackageHelper.asString, a colon, then the name.
        StringBuffer buffer = new StringBuffer(PackageHelper.asString(_loid));
        buffer.append(':');
        buffer.append(_name);

        return buffer.toString();
    }

    public boolean isAssignableFrom(DatastoreSchemaClass another) {
        // Assignable only from this same object by reference, not from another object with the
        // same LOID, even though equals treats such objects as equal.
        if (this == another) {
            return true;
        }
        return false;
    }

    public boolean isDirectSubclass(DatastoreSchemaClass cls) {
        return false;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Two system classes are equal when their LOIDs match, whatever their names, lengths or
        // subclass; hashCode also uses only the LOID, so equal objects hash alike.
        if (obj != null && obj instanceof AbstractSystemSchemaClass) {
            if (_loid == ((AbstractSystemSchemaClass) obj)._loid) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final int hashCode() {
        return LoidUtil.hashCode(_loid);
    }

    public UserSchemaClass getUserSchemaClass() {
        return _userSchemaClass;
    }

    public void setUserSchemaClass(UserSchemaClass obj) {
        _userSchemaClass = obj;
    }

    public Collection getClassIndexes() {
        // A new empty set on each call, so a caller that adds to it affects no other caller.
        Collection indexes = new HashSet(0);
        return indexes;
    }

    public DatastoreSchemaIndex getIndex(String indexName) {
        return null;
    }

    public DatastoreSchemaIndex getIndex(DatastoreSchemaField field,
                                                  SchemaIndexType indexType) {
        return null;
    }

    public boolean isInternal() {
        // True when the class is primitive or system; both of those return false here, so the
        // result stays false unless a subclass overrides one of them.
        if (!isPrimitive() && !isSystem()) {
            return false;
        } else {
            return true;
        }
    }
}
