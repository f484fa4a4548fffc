package com.bralevo.odbms.model;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.transcriber.Transcriber;

import java.util.ArrayList;
import java.util.List;

/**
 *  This class represents a schema field. The schema field belongs
 *  to a schema class. It may consist of a declared field of a primitive type
 *  or a field with a derived schema class type.
 *  This is subclassed to form {@link SchemaField}
 */
public abstract class AbstractSchemaField {

    /** Convenience flag to determine if execution traces are enabled */
    static final boolean LOGGING = PackageHelper.isLogging();

    /** All logging output for this class goes here */
    private static final Logger LOGGER = PackageHelper.getLogger();

    /**
     * Suffixes added to an owning field name to form its synthetic fields. Their types are 1 for
     * null, 2 for class, 3 for null elements and 4 for bytes.
     */
    protected static final String NULL_SYNTHETIC_FIELD_NAME = "#null";
    protected static final String NULL_ELEMENTS_SYNTHETIC_FIELD_NAME = "#nulls";
    protected static final String CLASS_SYNTHETIC_FIELD_NAME = "#class";
    protected static final String BYTES_SYNTHETIC_FIELD_NAME = "#bytes";
    /**
     * This is the size of _syntheticFields. Types 1 to 4 map to indexes 0 to 3.
     */
    protected static final int MAX_NUM_SYNTHETIC_FIELDS = 4;
    /**
     * Only a field with exactly this name sets the timestamp flag.
     */
    protected static final String TIMESTAMP_FIELD_NAME = "o_ts_timestamp";

    // internal markers for names
    protected static final char SYNTHETIC_MARKER = '#';
    /**
     * Any '.' in a name marks an aggregate and any '#' marks a synthetic field, so one name can
     * carry both flags.
     */
    protected static final char AGGREGATE_MARKER = '.';
    protected static final String QUALIFIED_NAME_SEPARATOR = "::";

    // bit flags for field type
    protected static final int TIMESTAMP_FIELD_TYPE = 0x0001;
    protected static final int SYNTHETIC_FIELD_TYPE = 0x0002;
    protected static final int AGGREGATE_FIELD_TYPE = 0x0004;


    /** The name of the schema field, without class qualifier. */
    protected String _name;

    /** The unique name of the schema field. */
    protected String _qualifiedName;

    /**
     *  The number of occurrances of this field in a structure.
     *  A negative value means the field is held as a single reference.
     */
    protected int _cardinality;

    /**
     *  The number of bytes required to store the contents of
     *  this field.
     */
    protected int _storageLength;

    /**
     *  The number of bytes required to store the contents of
     *  this field in memory.
     */
    protected int _memoryLength;

    /**
     *  String representing any necessary auxiliaryinformation used in transcribing this field
     */
    protected String _auxiliaryInfo;

    /** Auxiliary object used in transcribing this field */
    protected long _auxiliaryObject;

    /** The initial value of this field */
    protected byte[] _initialValue;

    /**
     *  Flag indicating whether this type is atomic. True if the field
     * type is primitive, false otherwise.
     */
    protected boolean _isAtomic;

    /**
     *  Bit set of <b>TIMESTAMP_FIELD_TYPE</b>, <b>SYNTHETIC_FIELD_TYPE</b> and
     *  <b>AGGREGATE_FIELD_TYPE</b>, derived from the field name.
     */
    protected int _fieldType;

    /**
     *  Specified the null semantics of this field. See SchemaField.java
     *  for a full list of possible values of null semantics.
     */
    protected int _nullValueTreatment = 5;

    /** The schema class this field is part of. */
    protected AbstractSchemaClass _class;

    /** The type of this field */
    protected SchemaClass _domain;

    /**
     *  The declared field of which this is an overwritten version,
     *  if applicable. If this field is declared as part of the
     *  current class, this will be set to the actual field.
     */
    protected AbstractSchemaField _baseField;

    /**
     *  Synthetic fields associated with this field, indexed by
     *  synthetic type minus one. These are added to the owning class
     *  together with this field.
     */
    protected AbstractSchemaField[] _syntheticFields = new AbstractSchemaField[MAX_NUM_SYNTHETIC_FIELDS];

    /**
     *  Aggregate fields associated with this field. These are added
     *  to the owning class together with this field.
     */
    protected List /* DatastoreSchemaField */ _aggregateFields = new ArrayList();

    /** Strategy for reading/writing field values */
    protected Transcriber _transcriber;

    /** qualified name of this class */
    private static final String LOGNAME = AbstractSchemaField.class.getName();

    //====================================
    //                                   |
    //            Constructors           |
    //                                   |
    //====================================


    // default constructor
    protected AbstractSchemaField() {
    }


    /**
     * The domain must not be null, because it is read right away to set the atomic flag and the
     * lengths.
     */
    protected AbstractSchemaField(String name,
                                  SchemaClass domain,
                                  int cardinality) {

        if (LOGGING)
            LOGGER.entering(LOGNAME, "AbstractSchemaField",
                                      new Object[] { name, domain, new Integer(cardinality) });

        // common initialisation for main constructor
        setName(name);
        _domain = domain;
        // A new field is its own base field, so it counts as declared until setBaseField is
        // called.
        _baseField = this;
        _cardinality = cardinality;

        // initialize state flags
        _isAtomic = _domain.isPrimitive();

        // set storage length
        if (_cardinality >= 0) {
            // An atomic field of cardinality 3 over a 4-byte domain stores 12 bytes. A non-atomic
            // one stores 8 bytes per element, so 24.
            if (_isAtomic)
                _storageLength = _domain.getStorageLength() * _cardinality;
            else
                _storageLength = 8 * _cardinality;
        } else {
            // A negative cardinality means a single reference, which is stored in 8 bytes.
            _storageLength = 8;
        }
        if (LOGGING)
            LOGGER.log(Level.FINEST, "Storage length for field is [{0}]", new Integer(_storageLength));

        // set memory length
        if (_cardinality >= 0) {
            // In memory an atomic field takes its storage size. A reference takes 4 bytes per
            // element, or 4 for a single reference.
            if (_isAtomic)
                _memoryLength = _storageLength;
            else
                _memoryLength = 4 * _cardinality;
        } else {
            _memoryLength = 4;
        }
        if (LOGGING)
            LOGGER.log(Level.FINEST, "Memory length for field is [{0}]", new Integer(_memoryLength));

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "AbstractSchemaField");
    }


    //====================================
    //                                   |
    //         Public Accessors          |
    //                                   |
    //====================================

    /**
     *  Obtain the name of this field. This is <b>not</b> unique within
     *  the datastore. Use getQualifiedName for that.
     */
    public final String getName() {
        return _name;
    }


    /**
     *  Obtain the unique datastore name of this field.
     */
    public final String getQualifiedName() {
        if (_qualifiedName == null) {
            // Computed lazily and cached. setName, setBaseField and setSchemaClass clear it. It
            // needs the base field's class, which is set in addField.
            _qualifiedName = getQualifiedName(getDeclaringClass().getName(), _name);
        }
        return _qualifiedName;
    }


    /**
     *  Obtain the raw datastore domain (ie type) of this field.
     */
    public final SchemaClass getDomain() {
        return _domain;
    }


    /**
     *  Returns the schema class to which this field belongs.
     */
    public final SchemaClass getSchemaClass() {
        return (SchemaClass)_class;
    }


    /**
     *  Return the (repeat) cardinality of this field.
     */
    public final int getCardinality() {
        return _cardinality;
    }


    /**
     *  Gets the number of bytes required to store this field in the datastore.
     *  For atomic fields this is the domain's storage length times the
     *  cardinality; otherwise 8 bytes per element, or 8 bytes for a
     *  negative cardinality.
     */
    public final int getStorageLength() {
        return _storageLength;
    }


    /**
     *  Gets the initial value of this field.
     */
    public final byte[] getInitialValue() {
        return _initialValue;
    }


    /**
     *  Gets the auxiliary information that is needed by the transcriber to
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
     *  Gets the null value treatment for this field.
     */
    public final int getNullValueTreatment() {
        return _nullValueTreatment;
    }

    /**
     *  Returns the specified synthetic field defined by the type.
     *  This will be an int between 1 and MAX_NUM_SYNTHETIC_FIELDS.
     */
    public final SchemaField getSyntheticField(int type) {
        // Type must be between 1 and 4, or the array access throws. A slot that is not present
        // returns null.
        return (SchemaField)_syntheticFields[type-1];
    }

    /**
     *  Returns the aggregation fields of this field.
     */
    public final SchemaField[] getAggregateFields() {
        return (SchemaField[])_aggregateFields.toArray(new SchemaField[_aggregateFields.size()]);
    }


    /**
     *  Returns the receiver used to persist field values in the
     *  chosen local storage mechanism.
     */
    public final Transcriber getTranscriber() {
        return _transcriber;
    }


    /**
     *  Sets the receiver used to persist field values in the
     *  chosen local storage mechanism.
     */
    public void setTranscriber(Transcriber tr) {
        // Only checked when assertions are enabled.
        assert tr != null;
        _transcriber = tr;
    }


    /**
     *  Determine whether this field is atomic. This is computed by
     *  testing if the schema class for this field is a primitive.
     *  @return true if the domain of this field is primitive
     */
    public final boolean isAtomic() {
        return _isAtomic;
    }


    /**
     *  Determine whether this field is an association. This is
     *  computed by testing if this is not an atomic field.
     *  @return true if this field is not atomic
     */
    public final boolean isAssociation() {
        return !_isAtomic;
    }


    /**
     *  Test whether this field has been inherited from a superclass or
     *  not, ie whether its base field is a different field.
     */
    public final boolean isInherited() {
        // Only the default constructor leaves the base field null.
        if (_baseField == null)
            throw new AssertionError();
        if (_baseField != this)
            return true;
        return false;
    }


    /**
     *  Test whether this field has aggregate fields
     *  (ie is a compound object).
     */
    public final boolean isAggregation() {
        if (_aggregateFields.size() > 0)
            return true;
        return false;
    }

    /**
     *  Test whether this field represents a synthetic field.
     */
    public final boolean isSyntheticField() {
        if ((_fieldType & SYNTHETIC_FIELD_TYPE) != 0)
            return true;
        return false;
    }

    /**
     *  Test whether this field represents an aggregate field.
     */
    public final boolean isAggregateField() {
        if ((_fieldType & AGGREGATE_FIELD_TYPE) != 0)
            return true;
        return false;
    }

    /**
     *  Test whether this field represents an timestamp field.
     */
    public final boolean isTimestampField() {
        if ((_fieldType & TIMESTAMP_FIELD_TYPE) != 0)
            return true;
        return false;
    }

    //============================================
    //                                           |
    //       Protected Accessors - Setters       |
    //                                           |
    //============================================

    /**
     * Setter for name. Also will setup the field type bit flags for timestamp,
     * synthetic, aggregate. Also reset the qualified name
     */
    protected void setName(String name) {
        _name = name;
        // set the field type bit flags from the name
        _fieldType = 0;
        // The flags follow from the name alone, so renaming a field can change whether it is a
        // timestamp, synthetic or aggregate field.
        if (isTimestampName(_name))
            _fieldType |= TIMESTAMP_FIELD_TYPE;
        if (isSyntheticName(_name))
            _fieldType |= SYNTHETIC_FIELD_TYPE;
        if (isAggregateName(_name))
            _fieldType |= AGGREGATE_FIELD_TYPE;

        // reset the qualified name
        _qualifiedName = null;
    }


    /**
     *  Sets the domain of a field.
     */
    protected void setDomain(SchemaClass domain) {
        _domain = domain;
    }


    /**
     *  Returns this field's original base field. This will be different
     *  from this field for fields which redeclare a field of a superclass.
     */
    public final AbstractSchemaField getBaseField() {
        return _baseField;
    }


    /**
     *  Sets the base field for this field.
     */
    protected void setBaseField(AbstractSchemaField field) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "setBaseField", new Object[] { this, field });

        // need to override base field in synthetic fields
        _baseField = field;
        // Slot i of the base field must line up with slot i here. If the base field lacks it, null
        // is passed on, and calling setBaseField with null would fail.
        for (int i = 0; i < MAX_NUM_SYNTHETIC_FIELDS; i++) {
            if (_syntheticFields[i] != null)
                _syntheticFields[i].setBaseField(field._syntheticFields[i]);
        }

        // need to override base field in aggregate fields
        for (int i = 0; i < _aggregateFields.size(); i++) {
            // The aggregates are matched by position and cast to DatastoreSchemaFieldImpl. The
            // base field needs at least as many aggregates, or get throws.
            DatastoreSchemaFieldImpl aggregate = (DatastoreSchemaFieldImpl) _aggregateFields.get(i);
            DatastoreSchemaFieldImpl aggregateBaseField = (DatastoreSchemaFieldImpl) field._aggregateFields.get(i);
            aggregate.setBaseField(aggregateBaseField);
        }

        // reset the qualified name
        _qualifiedName = null;

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "setBaseField");
    }


    /**
     *  Sets the class of which this field pertains.
     */
    protected void setSchemaClass(AbstractSchemaClass cls) {
        _class = cls;
        // reset the qualified name
        _qualifiedName = null;
    }


    /**
     *  Return the number of bytes required for the memory represenatation of
     *  this field.
     */
    public final int getMemoryLength() {
        return _memoryLength;
    }


    /**
     *  Sets the memory length for the contents of this field.
     */
    protected void setMemoryLength(int length) {
        _memoryLength = length;
    }


    /**
     *  Sets the null semantics of this field.
     */
    public void setNullValueTreatment(int value) {
        _nullValueTreatment = value;
    }


    //====================================
    //                                   |
    //        Protected Utilities        |
    //                                   |
    //====================================

    /**
     *  Gets the actual declaring schema class of this field. This will be different
     *  from the owning class which is the class that this field was added to,
     *  however that might be.
     */
    protected final AbstractSchemaClass getDeclaringClass() {
        // For an inherited field this returns the superclass that declares it, not the class that
        // owns this field.
        return _baseField._class;
    }


    /**
     *  Return the qualified name of the field that owns the
     *  synthetic field represented by this field.
     */
    protected final String getQualifiedNameOfSyntheticOwner() {
        if (isSyntheticField())
            return getQualifiedName(getDeclaringClass().getName(), getNameOfSyntheticOwner(_name));
        return null;
    }


    /**
     *  Return the qualified name of the field that owns the
     *  aggregate field represented by this field.
     */
    protected final String getQualifiedNameOfAggregateOwner() {
        if (isAggregateField())
            return getQualifiedName(getDeclaringClass().getName(), getNameOfAggregateOwner(_name));
        return null;
    }


    /**
     *  Returns the synthetic suffix part of the input name. Null if
     *  the field is not synthetic.
     */
    protected static String getSyntheticSuffix(String name) {
        if (isSyntheticName(name)) {
            int idx = name.indexOf(SYNTHETIC_MARKER);
            // The suffix keeps the '#', from the first '#' onward. For example, "a#null" gives
            // "#null".
            return name.substring(idx);
        }
        return null;
    }


    /**
     *  Returns the synthetic type for the input field.
     *  Returns -1 if the field is simply not synthetic.
     */
    protected static int getSyntheticType(String name) {
        if (isSyntheticName(name)) {
            String suffix = getSyntheticSuffix(name);
            // Returns 1 for null, 3 for null elements, 2 for class and 4 for bytes. The mapping
            // matches getNameForSyntheticField, and the types are 1-based indexes into
            // _syntheticFields.
            if (suffix.equals(NULL_SYNTHETIC_FIELD_NAME))
                return 1;
            if (suffix.equals(NULL_ELEMENTS_SYNTHETIC_FIELD_NAME))
                return 3;
            if (suffix.equals(CLASS_SYNTHETIC_FIELD_NAME))
                return 2;
            if (suffix.equals(BYTES_SYNTHETIC_FIELD_NAME))
                return 4;
        }
        return -1;
    }


    /**
     *  Returns the aggregate suffix part of the input name. Null if
     *  the field is not an aggregate.
     */
    protected static String getAggregateName(String name) {
        if (isAggregateName(name)) {
            int idx = name.indexOf(AGGREGATE_MARKER);
            // Returns the text after the first '.'. For example, "a.b.c" gives "b.c".
            return name.substring(idx+1);
        }
        return null;
    }


    /**
     *  Returns the qualified name of a field from the name of
     *  its declaring class and field.
     */
    protected static String getQualifiedName(String className,
                                             String fieldName) {
        return className + QUALIFIED_NAME_SEPARATOR + fieldName;
    }


    /**
     *  Extracts the name of the aggregate field that owns the input
     *  name. Null if the field is not an aggregate and does not have
     *  an owner.
     */
    protected static String getNameOfAggregateOwner(String name) {
        if (isAggregateName(name)) {
            int idx = name.indexOf(AGGREGATE_MARKER);
            // Returns the text before the first '.'. For example, "a.b.c" gives "a".
            return name.substring(0, idx);
        }
        return null;
    }


    /**
     *  Extracts the name of the non-synthetic field that owns the input
     *  name. Null if the field is not synthetic and does not have
     *  an owner.
     */
    protected static String getNameOfSyntheticOwner(String name) {
        if (isSyntheticName(name)) {
            int idx = name.indexOf(SYNTHETIC_MARKER);
            // Returns the text before the first '#'. For example, "a#class" gives "a".
            return name.substring(0, idx);
        }
        return null;
    }


    /**
     *  Return whether the input name is the timestamp field.
     */
    protected static boolean isTimestampName(String name) {
        if (name.equals(TIMESTAMP_FIELD_NAME))
            return true;
        return false;
    }

    /**
     *  Return whether the input name belongs to an aggregate field.
     */
    protected static boolean isAggregateName(String name) {
        if (name.indexOf(AGGREGATE_MARKER) != -1)
            return true;
        return false;
    }


    /**
     *  Return whether the input name belongs to a synthetic field.
     */
    protected static boolean isSyntheticName(String name) {
        if (name.indexOf(SYNTHETIC_MARKER) != -1)
            return true;
        return false;
    }


    /**
     * Joins the two names with '.', which sets the aggregate flag on the result.
     */
    protected static String getNameForAggregateField(String owningFieldName,
                                                     String aggregateFieldName) {
        return owningFieldName + AGGREGATE_MARKER + aggregateFieldName;
    }


    // type: 1 = null, 2 = class, 3 = null elements, 4 = bytes
    protected static String getNameForSyntheticField(String owningFieldName,
                                                     int type) {
        switch (type) {
            case 1:
                return owningFieldName + NULL_SYNTHETIC_FIELD_NAME;
            case 2:
                return owningFieldName + CLASS_SYNTHETIC_FIELD_NAME;
            case 3:
                return owningFieldName + NULL_ELEMENTS_SYNTHETIC_FIELD_NAME;
            case 4:
                return owningFieldName + BYTES_SYNTHETIC_FIELD_NAME;
            // A type outside 1 to 4 returns null.
            default:
                return null;
        }
    }

}
