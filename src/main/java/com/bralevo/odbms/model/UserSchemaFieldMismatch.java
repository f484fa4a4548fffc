package com.bralevo.odbms.model;

import com.bralevo.odbms.common.ExceptionCommon;

/**
 * Describes a single schema mismatch.
 * @see UserSchemaMismatchException
 */
public final class UserSchemaFieldMismatch implements SchemaMismatch {
    /** The name of the field differs */
    static public final int NAME_MISMATCH = 1;
    /** The field is defined for different classes */
    static public final int OWNING_CLASS_MISMATCH = 2;
    /** The field status differs */
    static public final int STATUS_MISMATCH = 3;
    /** The field auxiliary info differs */
    static public final int AUXINFO_MISMATCH = 4;
    /** The field auxiliary object differs */
    static public final int AUXOBJ_MISMATCH = 5;
    /** The field initial value differs */
    static public final int INITVAL_MISMATCH = 6;
    /** The field storage length differs */
    static public final int STORLEN_MISMATCH = 7;
    /** The field replication factor differs */
    static public final int REPFACTOR_MISMATCH = 8;
    /** The attribute ID differs */
    static public final int ATTRID_MISMATCH = 9;
    /** The field domain class differs */
    static public final int DOMAIN_MISMATCH = 10;
    /** The field offset differs */
    static public final int OFFSET_MISMATCH = 11;
    /** The datastore defines that a certain aggregate field is not part of the named class, but the user does */
    static public final int USER_CLASS_MISSING_AGGREGATE_FIELD_MISMATCH = 12;
    /** The user defines that a certain aggregate field is not part of the named class, but the datastore does */
    static public final int DATASTORE_CLASS_MISSING_AGGREGATE_FIELD_MISMATCH = 13;
    /** The datastore defines that a certain synthetic field is not part of the named class, but the user does */
    static public final int USER_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH = 14;
    /** The user defines that a certain synthetic field is not part of the named class, but the datastore does */
    static public final int DATASTORE_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH = 15;
    /** The field inheritance is different */
    static public final int FIELD_INHERITANCE_MISMATCH = 16;

    /**
     * One of the mismatch code constants above. It picks the message in toString and is part of
     * equals and hashCode.
     */
    private final int _code;
    /**
     * Left out of equals and hashCode, so changing it does not change identity.
     */
    private boolean _isCompensated;

    /**
     * Indexed by mismatch code. Slot 0 is null, and slots 1 to 11 match the codes that have
     * attribute names. toString reads it only for the plain attribute codes, so the classid and
     * index entries are never used.
     */
    private static String ATTRIBUTE_NAMES[] = {null,
                                               "name", "classid", "status", "auxinfo", "auxobj", "initval", "storlen",
                                               "repfactor", "attrid", "domain", "offset", "index"
    };

    private final DatastoreSchemaField _datastoreField;
    private final UserSchemaField _userField;
    private final Object _cause;
    private final Object[] _values;


    /**
     * Used for attribute, owning-class and inheritance mismatches. values holds the datastore
     * value at 0 and the user value at 1.
     */
    UserSchemaFieldMismatch(int code, DatastoreSchemaField datastoreField, UserSchemaField userField, Object[] values) {
        _code = code;
        _datastoreField = datastoreField;
        _userField = userField;
        _cause = null;
        _values = values;
    }


    /**
     * Used for missing aggregate or synthetic field mismatches. The cause is the field whose
     * presence differs, and values stays null.
     */
    UserSchemaFieldMismatch(int code, DatastoreSchemaField datastoreField, UserSchemaField userField, Object cause) {
        _code = code;
        _datastoreField = datastoreField;
        _userField = userField;
        _cause = cause;
        _values = null;
    }

    public UserSchemaField getUserField() {
        return _userField;
    }

    public DatastoreSchemaField getDatastoreField() {
        return _datastoreField;
    }

    /**
     * Field (SchemaField) whose presence caused the mismatch or <code>null</code> if no such field exists.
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

    public final int getCode() {
        return _code;
    }

    public final void setCompensated(boolean isCompensated) {
        _isCompensated = isCompensated;
    }

    public final boolean isCompensated() {
        return _isCompensated;
    }

    /**
     * Each branch needs the state its constructor set: _values for attribute, owning-class and
     * inheritance codes, and _cause for missing codes. Otherwise it throws NullPointerException.
     */
    public String toString() {
        switch (_code) {
            case NAME_MISMATCH:
            case STATUS_MISMATCH:
            case AUXINFO_MISMATCH:
            case AUXOBJ_MISMATCH:
            case INITVAL_MISMATCH:
            case STORLEN_MISMATCH:
            case REPFACTOR_MISMATCH:
            case ATTRID_MISMATCH:
            case DOMAIN_MISMATCH:
            case OFFSET_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class, "FIELD_MISMATCH",
                                                  new Object[]{
                        ATTRIBUTE_NAMES[_code],
                        _datastoreField.toString(), _values[0],
                        _userField.toString(), _values[1]
                }
                );
            case OWNING_CLASS_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class, "OWNING_CLASS_MISMATCH",
                                                  new Object[]{
                        _datastoreField.toString(),
                        _values[0],
                        _userField.toString(),
                        _values[1]
                }
                );
            // Arguments are the cause, the field that lacks it, then the field that has it. The
            // datastore-missing case swaps the two fields.
            case USER_CLASS_MISSING_AGGREGATE_FIELD_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class, "MISSING_AGGREGATE_FIELD",
                                                  new Object[]{
                        _cause.toString(), _datastoreField.toString(), _userField.toString()
                }
                );
            case DATASTORE_CLASS_MISSING_AGGREGATE_FIELD_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class, "MISSING_AGGREGATE_FIELD",
                                                  new Object[]{
                        _cause.toString(), _userField.toString(), _datastoreField.toString()
                }
                );
            case USER_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class, "MISSING_SYNTHETIC_FIELD",
                                                  new Object[]{
                        _cause.toString(), _datastoreField.toString(), _userField.toString()
                }
                );
            case DATASTORE_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class, "MISSING_SYNTHETIC_FIELD",
                                                  new Object[]{
                        _cause.toString(), _userField.toString(), _datastoreField.toString()
                }
                );
            case FIELD_INHERITANCE_MISMATCH:
                return ExceptionCommon.getMessage(UserSchemaMismatchException.class, "FIELD_INHERITANCE_MISMATCH",
                                                  new Object[]{
                        _datastoreField.toString(),
                        _values[0],
                        _userField.toString(),
                        _values[1]
                }
                );
            // Unknown codes give null, unlike the class mismatch, which returns an empty string.
            default:
                return null;

        }
    }

    /**
     * Both fields must be non-null. The cause and the values may each be null, and two nulls count
     * as equal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof UserSchemaFieldMismatch){
            UserSchemaFieldMismatch mo = (UserSchemaFieldMismatch) o;
            if (_code == mo._code &&
                _datastoreField.equals(mo._datastoreField) &&
                _userField.equals(mo._userField) &&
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
     * Uses only the code and the two fields, matching what equals always compares.
     */
    public int hashCode() {
        return _code ^ _datastoreField.hashCode() ^ _userField.hashCode();
    }

    /**
     * Equal when both arrays are null, or when they have the same length and equal elements in
     * order.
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
}
