/*
 * Holds the in-memory description of one datastore schema class: its loid, name, storage and
 * status settings, its fields, super- and subclasses, listeners and indexes. It also builds object
 * instances from that description. Field changes go through addField, removeField or setFields,
 * which sort each field into declared, inherited or special groups, count dynamic fields and track
 * fields with initial values. Most structural changes call setEvolved, which moves the _state
 * marker and resets the storage class. toDatastoreObject serializes the class into a schema object
 * and resets _state to clean, so it ends a cycle of edits. Index changes are mirrored into the
 * parent DatastoreSchemaModel, which must be set with setSchemaModel before listeners fire,
 * instances are built, the class is serialized or indexes are touched.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.LoidUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Reflective information about a schema class such as name, fields,
 * methods and generic object storage information.
 *
 * @see DatastoreSchemaClass
 */
public final class DatastoreSchemaClassImpl extends AbstractSchemaClass implements DatastoreSchemaClass {

    /**
     * Shared package logger; every logging call below is guarded by LOGGING, so entry and exit
     * records cost nothing when logging is off.
     */
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = DatastoreSchemaClassImpl.class.getName();

    // Status flags, these can be combined together.
    public static final int ATOMIC_CLASS_FLAG = 0x0100;
    /**
     * The flag values occupy separate bits, so a status can hold several at once; addField sets
     * TIMESTAMPED_CLASS_FLAG with a bitwise OR and removeField clears it with an AND of the
     * complement.
     */
    public static final int SIMPLE_CLASS_FLAG = 0x0200;
    public static final int TIMESTAMPED_CLASS_FLAG = 0x0400;
    public static final int USER_CLASS_FLAG = 0x0800;

    /**
     * Shared zero-length array, used when the constructor is given null subclasses, so a freshly
     * built class reports an empty array instead of null.
     */
    private static final long[] EMPTY_LOID_ARRAY = new long[0];

    /**
     * Guarded by synchronizing on the set itself in addListener, removeListener and
     * triggerListeners.
     */
    private final Set _listeners = new HashSet();

    /**
     * The class's identity: equals and hashCode compare only this value, and isDirectSubclass
     * looks it up in another class's subclass list.
     */
    private final long _loid; // ro
    /**
     * Only non-synthetic, non-aggregate, non-timestamp fields are placed here or in
     * _inheritedFields; the complete list, special fields included, lives in the inherited _fields
     * list.
     */
    private final List _declaredFields = new ArrayList();
    private final List _inheritedFields = new ArrayList();
    // methods are not supported; this list is never populated
    private final List _methods = new ArrayList();
    // lists fields with initial values for easy checking during
    // instantiation. The initial values are not persistent.
    private final Set _fieldsWithInitialValue = new HashSet();

    /**
     * Subclasses are held as loids rather than objects, unlike superclasses, which _superClasses
     * holds as schema class objects.
     */
    private long[] _subClasses = EMPTY_LOID_ARRAY;
    /**
     * Bit set of the *_CLASS_FLAG values plus whatever status the constructor received.
     */
    private int _status; // rw
    /**
     * -1 marks a value that has not been assigned.
     */
    private int _storageSegment = -1; // rw
    /**
     * setEvolved resets this to -1 on every call, so any structural change discards the previous
     * storage class.
     */
    private int _storageClass = -1; // rw
    private long _previousVersion = -1; // rw
    /**
     * Number of fields whose cardinality is not SINGLE_CARDINALITY; setFields recounts it from
     * zero, addField increments it and removeField decrements it.
     */
    private int _dynamicFieldCount;
    // 0 clean, 1 new, 2 evolved, 4 deleted
    private int _state; // rw
    /**
     * Parent schema meta-model.
     */
    private DatastoreSchemaModel _model;
    /**
     * Link to the user-side view of this class, stored and returned as is.
     */
    private UserSchemaClass _userSchemaClass; // rw
    
    /**
     * Indexes on the class.
     */
    private List indexes = new ArrayList();
    
    /**
     * All internal classes.
     */
    private static final Set internalClasses = new HashSet();
    
    static {
        // load internal classes
        internalClasses.add("o_ev_global");
        // isInternal matches the class name exactly against these entries; a name not in this set
        // is treated as a user or application class.
        internalClasses.add("o_ev_reg");
        internalClasses.add("o_ev_msg");
        internalClasses.add("o_ev_iter");
        internalClasses.add("o_stptr");
        internalClasses.add("lo_class");
        internalClasses.add("pl_class");
        internalClasses.add("o_genericobj");
        internalClasses.add("o_repobj");
        internalClasses.add("cm_smart");
        internalClasses.add("o_index");
    }

    /**
     * Create instance of DatastoreSchemaClassImpl based on information
     * passed to the method.
     */
    public DatastoreSchemaClassImpl(String name,
                                    long loid,
                                    byte[] defaultValue,
                                    int memoryLength,
                                    int storageLength,
                                    int status,
                                    int storageSegment,
                                    int storageClass,
                                    String auxiliaryInfo,
                                    long auxiliaryObject,
                                    long[] subClasses) {
        // Arguments are logged before any assignment, so a failed construction still leaves an
        // entry record.
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "DatastoreSchemaClassImpl", new Object[]{name, PackageHelper.asString(loid), // $NON-NLS-1$
                new Integer(memoryLength), new Integer(storageLength), new Integer(status),
                new Integer(storageSegment), new Integer(storageClass), auxiliaryInfo, PackageHelper.asString(auxiliaryObject), PackageHelper.asString(subClasses)});
        }
        this._loid = loid;
        _name = name;
        _defaultValue = defaultValue;
        _storageLength = storageLength;
        _status = status;
        _storageSegment = storageSegment;
        _storageClass = storageClass;
        _auxiliaryInfo = auxiliaryInfo;
        _auxiliaryObject = auxiliaryObject;
        // A null subclass list is replaced by the shared empty array so later loops over
        // _subClasses can read its length.
        _subClasses = subClasses != null ? subClasses : EMPTY_LOID_ARRAY;
        // A constructed class starts clean (0), so isNew reports false until setNew is called.
        _state = 0;
        _memoryLength = memoryLength;
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "DatastoreSchemaClassImpl");
        }
    }

    /**
     * @see DatastoreSchemaClass#getSchemaModel()
     */
    public DatastoreSchemaModel getSchemaModel() {
        // Null until setSchemaModel is called; triggerListeners, newInstance, getInstance,
        // toDatastoreObject and the index methods all dereference it.
        return _model;
    }

    public void setSchemaModel(DatastoreSchemaModel model) {
        this._model = model;
    }

    /**
     * @see DatastoreSchemaClass#addListener
     */
    public void addListener(DatastoreSchemaClassListener listener) {
        if(LOGGING) {
            LOGGER.entering(LOGNAME, "addListener");
        }
        // Adding the same listener twice has no effect because the listeners are kept in a set.
        synchronized(this._listeners) {
            this._listeners.add(listener);
        }
        if(LOGGING) {
            LOGGER.exiting(LOGNAME, "addListener", new Integer(this._listeners.size()));
        }
    }

    /**
     * @see DatastoreSchemaClass#removeListener
     */
    public void removeListener(DatastoreSchemaClassListener listener) {
        if(LOGGING) {
            LOGGER.entering(LOGNAME, "removeListener");
        }
        synchronized(this._listeners) {
            this._listeners.remove(listener);
        }
        if(LOGGING) {
            LOGGER.exiting(LOGNAME, "removeListener", new Integer(this._listeners.size()));
        }
    }

    /**
     * Send a DatastoreSchemaClassEvent to all DatastoreSchemaClassListeners
     * of the receiver.
     * @param type the event type of the event to send.
     */
    public void triggerListeners(int type) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "triggerListeners", new Integer(type));
        }
        // The lock is held for the whole notification, so listeners are called one at a time and
        // adds or removes from other threads wait until all have run.
        synchronized (_listeners) {
            if (!_listeners.isEmpty()) {
                // One event object is built and passed to every listener; it is built only when
                // there is at least one listener.
                DatastoreSchemaClassEvent event =
                        new DatastoreSchemaClassEvent(this,
                                _model.getDatastoreInfo(), type);
                // Iterating a copy means a listener that adds or removes listeners on this same
                // thread during its callback does not disturb the loop.
                Set listeners = new HashSet(_listeners);
                Iterator iter = listeners.iterator();
                while (iter.hasNext()) {
                    ((DatastoreSchemaClassListener) iter.next()).actionPerformed(event);
                }
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "triggerListeners");
        }
    }

    /**
     * @see DatastoreSchemaClass#getLOID()
     */
    public long getLOID() {
        return _loid;
    }

    /**
     * @see DatastoreSchemaClass#getStatus()
     */
    public int getStatus() {
        return _status;
    }

    /**
     * @see DatastoreSchemaClass#setMemoryLength()
     */
    public void setMemoryLength(int len) {
        // Unlike the auxiliary setters, this one does not call setEvolved, so the change state is
        // left as it was.
        _memoryLength = len;
    }

    /**
     * @see DatastoreSchemaClass#getStorageSegment()
     */
    public int getStorageSegment() {
        return _storageSegment;
    }

    /**
     * @see DatastoreSchemaClass#setStorageSegment()
     */
    public void setStorageSegment(int segment) {
        // Plain assignment without setEvolved; the same holds for setStorageClass and
        // setPreviousVersion.
        this._storageSegment = segment;
    }

    /**
     * @see DatastoreSchemaClass#setStorageClass()
     */
    public void setStorageClass(int cls) {
        this._storageClass = cls;
    }

    /**
     * @see DatastoreSchemaClass#setPreviousVersion()
     */
    public void setPreviousVersion(long loid) {
        _previousVersion = loid;
    }

    /**
     * @see DatastoreSchemaClass#getPreviousVersion()
     */
    public long getPreviousVersion() {
        return _previousVersion;
    }

    void setAuxiliaryInfo(String info) {
        // Each of these three setters calls setEvolved after assigning, which also resets
        // _storageClass to -1.
        _auxiliaryInfo = info;
        setEvolved();
    }

    void setAuxiliaryObject(long loid) {
        _auxiliaryObject = loid;
        setEvolved();
    }

    void setDefaultValue(byte[] bytes) {
        _defaultValue = bytes;
        setEvolved();
    }

    // ==========================================================================================
    // Overridden AbstractSchemaClass methods
    // ==========================================================================================

    /**
     * @see AbstractSchemaClass#getQueryTypeCode()
     */
    public int getQueryTypeCode() {
        return 10;
    }

    public int getDynamicFieldCount() {
        return _dynamicFieldCount;
    }

    /**
     * @see DatastoreSchemaClass#getSuperClasses()
     */
    public DatastoreSchemaClass[] getSuperClasses() {
        // The typed array passed to toArray makes the result a DatastoreSchemaClass[] rather than
        // Object[].
        DatastoreSchemaClass[] classes = (DatastoreSchemaClass[])
                _superClasses.toArray(new DatastoreSchemaClass[_superClasses.size()]);
        return classes;
    }

    public void setSuperClasses(DatastoreSchemaClassImpl[] superclasses) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "setSuperClasses", // $NON-NLS-1$
                new Object[]{this, new Integer(superclasses != null ? superclasses.length : 0)});
        }
        // Replaces the whole list; a null argument leaves the class with no superclasses. This
        // setter does not call setEvolved.
        _superClasses.clear();
        if (superclasses != null) {
            _superClasses.addAll(Arrays.asList(superclasses));
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "setSuperClasses");
        }
    }

    /**
     * @see DatastoreSchemaClass#isAssignableFrom(DatastoreSchemaClass)
     */
    public boolean isAssignableFrom(DatastoreSchemaClass cls) {
        // The argument is cast to AbstractSchemaClass, so any DatastoreSchemaClass that is not one
        // throws ClassCastException.
        return super.isAssignableFrom((AbstractSchemaClass) cls);
    }

    public boolean isDirectSubclass(DatastoreSchemaClass cls) {
        // Tests whether this class is a direct subclass of cls by looking for this loid in cls's
        // subclass loids; for example, if cls lists [5, 9] and this loid is 9, the result is true.
        long[] subClasses = cls.getSubClasses();
        for(int i = 0;i < subClasses.length;i++) {
            if(subClasses[i] == _loid) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see DatastoreSchemaClass#getSubClasses()
     */
    public long[] getSubClasses() {
        return _subClasses;
    }

    public void setSubClasses(long[] loids) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "setSubClasses", new Object[] {this, PackageHelper.asString(loids)}); // $NON-NLS-1$
        }
        // The array is stored as given and the state is not changed.
        _subClasses = loids;
    }

    public void addSubClass(long loid) {
        if(LOGGING) {
            LOGGER.entering(LOGNAME, "addSubClass", PackageHelper.asString(loid)); // $NON-NLS-1$
        }
        // Grows the array by one each time and appends at the end, e.g. [3, 7] plus 8 gives [3, 7,
        // 8]; there is no duplicate check.
        if(_subClasses == null) {
            _subClasses = new long[]{loid};
        }
        else {
            long[] array = new long[_subClasses.length + 1];
            System.arraycopy(_subClasses, 0, array, 0, _subClasses.length);
            array[_subClasses.length] = loid;
            _subClasses = array;
        }
        // Adding a subclass counts as a structural change.
        setEvolved();
        if(LOGGING) {
            LOGGER.exiting(LOGNAME, "addSubClass", PackageHelper.asString(_subClasses)); // $NON-NLS-1$
        }
    }

    public void removeSubClass(long loid) {
        if(LOGGING) {
            LOGGER.entering(LOGNAME, "removeSubClass", PackageHelper.asString(loid)); // $NON-NLS-1$
        }
        // Only the first matching loid is removed; if none matches, the array and the change state
        // are left untouched.
        int idx = -1;
        for(int i = 0;i < _subClasses.length && idx == -1;i++) {
            if(_subClasses[i] == loid) {
                idx = i;
            }
        }
        if(idx != -1) {
            // Entries at or after the removed index shift left by one; removing 7 from [3, 7, 8]
            // finds idx 1, then fills array[0] from [0] and array[1] from [2], giving [3, 8].
            long[] array = new long[_subClasses.length - 1];
            for(int i = 0;i < array.length;i++) {
                array[i] = _subClasses[i >= idx ? i + 1 : i];
            }
            _subClasses = array;
            setEvolved();
        }
        if(LOGGING) {
            LOGGER.exiting(LOGNAME, "removeSubClass", PackageHelper.asString(_subClasses)); // $NON-NLS-1$
        }
    }

    /**
     * @see DatastoreSchemaClass#addSuperClass(DatastoreSchemaClass)
     */
    public void addSuperClass(DatastoreSchemaClass superClass) {
        if(LOGGING) {
            LOGGER.entering(LOGNAME, "addSuperClass", superClass); // $NON-NLS-1$
        }
        // Marks the class evolved even if the superclass list already held this class.
        _superClasses.add(superClass);
        setEvolved();
        if(LOGGING) {
            LOGGER.exiting(LOGNAME, "addSuperClass", new Integer(_superClasses.size())); // $NON-NLS-1$
        }
    }

    /**
     * @see DatastoreSchemaClass#removeSuperClass(DatastoreSchemaClass)
     */
    public void removeSuperClass(DatastoreSchemaClass superClass) {
        if(LOGGING) {
            LOGGER.entering(LOGNAME, "removeSuperClass", superClass); // $NON-NLS-1$
        }
        // setEvolved is called whether or not the superclass was actually present.
        _superClasses.remove(superClass);
        setEvolved();
        if(LOGGING) {
            LOGGER.exiting(LOGNAME, "removeSuperClass", new Integer(_superClasses.size())); // $NON-NLS-1$
        }
    }

    /**
     * @see DatastoreSchemaClass#getDeclaredFields()
     */
    public DatastoreSchemaField[] getDeclaredFields() {
        // Only plain declared fields are returned; synthetic, aggregate and timestamp fields never
        // reach _declaredFields.
        DatastoreSchemaField[] fields = (DatastoreSchemaField[])
                _declaredFields.toArray(new DatastoreSchemaField[_declaredFields.size()]);
        return fields;
    }

    /**
     * @see DatastoreSchemaClass#getInheritedFields()
     */
    public DatastoreSchemaField[] getInheritedFields() {
        DatastoreSchemaField[] fields = (DatastoreSchemaField[])
                _inheritedFields.toArray(new DatastoreSchemaField[_inheritedFields.size()]);
        return fields;
    }

    /**
     * @see DatastoreSchemaClass#getFields()
     */
    public DatastoreSchemaField[] getFields() {
        // Inherited fields come first, then declared ones, matching the split made in addField and
        // setFields; special fields are excluded, unlike getAllFields.
        DatastoreSchemaField[] fields =
                new DatastoreSchemaField[_inheritedFields.size() + _declaredFields.size()];
        System.arraycopy(_inheritedFields.toArray(), 0, fields, 0, _inheritedFields.size());
        System.arraycopy(_declaredFields.toArray(), 0, fields, _inheritedFields.size(), _declaredFields.size());
        return fields;
    }

    /**
     * @see DatastoreSchemaClass#getAllFields()
     */
    public DatastoreSchemaField[] getAllFields() {
        // Returns every field in _fields order, including synthetic, aggregate and timestamp
        // fields.
        DatastoreSchemaField[] fields = (DatastoreSchemaField[])
                _fields.toArray(new DatastoreSchemaField[_fields.size()]);
        return fields;
    }

    /**
     * @see DatastoreSchemaClass#getField(String)
     */
    public DatastoreSchemaField getField(String name) {
        // Looks the name up as a qualified name through the inherited field lookup.
        DatastoreSchemaField field = (DatastoreSchemaField) getFieldByQualifiedName(name);
        return field;
    }

    /**
     * @see DatastoreSchemaClass#getField(String, String)
     */
    public DatastoreSchemaField getField(String declarinClassName, String fieldName) {
        // Builds the qualified key as class, "::", field; for example "Person" and "age" give
        // "Person::age". String.valueOf turns a null class name into the text "null".
        String qualifiedName = new StringBuilder(String.valueOf(declarinClassName)).append("::").append(fieldName).toString();
        return getField(qualifiedName);
    }

    /**
     * Returns only the fields declared in this class.
     *
     * @see DatastoreSchemaClass#getDeclaredField(String)
     */
    public DatastoreSchemaField getDeclaredField(String name) {
        // Aggregate and synthetic names are first reduced to the name of the owning declared
        // field, since only owners are kept in _declaredFields.
        String fieldName = name;
        // The aggregate test runs first, so a name that is both aggregate and synthetic is
        // resolved through the aggregate branch.
        if(AbstractSchemaField.isAggregateName(name)) {
            fieldName = AbstractSchemaField.getNameOfAggregateOwner(name);
        }
        else if(AbstractSchemaField.isSyntheticName(name)) {
            fieldName = AbstractSchemaField.getNameOfSyntheticOwner(name);
        }
        for(Iterator iter = _declaredFields.iterator();iter.hasNext();) {
            DatastoreSchemaFieldImpl field = (DatastoreSchemaFieldImpl) iter.next();
            if(field.getName().equals(fieldName)) {
                if(AbstractSchemaField.isAggregateName(name)) {
                    // For an aggregate name that also carries a synthetic part, the synthetic part
                    // is stripped to find the aggregate, and the synthetic field is then taken
                    // from that aggregate.
                    String aggregateName = name;
                    if(AbstractSchemaField.isSyntheticName(name)) {
                        aggregateName = AbstractSchemaField.getNameOfSyntheticOwner(name);
                    }
                    for(Iterator aggregates = field._aggregateFields.iterator();aggregates.hasNext();) {
                        DatastoreSchemaFieldImpl aggregateField = (DatastoreSchemaFieldImpl) aggregates.next();
                        if(aggregateField.getName().equals(aggregateName)) {
                            if(AbstractSchemaField.isSyntheticName(name)) {
                                return (DatastoreSchemaField)aggregateField.getSyntheticField(AbstractSchemaField.getSyntheticType(name));
                            }
                            else {
                                return aggregateField;
                            }
                        }
                    }
                    // The owner matched but none of its aggregates did, so the search ends here
                    // instead of trying later declared fields.
                    return null;
                }
                else if(AbstractSchemaField.isSyntheticName(name)) {
                    return (DatastoreSchemaField)field.getSyntheticField(AbstractSchemaField.getSyntheticType(name));
                }
                else {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * @see DatastoreSchemaClass#findField(String)
     */
    public DatastoreSchemaField findField(String name) {
        // Delegates to the base class search by simple name.
        DatastoreSchemaField field = (DatastoreSchemaField) findFieldByName(name);
        return field;
    }

    /**
     * @see DatastoreSchemaClass#indexOf(DatastoreSchemaField)
     * @param field
     * @return the index of the field.
     */
    public int indexOf(DatastoreSchemaField field) {
        // Compares by reference, not equals, so only the exact field object held in _fields is
        // found; returns -1 otherwise.
        for(int i = 0;i < _fields.size();i++) {
            if(_fields.get(i) == field) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces all fields of the class and recomputes the storage offsets.
     */
    public void setFields(DatastoreSchemaFieldImpl[] fields) {
        if(LOGGING) {
            LOGGER.entering(LOGNAME, "setFields", new Integer(fields != null ? fields.length : 0)); // $NON-NLS-1$
        }
        // All derived collections and counters are reset together so none keeps entries from the
        // previous field set.
        _fields.clear();
        _fieldMap.clear();
        _declaredFields.clear();
        _inheritedFields.clear();
        _fieldsWithInitialValue.clear();
        _dynamicFieldCount = 0;
        // _storageLength is rebuilt below as the running sum of field lengths.
        _storageLength = 0;
        if(fields != null) {
            for(int i = 0;i < fields.length;i++) {
                _fields.add(fields[i]);
                // Every field, special ones included, goes into _fields and the qualified-name
                // map.
                _fieldMap.put(fields[i].getQualifiedName(), fields[i]);

                if(fields[i].isSyntheticField()) {
                    if(LOGGING) {
                        LOGGER.log(Level.FINEST, "Ignoring synthetic field [{0}]", fields[i]); // $NON-NLS-1$
                    }
                }
                else if(fields[i].isAggregateField()) {
                    if(LOGGING) {
                        LOGGER.log(Level.FINEST, "Ignoring aggregate field [{0}]", fields[i]); // $NON-NLS-1$
                    }
                }
                else if(fields[i].isTimestampField()) {
                    if(LOGGING) {
                        LOGGER.log(Level.FINEST, "Setting timestamp field [{0}]", fields[i]); // $NON-NLS-1$
                    }
                    // A timestamp field is remembered for getTimestampField and the instance
                    // builders but is not added to declared or inherited fields; unlike addField,
                    // this path does not touch the status flags or the change state.
                    _timestampField = fields[i];
                }
                else {
                    if(!fields[i].isInherited()) {
                        if(LOGGING) {
                            LOGGER.log(Level.FINEST, "Adding [{0}] to owned fields", fields[i]); // $NON-NLS-1$
                        }
                        _declaredFields.add(fields[i]);
                    }
                    else {
                        if(LOGGING) {
                            LOGGER.log(Level.FINEST, "Adding [{0}] to inherited fields", fields[i]); // $NON-NLS-1$
                        }
                        _inheritedFields.add(fields[i]);
                    }
                }

                // Any field with a non-null initial value, of any kind, is collected for
                // newInstance and newAggregateInstance.
                if(fields[i].getInitialValue() != null) {
                    _fieldsWithInitialValue.add(fields[i]);
                    if(LOGGING) {
                        LOGGER.log(Level.FINEST, "Field has an initial value, there are [{0}] fields with initial values", // $NON-NLS-1$
                            new Integer(_fieldsWithInitialValue.size()));
                    }
                }
                if(fields[i].getCardinality() != SchemaFieldConstants.SINGLE_CARDINALITY) {
                    _dynamicFieldCount++;
                    if(LOGGING) {
                        LOGGER.log(Level.FINEST, "Field is dynamic, there are [{0}] dynamic fields", // $NON-NLS-1$
                            new Integer(_dynamicFieldCount));
                    }
                }
                // Offsets are laid out in array order; for fields of storage length 4 and 8 the
                // offsets become 0 and 4 and _storageLength ends at 12. Synthetic and aggregate
                // fields take space in this layout too.
                fields[i]._storageOffset = _storageLength;
                if(LOGGING) {
                    LOGGER.log(Level.FINEST, "Storage offset for field [{0}] is [{1}]", // $NON-NLS-1$
                        new Object[]{fields[i], new Integer(fields[i]._storageOffset)});
                }
                _storageLength += fields[i]._storageLength;
            }
        }
        if(LOGGING) {
            LOGGER.exiting(LOGNAME, "setFields"); // $NON-NLS-1$
        }
    }

    public DatastoreSchemaField getTimestampField() {
        // Set only by setFields; null when the last field set had no timestamp field.
        return (DatastoreSchemaField) _timestampField;
    }

    /**
     * @see AbstractSchemaClass#getMethods()
     */
    public DatastoreSchemaMethod[] getMethods() {
        // Always an empty array here, since _methods is never filled.
        DatastoreSchemaMethod[] methods = (DatastoreSchemaMethod[])
                _methods.toArray(new DatastoreSchemaMethod[_methods.size()]);
        return methods;
    }

    /**
     * @see DatastoreSchemaObject#isNew()
     */
    public boolean isNew() {
        // _state holds a single value, not combined bits, so exactly one of isNew, isEvolved and
        // isDeleted can be true, or none when clean.
        if(_state == 1) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * @see DatastoreSchemaObject#isEvolved()
     */
    public boolean isEvolved() {
        if(_state == 2) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * @see DatastoreSchemaObject#isDeleted()
     */
    public boolean isDeleted() {
        if(_state == 4) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * @see DatastoreSchemaObject#setNew()
     */
    public void setNew() {
        // Only a clean or already new class becomes new; an evolved or deleted class keeps its
        // state.
        if(!isEvolved() && !isDeleted()) {
            _state = 1;
        }
    }

    public void setEvolved() {
        // A new class stays new and a deleted class stays deleted; only a clean or evolved class
        // becomes evolved.
        if (!isNew() && !isDeleted()) {
            _state = 2;
        }
        // The storage class is reset in every case, including for new and deleted classes.
        _storageClass = -1;
    }

    public void setDeleted() {
        // Deletion overrides any previous state.
        _state = 4;
    }

    public void setClean() {
        _state = 0;
    }

    /**
     * @see AbstractSchemaClass#newInstance(DatastoreManager)
     */
    public DatastoreObject newInstance(DatastoreManager datastore) {
        if(LOGGING) {
            LOGGER.entering(LOGNAME, "newInstance"); // $NON-NLS-1$
        }
        // Each call asks the datastore for a fresh loid for the object.
        DatastoreInfo di = _model.getDatastoreInfo();
        DatastoreObject obj = new DatastoreObject(datastore.getNewLoid(di), this, di);
        if(_timestampField != null) {
            // A timestamped class starts its objects at timestamp 1.
            obj.setTimestamp(1);
        }
        obj.allocate();
        // Initial values are written only after allocate and setIsNew, and only for fields
        // collected by addField or setFields.
        obj.setIsNew(true);

        if(_fieldsWithInitialValue.size() > 0) {
            if(LOGGING) {
                LOGGER.log(Level.FINER, "Setting default values for [{0}] fields", // $NON-NLS-1$
                    new Integer(_fieldsWithInitialValue.size()));
            }
            for(Iterator iter = _fieldsWithInitialValue.iterator();iter.hasNext();) {
                DatastoreSchemaField field = (DatastoreSchemaField) iter.next();
                obj.writeInitialValue(field);
            }
        }
        if(LOGGING) {
            LOGGER.exiting(LOGNAME, "newInstance"); // $NON-NLS-1$
        }

        return obj;
    }

    /**
     * @see AbstractSchemaClass#getInstance(DatastoreManager, long, boolean)
     */
    public DatastoreObject getInstance(DatastoreManager datastore, long loid, boolean isNew) {
        if(LOGGING) {
            LOGGER.entering(LOGNAME, "getInstance(loid, isNew)", new Object[]{PackageHelper.asString(loid), new Boolean(isNew)}); // $NON-NLS-1$
        }
        // Uses the given loid instead of requesting one, and writes no initial values, unlike
        // newInstance.
        DatastoreObject obj = new DatastoreObject(loid, this, _model.getDatastoreInfo());
        obj.allocate();
        obj.setIsNew(isNew);
        if(_timestampField != null) {
            obj.setTimestamp(1);
        }
        if(LOGGING) {
            LOGGER.exiting(LOGNAME, "getInstance"); // $NON-NLS-1$
        }
        return obj;
    }

    public DatastoreObject newAggregateInstance(DatastoreManager datastore) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "newAggregateInstance"); // $NON-NLS-1$
        }
        // Built without a loid or datastore info, and no timestamp is set even if the class has a
        // timestamp field.
        DatastoreObject obj = new DatastoreObject(this);
        obj.allocate();
        if (_fieldsWithInitialValue.size() > 0) {
            if (LOGGING) {
                LOGGER.log(Level.FINER, "Setting default values for [{0}] fields", // $NON-NLS-1$
                        new Integer(_fieldsWithInitialValue.size()));
            }
            for (Iterator iter = _fieldsWithInitialValue.iterator(); iter.hasNext();) {
                DatastoreSchemaField field = (DatastoreSchemaField) iter.next();
                obj.writeInitialValue(field);
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "newAggregateInstance"); // $NON-NLS-1$
        }
        return obj;
    }

    public UserSchemaClass getUserSchemaClass() {
        return _userSchemaClass;
    }

    public void setUserSchemaClass(UserSchemaClass obj) {
        _userSchemaClass = obj;
    }

    public DatastoreObject toDatastoreObject() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "toDatastoreObject", this); // $NON-NLS-1$
        }
        // The class itself is stored as an object of the system class schema under its own loid.
        DatastoreObject obj = new DatastoreObject(_loid,
                SystemSchemaClass.CLASS, _model.getDatastoreInfo());
        obj.setIsSchema(true);
        // A deleted class produces only a deletion marker with no attribute data, and its _state
        // stays 4.
        if (_state == 4) {
            obj.setIsDeleted(true);
        }
        else {
            obj.allocate();
            // Must be read before _state is reset at the end of this branch.
            obj.setIsNew(_state == 1);
            obj.writeString(DatastoreSchemaClassConstants.INDEX_NAME, _name, false, true);
            obj.writeDynamicType(DatastoreSchemaClassConstants.INDEX_SUPER_CLASSES,
                    new DynamicType(getLOIDs(_superClasses)));
            obj.writeDynamicType(DatastoreSchemaClassConstants.INDEX_SUB_CLASSES,
                    new DynamicType(_subClasses));
            obj.writeInt(DatastoreSchemaClassConstants.INDEX_NUM_FIELDS, _fields.size());
            obj.writeDynamicType(DatastoreSchemaClassConstants.INDEX_FIELDS,
                    new DynamicType(getLOIDs(_fields)));
            obj.writeInt(DatastoreSchemaClassConstants.INDEX_NUM_METHODS, _methods.size());
            obj.writeDynamicType(DatastoreSchemaClassConstants.INDEX_METHODS,
                    new DynamicType(getLOIDs(_methods)));
            obj.writeDynamicType(DatastoreSchemaClassConstants.INDEX_DEFAULT_VALUE, new DynamicType(_defaultValue));
            obj.writeInt(DatastoreSchemaClassConstants.INDEX_MEM_LENGTH, _memoryLength);
            obj.writeInt(DatastoreSchemaClassConstants.INDEX_STORAGE_LENGTH, _storageLength);
            obj.writeInt(DatastoreSchemaClassConstants.INDEX_STATUS, _status);
            obj.writeInt(DatastoreSchemaClassConstants.INDEX_STORAGE_SEGMENT, _storageSegment);
            obj.writeInt(DatastoreSchemaClassConstants.INDEX_STORAGE_CLASS, _storageClass);
            obj.writeString(DatastoreSchemaClassConstants.INDEX_AUX_INFO, _auxiliaryInfo, false, true);
            obj.writeLOID(DatastoreSchemaClassConstants.INDEX_AUX_OBJECT, _auxiliaryObject);
            obj.writeLong(DatastoreSchemaClassConstants.INDEX_PREV_VERSION, _previousVersion);
            // Serializing counts as saving: the class becomes clean, so a second call reports
            // isNew false.
            _state = 0;
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "toDatastoreObject"); // $NON-NLS-1$
        }
        return obj;
    }

    // ==========================================================================================
    // Overridden java.lang.Object methods
    // ==========================================================================================

    @Override
    public String toString() {
        // Produces the name followed by the loid in braces, e.g. Person{loid=...} with the loid
        // formatted by PackageHelper.asString.
        StringBuffer buffer = new StringBuffer(_name);
        buffer.append("{loid="); // $NON-NLS-1$
        buffer.append(PackageHelper.asString(_loid));
        buffer.append('}');
        return buffer.toString();
    }

    /**
     * Two schema classes are equal when they have the same loid.
     *
     * @param obj the object to compare
     * @return true if obj is equal to this;
     *         false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        // Identity short-cut before the loid comparison.
        if(this == obj) {
            return true;
        }
        if(obj instanceof DatastoreSchemaClassImpl) {
            // Two distinct instances with the same loid are equal even if their names or fields
            // differ.
            if(_loid == ((DatastoreSchemaClassImpl) obj)._loid) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Derived from the loid alone, so it agrees with equals.
        return LoidUtil.hashCode(_loid);
    }

    // ==========================================================================================
    // Protected methods
    // ==========================================================================================

    @Override
    protected boolean addField(AbstractSchemaField field) {
        boolean success = false;
        if(LOGGING) {
            LOGGER.entering(LOGNAME, "addField", field); // $NON-NLS-1$
        }
        // The base class decides whether the field is accepted; if it refuses, nothing here
        // changes and false is returned.
        if(super.addField(field)) {

            if(field.isSyntheticField()) {
                if(LOGGING) {
                    LOGGER.log(Level.FINEST, "Ignoring synthetic field [{0}]", field); // $NON-NLS-1$
                }
            }
            else if(field.isAggregateField()) {
                if(LOGGING) {
                    LOGGER.log(Level.FINEST, "Ignoring aggregate field [{0}]", field); // $NON-NLS-1$
                }
            }
            else if(field.isTimestampField()) {
                if(LOGGING) {
                    LOGGER.log(Level.FINEST, "Setting status for timestamp field [{0}]", field); // $NON-NLS-1$
                }
                // Only the status flag is set here; _timestampField is assigned only in setFields.
                _status |= DatastoreSchemaClassImpl.TIMESTAMPED_CLASS_FLAG;
            }
            else {
                if(!field.isInherited()) {
                    if(LOGGING) {
                        LOGGER.log(Level.FINEST, "Adding [{0}] to owned fields", field); // $NON-NLS-1$
                    }
                    _declaredFields.add(field);
                }
                else {
                    if(LOGGING) {
                        LOGGER.log(Level.FINEST, "Adding [{0}] to inherited fields", field); // $NON-NLS-1$
                    }
                    _inheritedFields.add(field);
                }
            }

            // Same initial-value and cardinality bookkeeping as setFields, applied to one field.
            if(field.getInitialValue() != null) {
                _fieldsWithInitialValue.add(field);
                if(LOGGING) {
                    LOGGER.log(Level.FINEST, "Field has an initial value, there are [{0}] fields with initial values", // $NON-NLS-1$
                        new Integer(_fieldsWithInitialValue.size()));
                }
            }
            if(field.getCardinality() != SchemaFieldConstants.SINGLE_CARDINALITY) {
                _dynamicFieldCount++;
                if(LOGGING) {
                    LOGGER.log(Level.FINEST, "Field is dynamic, there are [{0}] dynamic fields", // $NON-NLS-1$
                        new Integer(_dynamicFieldCount));
                }
            }

            success = true;
            // A successful add marks the class evolved, which also resets its storage class.
            setEvolved();
        }
        if(LOGGING) {
            LOGGER.exiting(LOGNAME, "addField", new Integer(_fields.size())); // $NON-NLS-1$
        }
        return success;
    }

    @Override
    protected boolean removeField(AbstractSchemaField field) {
        if(LOGGING) {
            LOGGER.entering(LOGNAME, "removeField", field); // $NON-NLS-1$
        }
        boolean success = false;
        // Reverses addField only when the base class actually removed the field.
        if(super.removeField(field)) {
            if(field.isTimestampField()) {
                if(LOGGING) {
                    LOGGER.log(Level.FINEST, "Removing status for timestamp field [{0}]", field); // $NON-NLS-1$
                }
                // Clears only the TIMESTAMPED bit and leaves the other status bits as they were.
                _status &= ~DatastoreSchemaClassImpl.TIMESTAMPED_CLASS_FLAG;
            }
            else {
                // Removing a synthetic or aggregate field from these lists changes nothing, since
                // addField never placed them there.
                if(field.isInherited()) {
                    _inheritedFields.remove(field);
                }
                else {
                    _declaredFields.remove(field);
                }
            }
            if(field.getInitialValue() != null) {
                _fieldsWithInitialValue.remove(field);
                if(LOGGING) {
                    LOGGER.log(Level.FINEST, "Removing inital value for field [{0}]", field); // $NON-NLS-1$
                }
            }
            if(field.getCardinality() != SchemaFieldConstants.SINGLE_CARDINALITY) {
                // Mirrors the increment in addField, so adds and removes of the same field keep
                // the count balanced.
                _dynamicFieldCount--;
            }

            success = true;
            setEvolved();
        }
        if(LOGGING) {
            LOGGER.exiting(LOGNAME, "removeField", new Boolean(success)); // $NON-NLS-1$
        }
        return success;
    }

    /**
     * @param name the name to set
     */
    void setName(String name) {
        if(LOGGING) {
            LOGGER.entering(LOGNAME, "setName", name); // $NON-NLS-1$
        }
        // The map is rebuilt after the name changes so each field's key is taken fresh from
        // getQualifiedName.
        this._name = name;
        rebuildFieldMap();
        setEvolved();
        if(LOGGING) {
            LOGGER.exiting(LOGNAME, "setName"); // $NON-NLS-1$
        }
    }

    void renameField(DatastoreSchemaFieldImpl field, String name) {
        if(LOGGING) {
            LOGGER.entering(LOGNAME, "renameField", new Object[] {field, name}); // $NON-NLS-1$
        }
        // The old key must be removed before setName, because afterwards getQualifiedName returns
        // the new key and the stale entry could no longer be found.
        _fieldMap.remove(field.getQualifiedName());
        field.setName(name);
        _fieldMap.put(field.getQualifiedName(), field);
        // rename any synthetic fields
        for(int i = 1;i <= 4;i++) {
            // Checks each synthetic type 1 to 4 and renames any present synthetic field after the
            // new owner name, moving its map entry the same way.
            DatastoreSchemaFieldImpl syntheticField = (DatastoreSchemaFieldImpl) field.getSyntheticField(i);
            if(syntheticField != null) {
                _fieldMap.remove(syntheticField.getQualifiedName());
                syntheticField.setName(AbstractSchemaField.getNameForSyntheticField(name, AbstractSchemaField.getSyntheticType(syntheticField.getName())));
                _fieldMap.put(syntheticField.getQualifiedName(), syntheticField);
            }
        }
        // rename any aggregate fields that are not synthetic fields
        DatastoreSchemaFieldImpl aggregate;
        // Non-synthetic aggregate fields are renamed by recursing, so their own synthetic fields
        // and nested aggregates are renamed too.
        for(Iterator iter = field._aggregateFields.iterator();iter.hasNext();) {
            aggregate = (DatastoreSchemaFieldImpl) iter.next();
            if(!aggregate.isSyntheticField()) {
                renameField(aggregate, AbstractSchemaField.getNameForAggregateField(name, AbstractSchemaField.getAggregateName(aggregate.getName())));
            }
        }
        if(LOGGING) {
            LOGGER.exiting(LOGNAME, "renameField"); // $NON-NLS-1$
        }
    }

    AbstractSchemaField pushDownFieldFromSuperClass(DatastoreSchemaFieldImpl field) {
        if(LOGGING) {
            LOGGER.entering(LOGNAME, "pushDownFieldFromSuperClass", new Object[] {field}); // $NON-NLS-1$
        }
        // The old base field is captured before setBaseField overwrites it and is returned to the
        // caller.
        AbstractSchemaField oldBaseField = field.getBaseField();
        _inheritedFields.remove(field);
        // A field that is its own base field counts as declared here.
        field.setBaseField(field);
        _declaredFields.add(field);
        // Map keys are rebuilt and the field moved in _fields after the list change, so both
        // reflect its new declared status.
        rebuildFieldMap();
        adjustFieldPos(field);
        setEvolved();
        if(LOGGING) {
            LOGGER.exiting(LOGNAME, "pushDownFieldFromSuperClass"); // $NON-NLS-1$
        }
        return oldBaseField;
    }

    void pullUpFieldToSuperClass(DatastoreSchemaFieldImpl field, DatastoreSchemaFieldImpl inheritedField) {
        if(LOGGING) {
            LOGGER.entering(LOGNAME, "pullUpFieldToSuperClass", new Object[] {field, inheritedField}); // $NON-NLS-1$
        }
        // Reverse of pushDownFieldFromSuperClass: the field leaves the declared list and takes
        // inheritedField as its base.
        _declaredFields.remove(field);
        field.setBaseField(inheritedField);
        _inheritedFields.add(field);
        rebuildFieldMap();
        adjustFieldPos(field);
        setEvolved();
        if(LOGGING) {
            LOGGER.exiting(LOGNAME, "pullUpFieldToSuperClass"); // $NON-NLS-1$
        }
    }

    void adjustFieldPos(AbstractSchemaField field) {
        // The new position is computed while the field is still in _fields, then the field is
        // removed and reinserted there.
        int pos = calculateFieldPos(field);
        _fields.remove(field);
        insertField(pos, field);

        AbstractSchemaField aggregateField;
        // Each synthetic field and each aggregate field of the moved field is repositioned the
        // same way, so they follow their owner.
        for(int i = 0;i < field._syntheticFields.length;i++) {
            if(field._syntheticFields[i] != null) {
                pos = calculateFieldPos(field._syntheticFields[i]);
                _fields.remove(field._syntheticFields[i]);
                insertField(pos, field._syntheticFields[i]);
            }
        }
        for(Iterator iter = field._aggregateFields.iterator();iter.hasNext();) {
            aggregateField = (AbstractSchemaField) iter.next();
            pos = calculateFieldPos(aggregateField);
            _fields.remove(aggregateField);
            insertField(pos, aggregateField);
        }
    }

    void rebuildFieldMap() {
        if(LOGGING) {
            LOGGER.entering(LOGNAME, "rebuildFieldMap"); // $NON-NLS-1$
        }
        // Rebuilds every key from scratch instead of patching entries.
        _fieldMap.clear();
        for(Iterator iter = _fields.iterator();iter.hasNext();) {
            DatastoreSchemaFieldImpl field = (DatastoreSchemaFieldImpl) iter.next();
            // Clearing the cached qualified name makes getQualifiedName build the key from the
            // current names.
            field._qualifiedName = null;
            _fieldMap.put(field.getQualifiedName(), field);
        }
        if(LOGGING) {
            LOGGER.exiting(LOGNAME, "rebuildFieldMap", new Integer(_fields.size())); // $NON-NLS-1$
        }
    }

    long[] getLOIDs(Object[] elements) {
        // Keeps the element order: loids[i] is the loid of elements[i].
        long[] loids = new long[elements.length];
        for(int i = 0;i < elements.length;i++) {
            loids[i] = ((DatastoreSchemaObject) elements[i]).getLOID();
        }
        return loids;
    }

    private long[] getLOIDs(Collection elements) {
        long[] loids = null;
        // An empty collection yields null rather than an empty array; otherwise loids follow the
        // collection's iteration order.
        if(elements.size() > 0) {
            loids = new long[elements.size()];
            Iterator iter = elements.iterator();
            int i = 0;
            while(iter.hasNext()) {
                loids[i] = ((DatastoreSchemaObject) iter.next()).getLOID();
                i++;
            }
        }
        return loids;
    }

    private static boolean contains(long[] loids, long loid) {
        for(int i = 0;i < loids.length;i++) {
            if(loids[i] == loid) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void setStorageOffset(AbstractSchemaField field, int offset) {
        ((DatastoreSchemaField) field).setStorageOffset(_storageLength);
        if(LOGGING) {
            LOGGER.log(Level.FINEST, "Storage offset for field is [{0}]", // $NON-NLS-1$
                new Integer(((DatastoreSchemaField) field).getStorageOffset()));
        }
    }

    @Override
    protected void setMemoryOffset(AbstractSchemaField field, int offset) {
        ((DatastoreSchemaField) field).setMemoryOffset(_memoryLength);
        if(LOGGING) {
            LOGGER.log(Level.FINEST, "Memory offset for field is [{0}]", // $NON-NLS-1$
                new Integer(((DatastoreSchemaField) field).getMemoryOffset()));
        }
    }

    /**
     * @see DatastoreSchemaClass#setIndexes(java.util.List)
     */
    public void setIndexes(List classIndexes) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "setIndexes", new Integer(classIndexes != null ? classIndexes.size() : 0)); // $NON-NLS-1$
        }
        
        // The old indexes are removed from the model before the new list replaces them, so the
        // model never holds both sets for this class.
        getSchemaModel().removeIndexes(this.indexes);
        
        // The caller's list object itself is stored, so later changes made through that reference
        // are seen by this class.
        this.indexes = classIndexes; 
        
        getSchemaModel().addIndexes(this.indexes);
        
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "setIndexes"); // $NON-NLS-1$
        }
    }
    
    public Collection getClassIndexes() {
        // A read-only view over the live list; later index changes show through it.
        return Collections.unmodifiableCollection(indexes);
    }
    
    /**
     * @see DatastoreSchemaClass#addIndex(DatastoreSchemaIndex)
     */
    public void addIndex(DatastoreSchemaIndex index) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addIndex"); // $NON-NLS-1$
        }
        
        // The index is added here first, then registered with the model.
        this.indexes.add(index);
        
        // register the index with the parent schema 
        getSchemaModel().addIndex(index);
        
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addIndex", new Integer(indexes.size())); // $NON-NLS-1$
        }
    }
    
    /**
     * @see DatastoreSchemaClass#removeIndex(DatastoreSchemaIndex)
     */
    public boolean removeIndex(DatastoreSchemaIndex index) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "removeIndex"); // $NON-NLS-1$
        }
        // Because of the short-circuit, the local list is changed only when the model removal
        // returned true; the result is true only when both removals succeed.
        boolean bRetValue = getSchemaModel().removeIndex(index) 
                    && indexes.remove(index);
        
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "removeIndex", new Integer(indexes.size())); // $NON-NLS-1$
        }
        return bRetValue;
    }
    
    
    /**
     * @see DatastoreSchemaClass#getIndex(String)
     */
    public DatastoreSchemaIndex getIndex(String indexName) {
        for (Iterator iter = indexes.iterator(); iter.hasNext();) {
            DatastoreSchemaIndex index = (DatastoreSchemaIndex) iter.next();
            // Indexes without a name are skipped; a null indexName therefore never matches.
            if (index.getIndexName() != null && 
                        index.getIndexName().equals(indexName)) {
                return index;
            }
        }
        
        return null;
    }
    
    /**
     * @see DatastoreSchemaClass#getIndex(DatastoreSchemaField, SchemaIndexType)
     */
    public DatastoreSchemaIndex getIndex(DatastoreSchemaField field, 
                SchemaIndexType type) {
        for (Iterator iter = indexes.iterator(); iter.hasNext();) {
            DatastoreSchemaIndex index = (DatastoreSchemaIndex) iter.next();
            // Only unnamed indexes over exactly one field are considered; a match needs both the
            // field and the index type to be equal.
            if (index.getIndexName() == null) {
                if (index.getIndexedSchemaFields().size() == 1) {
                    DatastoreSchemaField indexedField = 
                            (DatastoreSchemaField) index.getIndexedSchemaFields().get(0);
                    if (indexedField.equals(field) &&
                                type.equals(index.getIndexType())) {
                        return index;
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * @see DatastoreSchemaClass#isInternal()
     */
    public boolean isInternal() {
        // Exact match against the fixed set filled in the static block.
        return internalClasses.contains(getName());
    }
	

}
