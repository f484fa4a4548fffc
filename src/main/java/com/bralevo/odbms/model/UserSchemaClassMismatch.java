package com.bralevo.odbms.model;

import com.bralevo.odbms.common.ExceptionCommon;

/**
 * Create a representation of a single schema mismatch.
 * @see UserSchemaMismatchException
 */
public final class UserSchemaClassMismatch implements SchemaMismatch {
    /** The name of the class differs */
    static public final int NAME_MISMATCH = 1;
    /** The class status (bits) differ */
    static public final int STATUS_MISMATCH = 2;
    /** The class auxiliary info differs */
    static public final int AUXINFO_MISMATCH = 3;
    /** The class auxiliary object differs */
    static public final int AUXOBJ_MISMATCH = 4;
    /** The class default value differs */
    static public final int DEFAULTVAL_MISMATCH = 5;
    /** The class storage length differs */
    static public final int STORLEN_MISMATCH = 6;
    /** The datastore defines that a certain class is not a superclass of the named class, but the user does */
    static public final int USER_CLASS_MISSING_SUPERCLASS_MISMATCH = 7;
    /** The user defines that a certain class is not a superclass of the named class, but the datastore does */
    static public final int DATASTORE_CLASS_MISSING_SUPERCLASS_MISMATCH = 8;
    /** The datastore defines that a certain field is not part of the named class, but the user does */
    static public final int USER_CLASS_MISSING_FIELD_MISMATCH = 9;
    /** The user defines that a certain field is not part of the named class, but the datastore does */
    static public final int DATASTORE_CLASS_MISSING_FIELD_MISMATCH = 10;
    /** The datastore defines that a certain class is not a subclass of the named class, but the user does */
    static public final int USER_CLASS_MISSING_SUBCLASS_MISMATCH = 11;
    /** The order of the inherited fields in the DatastoreSchemaClass differs from the UserSchemaClass */
    static public final int DATASTORE_CLASS_INHERITED_FIELD_ORDER_MISMATCH = 12;
    /**
     * index mismatch
     */
    static public final int INDEX_MISMATCH = 13;
    /**
     * index mismatch because of different names
     */
    static public final int INDEX_NAME_MISMATCH = 14;
    /**
     * Indexed by mismatch code, so slot 0 is null and only codes 1 to 6 have a name. toString
     * reads it only for those codes, so a new attribute code needs an entry here at the same
     * position.
     */
    static private String[] ATTRIBUTE_NAMES = {null,
                                               "name", "status", "auxinfo", "auxobj", "defaultval", "storlen"
    };

    /**
     * One of the mismatch code constants above. It picks the message built by toString and is part
     * of equals and hashCode.
     */
    private final int _code;
    /**
     * The only mutable state. It is left out of equals and hashCode, so marking a mismatch
     * compensated does not change its identity in a set.
     */
    private boolean _isCompensated;

    private final DatastoreSchemaClass _datastoreClass;
    private final UserSchemaClass _userClass;
    private final Object _cause;
    private final Object[] _values;


    /**
     * Used for attribute mismatches. values holds the datastore value at 0 and the user value at
     * 1, and the cause stays null.
     */
    UserSchemaClassMismatch(int code, DatastoreSchemaClass datastoreClass, UserSchemaClass userClass, Object[] values) {
        _code = code;
        _datastoreClass = datastoreClass;
        _userClass = userClass;
        _values = values;
        _cause = null;
    }

    /**
     * Used for missing superclass, field or subclass mismatches. The cause is the schema object
     * whose presence differs, and values stays null.
     */
    UserSchemaClassMismatch(int code, DatastoreSchemaClass datastoreClass, UserSchemaClass userClass, Object cause) {
        _code = code;
        _datastoreClass = datastoreClass;
        _userClass = userClass;
        _cause = cause;
        _values = null;
    }

    public UserSchemaClass getUserClass() {
        return _userClass;
    }

    public DatastoreSchemaClass getDatastoreClass() {
        return _datastoreClass;
    }

    /**
     * Object (SchemaClass, SchemaField) whose presence caused the mismatch or <code>null</code> if no such object exists.
     */
    public Object getCause() {
        return _cause;
    }

    /**
     * Array of values that mismatch, ordered as datastore value, user value.
     */
    public Object[] getValues() {
        return _values;
    }

    /**
     * Each branch reads only the state its constructor set. Attribute and index codes read
     * _values[0] and [1], and missing codes read _cause. A mismatch built with the other
     * constructor for its code throws NullPointerException here.
     */
    public String toString() {
        switch (_code) {
            case NAME_MISMATCH:
            case STATUS_MISMATCH:
            case AUXINFO_MISMATCH:
            case AUXOBJ_MISMATCH:
            case DEFAULTVAL_MISMATCH:
            case STORLEN_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class, "CLASS_MISMATCH",
                                                  new Object[]{
                        ATTRIBUTE_NAMES[_code],
                        _datastoreClass.toString(), _values[0],
                        _userClass.toString(), _values[1]
                }
                );
            // Message arguments are the cause, the class that lacks it, then the class that has
            // it. The datastore-missing case below swaps the two classes.
            case USER_CLASS_MISSING_SUPERCLASS_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class, "MISSING_SUPERCLASS",
                                                  new Object[]{
                        _cause.toString(), _datastoreClass.toString(), _userClass.toString()
                }
                );
            case DATASTORE_CLASS_MISSING_SUPERCLASS_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class, "MISSING_SUPERCLASS",
                                                  new Object[]{
                        _cause.toString(), _userClass.toString(), _datastoreClass.toString()
                }
                );
            // The cause must be an AbstractSchemaField here, or the cast throws
            // ClassCastException. The message names the field's declaring class, which can differ
            // from the class being compared.
            case USER_CLASS_MISSING_FIELD_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class, "MISSING_FIELD",
                                                  new Object[]{
                        _cause.toString(), ((AbstractSchemaField)_cause).getDeclaringClass().toString(), _userClass.toString()
                }
                );
            case DATASTORE_CLASS_MISSING_FIELD_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class, "MISSING_FIELD",
                                                  new Object[]{
                        _cause.toString(), ((AbstractSchemaField)_cause).getDeclaringClass().toString(), _datastoreClass.toString()
                }
                );
            case USER_CLASS_MISSING_SUBCLASS_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class, "MISSING_SUBCLASS",
                                                  new Object[]{
                        _cause.toString(), _datastoreClass.toString(), _userClass.toString()
                }
                );
            // Only the datastore class is named, because the message reports the ordering, not one
            // field.
            case DATASTORE_CLASS_INHERITED_FIELD_ORDER_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class, "FIELD_ORDERING_MISMATCH",
                                                  new Object[]{
                        _datastoreClass.toString()
                }
                );
            // Built directly rather than through the message table. A null old or new index is
            // printed as the text "null".
            case INDEX_MISMATCH:
            case INDEX_NAME_MISMATCH:{
             String oldIndex = _values[0]!=null?_values[0].toString():"null";
             String newIndex = _values[1]!=null?_values[1].toString():"null";
             return "oldIndex: "+oldIndex +" ; newIndex: "+newIndex;
            }
            // Unknown codes give an empty string, not null. The field mismatch class returns null
            // instead.
            default: return "";

        }
    }

    /**
     * Both classes must be non-null, because they are dereferenced without a check. The cause and
     * the values may each be null, and two nulls count as equal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof UserSchemaClassMismatch){
            UserSchemaClassMismatch mo = (UserSchemaClassMismatch) o;
            if (_code == mo._code &&
                _datastoreClass.equals(mo._datastoreClass) &&
                _userClass.equals(mo._userClass) &&
                (_cause == null && mo._cause == null || _cause != null && _cause.equals(mo._cause)) &&
                matchValues(_values, mo._values)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Uses only the code and the two classes, so mismatches that differ only in cause or values
     * share a hash. This stays consistent with equals because equals compares these three too.
     */
    public int hashCode() {
        int code = _code ^ _datastoreClass.hashCode() ^ _userClass.hashCode();
        return code;
    }

    /**
     * Equal when both arrays are null, or when they have the same length and equal elements in
     * order. One null array never matches a non-null one.
     */
    private boolean matchValues(Object[] me, Object[] other) {
        if (me == null && other == null) {
            return true;
        }
        if (me == null && other != null) {
            return false;
        }
        if (me != null && other == null) {
            return false;
        }
        if (me.length != other.length) {
            return false;
        }
        for (int i = 0; i < me.length; i++) {
            if (!matchValue(me[i], other[i])) {
                return false;
            }
        }
        return true;
    }

    private boolean matchValue(Object me, Object other) {
        if (me == null && other == null) {
            return true;
        }
        if (me == null && other != null) {
            return false;
        }
        if (me != null && other == null) {
            return false;
        }
        return me.equals(other);
    }

    public final int getCode() {
        return _code;
    }

    public final void setCompensated(boolean isCompensated) {
        _isCompensated = isCompensated;
    }

    public final boolean isCompensated() {
        return _isCompensated;
    }

}
