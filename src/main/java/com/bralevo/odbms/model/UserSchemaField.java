package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.common.Logger;

import java.util.Iterator;

/**
 * This class represents in the user's domain model a field of a class in the model.
 * UserSchemaFields are used to create and modify a model, which is then checked for differences with what is
 * in the datastore and resolved to create DatastoreSchemaFields.
 */
public final class UserSchemaField extends AbstractSchemaField
    implements SchemaField {

    /**
     * Entry and exit tracing below runs only when LOGGING is set.
     */
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = UserSchemaField.class.getName();

    /**
     * -1 means no index has been assigned yet. duplicate resets it to -1.
     */
    private int _applicationFieldIndex = -1;
    private Object _userObject;

    /**
     * Only to be used by duplicate().
     */
    UserSchemaField() {
    }

    public UserSchemaField(String name, SchemaClass domain,
                           int cardinality) {
        super(name, domain, cardinality);
    }

    public final UserSchemaClass getDeclaringSchemaClass() {
        return (UserSchemaClass) getDeclaringClass();
    }

    /**
     * Get this field's index in the datastore schema class
     */
    public int getApplicationFieldIndex() {
        return _applicationFieldIndex;
    }

    public void setApplicationFieldIndex(int fieldIndex) {
        _applicationFieldIndex = fieldIndex;
    }

    /**
     * Add a synthetic field of the specified type to this field.
     *
     * @param type The type of synthetic field to add: 1 null flag, 2 class, 3 nulls, 4 bytes.
     * @return The synthetic field.
     */
    public UserSchemaField addSyntheticField(int type) {
        // Types outside 1 to 4 match no case, so the return below reads _syntheticFields[type - 1]
        // with a bad index. Type 0 or 5 throws ArrayIndexOutOfBoundsException.
        if (LOGGING) LOGGER.entering(LOGNAME, "addSyntheticField", new Integer(type));
        switch (type) {
            case 1: {
                // Slot type - 1 holds the synthetic field, so type 1 goes to slot 0. This matches
                // the layout setSyntheticField uses for the name suffixes: 0 "#null", 1 "#class",
                // 2 "#nulls", 3 "#bytes".
                _syntheticFields[type - 1] =
                    new UserSchemaField(getNameForSyntheticField(_name, type), PrimitiveSchemaClass.O_BOOL, 1);
                _class.addField(_syntheticFields[type - 1]);
                ((UserSchemaField) _syntheticFields[type - 1]).setInitialValue(new byte[]{1});
                break;
            }
            case 2: {
                _syntheticFields[type - 1] =
                    new UserSchemaField(getNameForSyntheticField(_name, type), PrimitiveSchemaClass.CHAR, -1);
                _class.addField(_syntheticFields[type - 1]);
                break;
            }
            case 3: {
                _syntheticFields[type - 1] =
                    new UserSchemaField(getNameForSyntheticField(_name, type), PrimitiveSchemaClass.O_BOOL, -1);
                _class.addField(_syntheticFields[type - 1]);
                break;
            }
            case 4: {
                _syntheticFields[type - 1] =
                    new UserSchemaField(getNameForSyntheticField(_name, type), PrimitiveSchemaClass.O_1B, -1);
                _class.addField(_syntheticFields[type - 1]);
                break;
            }
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "addSyntheticField");
        return (UserSchemaField) _syntheticFields[type - 1];
    }

    /**
     * Add a copy of the given field as an aggregate field of this field, and add the copy and its own
     * aggregate fields to the declaring class and its subclasses.
     */
    public void addAggregateField(UserSchemaField aggregateField) {
        if (LOGGING) LOGGER.entering(LOGNAME, "addAggregateField", aggregateField);
        // These kinds are skipped without error, so an aggregate never nests another synthetic,
        // aggregate or timestamp field directly.
        if (aggregateField.isSyntheticField() || aggregateField.isAggregateField() || aggregateField.isTimestampField()) {
            //ignore synthetic/aggregate/timestamp fields
        } else {
            //create a copy named after this field and add it as aggregate of this field
            UserSchemaField fieldCopy = aggregateField.duplicate(_name + '.', false);
            _aggregateFields.add(fieldCopy);
            //add any synthetic fields from the copy to this aggregates list
            for (int i = 0; i < fieldCopy._syntheticFields.length; i++) {
                if (fieldCopy._syntheticFields[i] != null) {
                    _aggregateFields.add(fieldCopy._syntheticFields[i]);
                }
            }
            //the aggregate fields of the copy must be excluded
            UserSchemaField[] aggregates = (UserSchemaField[]) fieldCopy._aggregateFields.toArray(
                new UserSchemaField[fieldCopy._aggregateFields.size()]);
            fieldCopy._aggregateFields.clear();
            //now add the field to the class
            _class.addField(fieldCopy);
            // Each field added to the class is also pushed to its subclasses so that inherited
            // layouts stay in step.
            UserSchemaClass.addFieldToSubClasses((UserSchemaClass) _class, fieldCopy);
            //add the aggregate fields of the copy to this field and the non-synthetic ones to the class
            for (int i = 0; i < aggregates.length; i++) {
                _aggregateFields.add(aggregates[i]);
                // Synthetic aggregates are tracked on this field only. They are not added to the
                // class here, which keeps them from being added twice.
                if (!aggregates[i].isSyntheticField()) {
                    _class.addField(aggregates[i]);
                    UserSchemaClass.addFieldToSubClasses((UserSchemaClass) _class, aggregates[i]);
                }
            }
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "addAggregateField");
    }

    public Object getUserObject() {
        return _userObject;
    }

    public UserSchemaField setUserObject(Object userObject) {
        _userObject = userObject;
        return this;
    }

    public final UserSchemaField setAuxiliaryInfo(String auxiliaryInfo) {
        _auxiliaryInfo = auxiliaryInfo;
        return this;
    }

    public final UserSchemaField setAuxiliaryObject(long auxiliaryObject) {
        _auxiliaryObject = auxiliaryObject;
        return this;
    }

    public final UserSchemaField setInitialValue(byte[] initialValue) {
        _initialValue = initialValue;
        return this;
    }

    public DatastoreSchemaField resolve(DatastoreManager dm, DatastoreInfo dbi) {
        if (LOGGING) LOGGER.entering(LOGNAME, "resolve");
        // Looks up the class by name in the datastore given by dbi. A missing class or field
        // throws ModelException; it never returns null.
        DatastoreSchemaClass sc = dm.getSchemaEditor().findClass(_class._name, dbi);
        if (sc == null) {
            throw PackageHelper.logException(LOGNAME, "resolve", new ModelException("CLASS_NOT_FOUND", new Object[]{_class._name}));
        }
        // The lookup uses the qualified name, so prefixed aggregate names such as "a.x" resolve
        // too.
        DatastoreSchemaField sf = sc.getField(getQualifiedName());
        if (sf == null) {
            throw PackageHelper.logException(LOGNAME, "resolve", new ModelException("FIELD_NOT_FOUND", new Object[]{_name}));
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "resolve", sc);
        return sf;
    }

    public String toString() {
        return _qualifiedName == null ? _name : _qualifiedName;
    }

    /**
     * Compares qualified names, so a subclass field that hides a superclass field of the same
     * simple name stays distinct. Equal qualified names imply equal simple names, so this lines
     * up with hashCode, which uses _name.
     */
    public boolean equals(Object o) {
        if (this == o
            ) {
            return true;
        }
        if (o instanceof UserSchemaField) {
            return getQualifiedName().equals(((UserSchemaField) o).getQualifiedName());
        } else {
            return false;
        }
    }

    public int hashCode() {
        return _name.hashCode();
    }

    /**
     * Create a duplicate UserSchemaField which is equivalent to this one except
     * that it has no class and its application field index is reset; synthetic and non-synthetic aggregate
     * fields are duplicated as well.
     * The name from this field is prefixed with the specified prefix, or not at all if the prefix is null.
     * The new field's Base Field is set to this field's base field if inherit is true, the new field otherwise.
     */
    UserSchemaField duplicate(String prefix, boolean inherit) {
        UserSchemaField f = new UserSchemaField();
        f.setName(prefix != null ? prefix + _name : _name);
        f._class = null;
        f._domain = _domain;
        // When inherit is false, the copy becomes its own base field.
        f._baseField = inherit ? getBaseField() : f;
        f._cardinality = _cardinality;
        f._storageLength = _storageLength;
        f._memoryLength = _memoryLength;
        f._initialValue = _initialValue;
        f._auxiliaryInfo = _auxiliaryInfo;
        f._auxiliaryObject = _auxiliaryObject;
        f._nullValueTreatment = _nullValueTreatment;
        f._applicationFieldIndex = -1;
        f._transcriber = _transcriber;
        f._userObject = _userObject;
        f._isAtomic = _isAtomic;
        // Synthetic fields are copied with the same prefix and inherit flag, so their names follow
        // the renamed field.
        for (int i = 0; i < _syntheticFields.length; i++) {
            if (_syntheticFields[i] != null) {
                f._syntheticFields[i] = ((UserSchemaField) _syntheticFields[i]).duplicate(prefix, inherit);
            }
        }
        Iterator it = _aggregateFields.iterator();
        while (it.hasNext()) {
            UserSchemaField af = (UserSchemaField) it.next();
            // Synthetic aggregates are not copied directly. They are rebuilt from each copied
            // aggregate's own synthetic fields just below, which keeps them from being listed
            // twice.
            if (!af.isSyntheticField()) {
                af = af.duplicate(prefix, inherit);
                f._aggregateFields.add(af);
                //add synthetic fields for each aggregate
                for (int i = 0; i < af._syntheticFields.length; i++) {
                    if (af._syntheticFields[i] != null) {
                        f._aggregateFields.add(af._syntheticFields[i]);
                    }
                }
            }
        }
        return f;
    }

    void setSyntheticField(UserSchemaField field) {
        if (LOGGING) LOGGER.entering(LOGNAME, "setSyntheticField", field);
        // The name must contain '#', or indexOf returns -1 and substring throws. Suffixes that
        // match none of the four leave every slot unchanged.
        int idx = field.getName().indexOf('#');
        String fn = field.getName().substring(idx);
        if (fn.equals("#null")) {
            _syntheticFields[0] = field;
        } else if (fn.equals("#nulls")) {
            _syntheticFields[2] = field;
        } else if (fn.equals("#class")) {
            _syntheticFields[1] = field;
        } else if (fn.equals("#bytes")) {
            _syntheticFields[3] = field;
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "setSyntheticField");
    }

    void setAggregateField(UserSchemaField field) {
        if (LOGGING) LOGGER.entering(LOGNAME, "setAggregateField", field);
        _aggregateFields.add(field);
        if (LOGGING) LOGGER.exiting(LOGNAME, "setAggregateField");
    }

    /**
     * Array of DatastoreSchemaFields indexed by DatastoreInfo.getConnectionIndex
     */
    private DatastoreSchemaField[] dbid2datastoreSchemaField = new DatastoreSchemaField[1];

    /**
     * Resolve this field against the datastore field sdf for the connection index of the specified datastore.
     */
    public void resolve(DatastoreInfo dbi, DatastoreSchemaField sdf) {
        // Grows the array to exactly index + 1, keeping old entries. For example, index 3 on a
        // length-1 array gives length 4, with slots 1 to 2 left null.
        if (dbi.getConnectionIndex() >= dbid2datastoreSchemaField.length) {
            DatastoreSchemaField[] ndbid2datastoreSchemaField = new DatastoreSchemaField[dbi.getConnectionIndex() + 1];
            System.arraycopy(dbid2datastoreSchemaField, 0, ndbid2datastoreSchemaField, 0, dbid2datastoreSchemaField.length);
            dbid2datastoreSchemaField = ndbid2datastoreSchemaField;
        }
        dbid2datastoreSchemaField[dbi.getConnectionIndex()] = sdf;
    }

    /**
     * Has this UserSchemaField been resolved against a DatastoreSchemaField from the specified DatastoreInfo?
     */
    public boolean isResolved(DatastoreInfo dbi) {
        if (dbi.getConnectionIndex() >= dbid2datastoreSchemaField.length) return false;
        else if (dbid2datastoreSchemaField[dbi.getConnectionIndex()] != null) return true;
        return false;
    }

    /**
     * Get the DatastoreSchemaField corresponding to this field for the specified DatastoreInfo.  This will return null if not yet resolved.
     */
    public DatastoreSchemaField getDatastoreSchemaField(DatastoreInfo dbi) {
        if (dbi.getConnectionIndex() >= dbid2datastoreSchemaField.length) return null;
        return dbid2datastoreSchemaField[dbi.getConnectionIndex()];
    }
}
