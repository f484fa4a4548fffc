package com.bralevo.odbms.model;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.ByteUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  This contains the common logic used by all schema classes.
 *  This is subclassed to form {@link SchemaClass}.
 */
public abstract class AbstractSchemaClass {

    /** Convenience flag to determine if execution traces are enabled */
    static final boolean LOGGING = PackageHelper.isLogging();

    /** All logging output for this class goes here */
    private static final Logger LOGGER = PackageHelper.getLogger();

    /** qualified name of this class */
    private static final String LOGNAME = AbstractSchemaClass.class.getName();

    /** The list of super classes of this class, if any. */
    protected final List _superClasses = new ArrayList();

    /** The list of fields of this class, if any. */
    protected final List _fields = new ArrayList();

    /** Map of all fields */
    protected final Map _fieldMap = new HashMap();

    /** The name of this class. */
    protected String _name;

    /**
     *  The number of bytes necessary to store a copy of any
     *  instances of this type.
     */
    protected int _storageLength;

    /**
     *  The number of bytes necessary to hold a copy of any
     *  instances of this type in memory.
     */
    protected int _memoryLength;

    /**
     *  Bytes identifying the instance that makes up the default
     *  value for this type.
     */
    protected byte[] _defaultValue;

    /** auxiliary information */
    protected String _auxiliaryInfo;

    /** auxiliary object */
    protected long _auxiliaryObject;

    /** If this has a timestamp field, this will be that field, else null */
    protected AbstractSchemaField _timestampField;

    /** Cached inheritance depth; 0 until first computed. */
    private int _cachedInheritanceDepth = 0;


    //
    //  Public methods exposed via the API of subclasses
    //

    /**
     *  Return the name of this schema class.
     */
    public final String getName() {
        return _name;
    }

    /**
     *  Return the bytes of the default value for this schema class.
     */
    public final byte[] getDefaultValue() {
        return _defaultValue;
    }

    /**
     *  Gets the number of bytes required to store this local datastore type.
     */
    public final int getStorageLength() {
        return _storageLength;
    }

    /**
     *  Gets the auxiliary information that is need by the transcriber to
     *  process/transcribe this datatype.
     */
    public final String getAuxiliaryInfo() {
        return _auxiliaryInfo;
    }

    /**
     *  Gets the auxiliary object that is needed by the transcriber to
     *  process/transcribe this datatype. N.B., This will be 0
     *  until the transcriber attaches any auxiliary data.
     */
    public final long getAuxiliaryObject() {
        return _auxiliaryObject;
    }

    /**
     *  This will always return false.
     */
    public final boolean isPrimitive() {
        return false;
    }

    /**
     *  Return the number of bytes required for the memory represenatation of
     *  this datatype, including alignment padding.
     */
    public final int getMemoryLength() {
        return _memoryLength;
    }


    /**
     *  Returns a depth measurement in the inheritance heirarchy, ie
     *  how far from the top (=1) this type is. This will be one
     *  plus the maximum depth of all super classes.
     */
    public int getInheritanceDepth() {
        // The cache is filled on first call and never cleared, so adding a super class after the
        // first call leaves the old depth. With no super classes the depth is 1. With supers of
        // depth 1 and 3 it is 4.
        if (_cachedInheritanceDepth <= 0) {
            int superDepth = 0;
            Iterator iter = _superClasses.iterator();
            while (iter.hasNext()) {
                // Recursion follows the super class graph with no visited set, so a cycle among
                // super classes would never end.
                int val = ((AbstractSchemaClass)iter.next()).getInheritanceDepth();
                if (val > superDepth)
                    superDepth = val;
            }
            _cachedInheritanceDepth = superDepth + 1;
        }
        return _cachedInheritanceDepth;
    }



    //
    //  Protected methods that are common to SchemaClass and SchemaPrimitive
    //


    protected AbstractSchemaField findFieldByName(String name) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "findFieldByName", name);

        AbstractSchemaField field = null;
        // Searches from the end of the list so that a later field shadows an earlier one with the
        // same simple name. Null gaps in the list are skipped.
        for (int i = _fields.size()-1; i >= 0 && field == null; i--) {
            AbstractSchemaField next = (AbstractSchemaField)_fields.get(i);
            if (next != null && name.equals(next.getName()))
                field = next;
        }

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "findFieldByName", field);

        return field;
    }

    /** Lookup based on full qualified name. This can return null */
    protected AbstractSchemaField getFieldByQualifiedName(String name) {
        AbstractSchemaField field = (AbstractSchemaField) _fieldMap.get(name);
        return field;
    }


    /**
     *  Add a field to this class. This will insert the specified
     *  field to the end of the local field list if it is not
     *  inherited, or else at the position of its base field.
     *
     *  @param field field to add to this class
     *  @return true if the field was added; a field that is already
     *  defined causes a ModelException
     */
    protected boolean addField(AbstractSchemaField field) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "addField", field);

        boolean added = false;

        // The owning class must be set before getQualifiedName is called. A declared field's
        // qualified name comes from its base field's class, which is this class.
        field.setSchemaClass(this);

        // check unique
        if (!_fieldMap.containsKey(field.getQualifiedName())) {
            AbstractSchemaClass declaringClass = field.getDeclaringClass();

            // add to field map for fast lookup
            _fieldMap.put(field.getQualifiedName(), field);

            // add to field list
            if (declaringClass == this) {
                // The timestamp field is always put at index 0 of the declared fields, ahead of
                // any that were added before it. Offsets are then recomputed for all fields.
                if (field.isTimestampField()) {
                    if (_fields.isEmpty())
                        appendField(field);
                    else
                        insertField(0, field);
                    if (LOGGING)
                        LOGGER.log(Level.FINEST, "Setting timestamp field [{0}]", field);
                    _timestampField = field;
                } else {
                    appendField(field);
                }
            } else {
                // An inherited field takes the same index as its base field in the declaring
                // class, so a field keeps one slot across the hierarchy.
                int pos = calculateFieldPos(field);
                // Declared fields that already sit at or before pos are pushed right with null
                // gaps, so pos is free for the inherited field.
                shiftDeclaredFields(pos);
                insertField(pos, field);
            }

            if (LOGGING)
                LOGGER.log(Level.FINEST, "Added field [{0}] to class [{1}], there are now [{2}] fields",
                                                  new Object[] { field.getQualifiedName(), _name, new Integer(_fields.size()) });

            // need to add in synthetic and aggregate fields
            for (int i = 0; i < field._syntheticFields.length; i++) {
                if (field._syntheticFields[i] != null) {
                    if (LOGGING)
                        LOGGER.log(Level.FINEST, "Adding synthetic field [{0}]",
                                   field._syntheticFields[i]);
                    addField(field._syntheticFields[i]);
                }
            }

            Iterator iter = field._aggregateFields.iterator();
            while (iter.hasNext()) {
                AbstractSchemaField aggregate = (AbstractSchemaField)iter.next();

                if (LOGGING)
                    LOGGER.log(Level.FINEST, "Adding aggregate field [{0}]", aggregate);
                // A synthetic aggregate is skipped here because its owner adds it through its own
                // synthetic array.
                if (!aggregate.isSyntheticField()) {
                    addField(aggregate);
                }
            }

            added = true;
        } else {
            // error, field already exists
            throw PackageHelper.logException(LOGNAME, "addField",
                                    new ModelException("FIELD_ALREADY_EXISTS",
                                                       new Object[] { field.getName(), toString() }));
        }

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "addField", new Boolean(added));

        return added;
    }

    // Leaves gaps before the declared fields so inherited fields keep their base index
    private void shiftDeclaredFields(int pos) {
        // The scan starts at 1, so a declared field at index 0, such as the timestamp field, is
        // never taken as the start of the declared block.
        int foundIdx = -1;
        for (int i = 1; i < _fields.size(); i++) {
            if (_fields.get(i) != null) { // set to null when shifting fields to maintain indexes
                if (((AbstractSchemaField)_fields.get(i)).getDeclaringClass() == this) {
                    foundIdx = i;
                }
            }
        }
        // Nothing is shifted when there are no declared fields or when the last declared field
        // already lies past pos.
        if (foundIdx == -1 || foundIdx > pos) return; // no declared fields yet/
        //expand fields, to leave gaps at the inherited field index for overwritten "declared" fields
        for (int i = 0; i < pos - foundIdx; i++) {
            // Inserts pos minus foundIdx nulls before the last declared field. For example, with
            // foundIdx 2 and pos 5, three nulls go in and that field moves to index 5, so
            // insertField can then replace the null there.
            _fields.add(foundIdx, null);
        }
    }

    protected int calculateFieldPos(AbstractSchemaField field) {
        int pos = -1;
        if (field.isInherited()) {
            AbstractSchemaField baseField = field.getBaseField();
            List declaringClassFieldList = ((AbstractSchemaClass)baseField.getSchemaClass())._fields;
            for (int i = 0; i < declaringClassFieldList.size(); i++) {
                // Matching is by identity, so the base field must be the same instance held in its
                // own class's list.
                if (declaringClassFieldList.get(i) == baseField) {
                    pos = i;
                    break;
                }
            }
            if (pos == -1) {
                throw PackageHelper.logException(LOGNAME, "addField",
                                        new ModelException("FIELD_NOT_FOUND",
                                                           new Object[] { field.getName(), toString() }));
            }
        } else { // add field at the end of the declared field block
            // walk this list to find declaration field
            for (int i = 0; i < _fields.size(); i++) {
                if (_fields.get(i) == field) {
                    pos = i;
                    break;
                }
            }
            // A field that is not inherited must already be in this list. Otherwise an exception
            // is thrown with the addField method name.
            if (pos == -1) {
                throw PackageHelper.logException(LOGNAME, "addField",
                                        new ModelException("FIELD_NOT_FOUND",
                                                           new Object[] { field.getName(), toString() }));
            }
            for (int i = pos + 1; i < _fields.size(); i++) {
                // If any later entry belongs to another declaring class, pos becomes the last
                // index. A null gap here would fail with a NullPointerException.
                if (((AbstractSchemaField) _fields.get(i)).getDeclaringClass() != field.getDeclaringClass()) {
                    pos = _fields.size() - 1;
                    break;
                }
            }
        }
        return pos;
    }

    protected boolean removeField(AbstractSchemaField field) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "removeField", field);

        boolean removed = false;

        if (_fieldMap.containsKey(field.getQualifiedName())) {
            // remove from the field lists (declared or overriden)
            _fields.remove(field);
            _fieldMap.remove(field.getQualifiedName());

            // clear the timestamp field if this field is it?
            if (field.isTimestampField()) {
                _timestampField = null;
            }

            // need to remove synthetic and aggregate fields
            for (int i = 0; i < field._syntheticFields.length; i++) {
                if (field._syntheticFields[i] != null) {
                    // The log message says Adding even though this branch removes.
                    if (LOGGING)
                        LOGGER.log(Level.FINEST, "Adding synthetic field [{0}]",
                                   field._syntheticFields[i]);
                    removeField(field._syntheticFields[i]);
                }
            }

            Iterator iter = field._aggregateFields.iterator();
            while (iter.hasNext()) {
                AbstractSchemaField aggregate = (AbstractSchemaField)iter.next();

                if (LOGGING)
                    LOGGER.log(Level.FINEST, "Adding aggregate field [{0}]", aggregate);
                if (!aggregate.isSyntheticField()) {
                    removeField(aggregate);
                }
            }

            // recalculate the field offsets
            recalculateFieldOffsets();

            // field removed
            removed = true;
        }

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "removeField", new Boolean(removed));

        return removed;
    }


    /**
     *  @return true if the parameters class is the same as this one, or
     *  contains it as a super-class somewhere in its the ancestral
     *  graph, false otherwise
     */
    protected boolean isAssignableFrom(AbstractSchemaClass cls) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "isAssignableFrom", cls);

        boolean result = false;

        // same class
        if (this == cls) {
            result = true;

            // direct super class
        } else if (cls._superClasses.contains(this)) {
            return true;

            // otherwise traverse the hierarchy...
        } else {
            Iterator iter = cls._superClasses.iterator();
            while (iter.hasNext() && !result) {
                AbstractSchemaClass superClass = (AbstractSchemaClass) iter.next();
                // The check moves up through each super class of cls, depth first, and stops at
                // the first match.
                if (isAssignableFrom(superClass))
                    result = true;
            }
        }

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "isAssignableFrom", new Boolean(result));

        return result;
    }


    /**
     *  Add the specified field to this at the end of the fields
     *  list and recalculate the offset for this field only.
     */
    private void appendField(AbstractSchemaField field) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "appendField", field);

        _fields.add(_fields.size(), field);
        // Only the new field is laid out. This is correct only because it goes last, after the
        // lengths already built up.
        calculateFieldOffset(field);

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "appendField");
    }


    /**
     *  Add the specified fields to this at the specified position in the fields
     *  list and recalculate the offsets for all fields.
     */
    protected void insertField(int pos, AbstractSchemaField field) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "insertField", new Object[] { new Integer(pos), field });

        // Pads with nulls when pos is past the end, so the field lands exactly at pos.
        while (pos > _fields.size()) {
            _fields.add(null);
        }

        // A null gap at pos is replaced rather than pushed right, which keeps the indexes of later
        // fields.
        if (pos < _fields.size() && _fields.get(pos) == null) {
            _fields.remove(pos);
        }

        _fields.add(pos, field);
        recalculateFieldOffsets();

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "insertField");
    }


    /**
     *  This will recalculate for all fields, and also for the
     *  field class as a whole (e.g. its stored size).
     */
    public void recalculateFieldOffsets() {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "recalculateFieldOffsets");

        // Both lengths are rebuilt from zero, and nulls add nothing.
        _memoryLength = 0;
        _storageLength = 0;
        Iterator iter = _fields.iterator();
        while (iter.hasNext()) {
            calculateFieldOffset((AbstractSchemaField)iter.next());
        }

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "recalculateFieldOffsets");
    }

    /**
     *  Calculate the memory offset for the specified field based
     *  at the best known offset for this class.
     */
    private void calculateFieldOffset(AbstractSchemaField field) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "calculateFieldOffset", field);

        // gaps in the field list are skipped
        if (field == null) return;

        // Atomic fields with a non-negative cardinality are aligned to the
        // storage length of their domain; all other fields to 4 bytes.
        byte alignment = 4;
        // A primitive domain sets the alignment to its storage length, cast to a byte. References
        // and other fields use 4.
        if (field._isAtomic && field._cardinality >= 0) {
            alignment = (byte)field._domain.getStorageLength();
        }

        // Padding comes from ByteUtil.align. For example, offset 5 with 4-byte alignment would
        // need 3 bytes of padding.
        int padding = ByteUtil.align(_memoryLength, alignment);
        _memoryLength += padding;

        setMemoryOffset(field, _memoryLength);
        _memoryLength += field.getMemoryLength();

        // Storage offsets are packed with no padding, so they can differ from memory offsets.
        setStorageOffset(field, _storageLength);
        _storageLength += field.getStorageLength();

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "calculateFieldOffset");
    }


    //
    //  Hooks for subclasses to override
    //

    protected void setStorageOffset(AbstractSchemaField field, int offset) {
    }


    protected void setMemoryOffset(AbstractSchemaField field, int offset) {
    }

}
