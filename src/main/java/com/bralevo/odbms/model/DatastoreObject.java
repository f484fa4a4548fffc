/*
 * Gives the raw storage inherited from NetObject schema-aware typed access. Each read or write
 * takes a DatastoreSchemaField, checks its cardinality and element width against what the accessor
 * expects, then calls the offset-based NetObject accessor at the field's storage offset. A
 * mismatch is logged through PackageHelper under this class's name and thrown as a ModelException
 * keyed FIELD_INVALID_DOMAIN, FIELD_INVALID_CARDINALITY or NULL_VALUE_NOT_ALLOWED. Null values are
 * tracked in synthetic fields attached to a schema field, and the field's null value treatment
 * bits decide what a null write does when no such field exists. The schema class is shared state:
 * a constructor or connectAndInitTimestampFromBytes must set it before allocate runs, and before
 * preWriteCallback runs with status 1, since both read it. Those two methods also load and bump
 * the timestamp kept in the schema's timestamp field.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.net.BCDType;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.ListType;
import com.bralevo.odbms.net.NetObject;
import com.bralevo.odbms.net.Types;

import java.nio.ByteBuffer;

public final class DatastoreObject extends NetObject {
   
    /**
     * Logger name passed to every PackageHelper.logException call here, so all failures are
     * reported under the fully qualified class name.
     */
    private static final String LOGNAME = DatastoreObject.class.getName();
    /**
     * Bytes reserved per dynamically sized field at allocation; a class with 3 dynamic fields
     * passes 3 * 64 = 192 as allocate's second argument.
     */
    private static final int DYNAMIC_FIELD_RESERVATION_SIZE = 64;

    /**
     * Shared instance with LOID 0 and no schema class or datastore info; because it is a single
     * static object, any state set on it is seen by every user.
     */
    public static final DatastoreObject NULL = new DatastoreObject(0);
    
    /**
     * Schema giving field offsets, lengths and the timestamp field; stays null after the loid-only
     * constructors until connectAndInitTimestampFromBytes resolves it.
     */
    private DatastoreSchemaClass _schemaClass;
    /**
     * Datastore this object belongs to; also the scope passed to the schema editor when the schema
     * class is looked up by LOID.
     */
    private DatastoreInfo _info;
    /**
     * Caller-owned object attached to this instance; this class only stores and returns it.
     */
    private Object _userObject;
    
    
    /**
     * Only the LOID is known; schema class and datastore info stay null.
     */
    public DatastoreObject(long loid){
        super(loid);
    }
    
    /**
     * Takes the LOID value and datastore info from the handle; the superclass's no-argument
     * constructor runs first and the schema class stays null.
     */
    public DatastoreObject(DatastoreLoid dsl){
        this._smLoid = dsl.value();
        this._info = dsl.getDatastoreInfo();
    }
    
    /**
     * For an object without a LOID yet: only the schema class is set, which is enough for allocate
     * to size storage.
     */
    public DatastoreObject(DatastoreSchemaClass schemaClass){
        super();
        this._schemaClass = schemaClass;
    }
    
    public DatastoreObject(long loid, DatastoreInfo info){
        super(loid);
        this._info = info;
    }
    
    /**
     * Records the schema class's LOID as the class LOID in the superclass, so schemaClass must not
     * be null here.
     */
    public DatastoreObject(long loid, DatastoreSchemaClass schemaClass, DatastoreInfo info){
        super(loid, schemaClass.getLOID());
        this._info = info;
        this._schemaClass = schemaClass;
    }
    
    /**
     * Copies one field's stored value between objects, chosen by the source field's cardinality: a
     * single value is copied as sourceField.getStorageLength() raw bytes from the source offset to
     * the target offset, a dynamic field as its byte array and a list field as its ListType. The
     * target field's cardinality and length are not consulted, and any other source cardinality,
     * such as a fixed-size array, matches no case and copies nothing.
     */
    public static final void copyField(DatastoreObject source, DatastoreSchemaField sourceField, DatastoreObject target, DatastoreSchemaField targetField){
        
        // cardinality: 1 = single valued, -1 = dynamically sized, -2 = list type
        switch(sourceField.getCardinality()){
            case 1:
                target.putByteBuffer(targetField.getStorageOffset(), 
                                     source.getByteBuffer(sourceField.getStorageOffset(), sourceField.getStorageLength()));
                break;
            case -1:
                target.writeDynamicType(targetField.getStorageOffset(), source.readDynamicTypeAsByteArray(sourceField.getStorageOffset()));
                break;
            case -2:
                target.writeListType(targetField.getStorageOffset(), source.readListType(sourceField.getStorageOffset()));
                break;
        }
             
    }
    
    
    public final DatastoreInfo getDatastoreInfo() {
        return _info;
    }

    public final void setDatastoreInfo(DatastoreInfo dInfo) {
        this._info = dInfo;
    }

    public final DatastoreSchemaClass getSchemaClass() {
        return _schemaClass;
    }
    
    /**
     * Decodes the inherited lock value into a DataStoreLockMode through its static lookup.
     */
    public final DataStoreLockMode getLockMode(){
        return DataStoreLockMode.getLockMode(_lock);
    }
    
    public final Object getUserObject() {
        return _userObject;
    }

    public final void setUserObject(Object obj) {
        this._userObject = obj;
    }

    /**
     * Attaches the object to a datastore once its bytes are present. Info is set first because the
     * schema lookup below is scoped by it.
     */
    public final void connectAndInitTimestampFromBytes(DatastoreManager dsm, DatastoreInfo info) {
        this._info = info;
        // The cached schema class is kept only when its LOID matches the class LOID held by the
        // superclass; otherwise it is looked up again through the manager's schema editor.
        if (_schemaClass == null || (_schemaClass.getLOID() != _smClsLoid)) {
            _schemaClass = dsm.getSchemaEditor().findClass(_smClsLoid, _info);
        }
        // The timestamp is loaded only with status 2, and readInt(f) throws unless the timestamp
        // field is single-valued with O_4B's storage length.
        if (_status == 2) {
            DatastoreSchemaField f = _schemaClass.getTimestampField();
            // A schema class without a timestamp field leaves _timestamp unchanged.
            if (f != null) {
                _timestamp = readInt(f);
            }
        }
    }

    /**
     * Requests the class's fixed storage length plus DYNAMIC_FIELD_RESERVATION_SIZE per dynamic
     * field; a class whose storage length is 0 allocates nothing. The schema class must already be
     * set.
     */
    public final void allocate() {
        if (_schemaClass.getStorageLength() > 0) {
            allocate(_schemaClass.getStorageLength(), _schemaClass.getDynamicFieldCount() * DYNAMIC_FIELD_RESERVATION_SIZE);
        }
    }
    
    
    /**
     * Single-value readers all follow this pattern: throwIfInvalid(field, primitive) demands a
     * primitive domain, single cardinality and a field storage length equal to the primitive's,
     * then reads at the field's offset. Only widths are compared, so a field of another primitive
     * domain with the same storage length also passes.
     */
    public final boolean readBoolean(DatastoreSchemaField field) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_BOOL);
        return readBoolean(field.getStorageOffset());
    }
    

    public final byte readByte(DatastoreSchemaField field) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_1B);
        return readByte(field.getStorageOffset());
    }
    

    public final char readChar(DatastoreSchemaField field) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_U2B);
        return readChar(field.getStorageOffset());
    }
    

    public final double readDouble(DatastoreSchemaField field) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_DOUBLE);
        return readDouble(field.getStorageOffset());
    }
    

    public final float readFloat(DatastoreSchemaField field) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_FLOAT);
        return readFloat(field.getStorageOffset());
    }
    

    public final int readInt(DatastoreSchemaField field) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_4B);
        return readInt(field.getStorageOffset());
    }
    

    public final long readLong(DatastoreSchemaField field) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_8B);
        return readLong(field.getStorageOffset());
    }
    

    public final short readShort(DatastoreSchemaField field) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_2B);
        return readShort(field.getStorageOffset());
    }
    
        
    /**
     * Accepts only dynamically sized fields whose domain has CHAR's storage length. The last
     * argument is true exactly when the field has no null synthetic field, and the UTF-8 flag
     * comes from the field.
     */
    public final java.lang.String readString(DatastoreSchemaField field) {
        throwIfNotDynamic(field, PrimitiveSchemaClass.CHAR);
        return readString(field.getStorageOffset(), field.isUTF8(), !hasNullField(field));
    }
    
    
    public final int readDate(DatastoreSchemaField field) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_DATE);
        return readTime(field.getStorageOffset());
    }
    

    public final com.bralevo.odbms.net.BCDType readBCD(DatastoreSchemaField field) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_BCD);
        return readBCD(field.getStorageOffset());
    }
    

    /**
     * LOID fields are checked by kind, not width: the field must be an association with single
     * cardinality. The error's expected domain is built from a null class with cardinality 1.
     */
    public final long readLOID(DatastoreSchemaField field) {
        if (!field.isAssociation()  || (field.getCardinality() != SchemaFieldConstants.SINGLE_CARDINALITY)) {
            throw PackageHelper.logException(
                    LOGNAME,
                    "resolve",
                    new ModelException("FIELD_INVALID_DOMAIN",
                            new Object[] { field.getName(),
                                    SystemSchemaClass.getDomainAsString(field),
                                    SystemSchemaClass.getDomainAsString(null, 1) }));
        }
        return readLOID(field.getStorageOffset());
    }
    

    public final long readInterval(DatastoreSchemaField field) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_INTERVAL);
        return readInterval(field.getStorageOffset());
    }

    public final int readTime(DatastoreSchemaField field) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_TIME);
        return readTime(field.getStorageOffset());
    }

    public final long readTimestamp(DatastoreSchemaField field) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_TIMESTAMP);
        return readTimestamp(field.getStorageOffset());
    }
    

    /**
     * Fixed-array readers require a field whose domain has the element's storage length and whose
     * cardinality is above 1; that cardinality is passed on as the element count, so a field of
     * cardinality 5 requests five elements. Dynamic (-1) and list (-2) fields are rejected.
     */
    public final boolean[] readBooleanArray(DatastoreSchemaField field) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_BOOL);
        return readBooleanArray(field.getStorageOffset(), field.getCardinality());
    }
    

    public final byte[] readByteArray(DatastoreSchemaField field) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_1B);
        return readByteArray(field.getStorageOffset(), field.getCardinality());
    }
    

    public final char[] readCharArray(DatastoreSchemaField field) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_U2B);
        return readCharArray(field.getStorageOffset(), field.getCardinality());
    }
    public final double[] readDoubleArray(DatastoreSchemaField field) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_DOUBLE);
        return readDoubleArray(field.getStorageOffset(), field.getCardinality());
    }
    

    public final float[] readFloatArray(DatastoreSchemaField field) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_FLOAT);
        return readFloatArray(field.getStorageOffset(), field.getCardinality());
    }
    
    public final int[] readIntArray(DatastoreSchemaField field) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_4B);
        return readIntArray(field.getStorageOffset(), field.getCardinality());
    }
    

    public final long[] readLongArray(DatastoreSchemaField field) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_8B);
        return readLongArray(field.getStorageOffset(), field.getCardinality());
    }

    public final short[] readShortArray(DatastoreSchemaField field) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_2B);
        return readShortArray(field.getStorageOffset(), field.getCardinality());
    }

    public final com.bralevo.odbms.net.BCDType[] readBCDArray(DatastoreSchemaField field) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_BCD);
        return readBCDArray(field.getStorageOffset(), field.getCardinality());
    }
    

    public final int[] readDateArray(DatastoreSchemaField field) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_DATE);
        return readDateArray(field.getStorageOffset(), field.getCardinality());
    }

    public final long[] readIntervalArray(DatastoreSchemaField field) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_INTERVAL);
        return readIntervalArray(field.getStorageOffset(), field.getCardinality());
    }
    

    /**
     * Accepts association fields with cardinality above 1; single, dynamic and list associations
     * throw, and no width check is made.
     */
    public final long[] readLOIDArray(DatastoreSchemaField field) {
        long[] loids;
        if (!field.isAssociation()
                || (field.getCardinality() <= 1)) {
            throw PackageHelper.logException(
                    LOGNAME,
                    "resolve",
                    new ModelException("FIELD_INVALID_DOMAIN",
                            new Object[] { field.getName(),
                                    SystemSchemaClass.getDomainAsString(field),
                                    SystemSchemaClass.getDomainAsString(null, 0) }));
        }
        
        loids = readLOIDArray(field.getStorageOffset(), field.getCardinality());
            
        return loids;
    }

    public final int[] readTimeArray(DatastoreSchemaField field) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_TIME);
        return readTimeArray(field.getStorageOffset(), field.getCardinality());
    }

    /**
     * Timestamps are read through the long-array reader once O_TIMESTAMP's storage length has been
     * checked.
     */
    public final long[] readTimestampArray(DatastoreSchemaField field) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_TIMESTAMP);
        return readLongArray(field.getStorageOffset(), field.getCardinality());
    }

    /**
     * Dynamic readers check only that the cardinality is -1; the domain's element width is not
     * compared with the requested array type.
     */
    public final DynamicType readDynamicType(DatastoreSchemaField field) {
        throwIfInvalid(field, -1);
        return readDynamicType(field.getStorageOffset());
    }
    
    public final boolean[] readDynamicTypeAsBooleanArray(DatastoreSchemaField field) {
        throwIfInvalid(field, -1);
        return readDynamicTypeAsBooleanArray(field.getStorageOffset());
    }

    public final byte[] readDynamicTypeAsByteArray(DatastoreSchemaField field) {
        throwIfInvalid(field, -1);
        return readDynamicTypeAsByteArray(field.getStorageOffset());
    }

    public final char[] readDynamicTypeAsCharArray(DatastoreSchemaField field) {
        throwIfInvalid(field, -1);
        return readDynamicTypeAsCharArray(field.getStorageOffset());
    }

    public final double[] readDynamicTypeAsDoubleArray(DatastoreSchemaField field) {
        throwIfInvalid(field, -1);
        return readDynamicTypeAsDoubleArray(field.getStorageOffset());
    }

    public final float[] readDynamicTypeAsFloatArray(DatastoreSchemaField field) {
        throwIfInvalid(field, -1);
        return readDynamicTypeAsFloatArray(field.getStorageOffset());
    }

    public final int[] readDynamicTypeAsIntArray(DatastoreSchemaField field) {
        throwIfInvalid(field, -1);
        return readDynamicTypeAsIntArray(field.getStorageOffset());
    }

    public final long[] readDynamicTypeAsLongArray(DatastoreSchemaField field) {
        throwIfInvalid(field, -1);
        return readDynamicTypeAsLongArray(field.getStorageOffset());
    }

    public final short[] readDynamicTypeAsShortArray(DatastoreSchemaField field) {
        throwIfInvalid(field, -1);
        return readDynamicTypeAsShortArray(field.getStorageOffset());
    }

    /**
     * Requires list cardinality -2; the domain is not checked.
     */
    public final ListType readListType(DatastoreSchemaField field) {
        throwIfInvalid(field, -2);
        return readListType(field.getStorageOffset());
    }
    
    /**
     * Conversion to an object is delegated to the field's transcriber, which receives this object
     * and the field.
     */
    public final Object readObject(DatastoreSchemaField field){
        return field.getTranscriber().readObject(this, field);
        
    }
    

    /**
     * Yields false both for a non-null value and for a field without a null synthetic field, so a
     * false result doesn't show that nullness is tracked; hasNullField tells the two apart.
     */
    public final boolean readNullField(DatastoreSchemaField field) {
        boolean isnull = false;
        DatastoreSchemaField f;
        // synthetic field 1 holds the null flag
        f = (DatastoreSchemaField) field
        .getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD);
        
        // readBoolean(f) validates the synthetic field as a single field of O_BOOL's storage
        // length before reading.
        if (f != null) {
            isnull = readBoolean(f);
        } 
        return isnull; 
    }
        
    /**
     * True exactly when the field carries a null synthetic field; the assert fires only when
     * assertions are enabled, otherwise a null argument fails on the call below.
     */
    public final boolean hasNullField(DatastoreSchemaField field) {
        assert field != null;
        SchemaField f = field.getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD);
        
        if(f != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the stored null-element flags, or DynamicType.NULL when the field has no
     * null-elements synthetic field.
     */
    public final DynamicType readNullElementsField(DatastoreSchemaField field) {
        DatastoreSchemaField f;
        // synthetic field 3 holds the null-element flags
        f = (DatastoreSchemaField) field
                .getSyntheticField(SchemaFieldConstants.NULL_ELEMENTS_SYNTHETIC_FIELD);
        if (f != null) {
            return readDynamicType(f);
        } 
        return DynamicType.NULL;
    }
    
    

    /**
     * Single-value writers mirror the readers: the same width and single-cardinality check runs
     * first, so a failed check throws before anything is written.
     */
    public final void writeBoolean(DatastoreSchemaField field, boolean value) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_BOOL);
        writeBoolean(field.getStorageOffset(), value);
    }
    

    public final void writeByte(DatastoreSchemaField field, byte value) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_1B);
        writeByte(field.getStorageOffset(), value);
    }
    

    public final void writeChar(DatastoreSchemaField field, char value) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_U2B);
        writeChar(field.getStorageOffset(), value);
    }
    

    public final void writeDouble(DatastoreSchemaField field, double value) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_DOUBLE);
        writeDouble(field.getStorageOffset(), value);
    }
    

    public final void writeFloat(DatastoreSchemaField field, float value) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_FLOAT);
        writeFloat(field.getStorageOffset(), value);
    }
    

    public final void writeInt(DatastoreSchemaField field, int value) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_4B);
        writeInt(field.getStorageOffset(), value);
    }
    

    public final void writeLong(DatastoreSchemaField field, long value) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_8B);
        writeLong(field.getStorageOffset(), value);
    }
    

    public final void writeShort(DatastoreSchemaField field, short value) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_2B);
        writeShort(field.getStorageOffset(), value);
    }
    

    /**
     * Uses the same dynamic CHAR-width check and arguments as readString, so reads and writes
     * agree on UTF-8 and on the null-field flag.
     */
    public final void writeString(DatastoreSchemaField field, java.lang.String value) {
        throwIfNotDynamic(field, PrimitiveSchemaClass.CHAR);
        writeString(field.getStorageOffset(), value, field.isUTF8(), !hasNullField(field));
    }
    
    public final void writeDate(DatastoreSchemaField field, int value) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_DATE);
        writeDate(field.getStorageOffset(), value);
    }
    
    
    public final void writeInterval(DatastoreSchemaField field, long value) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_INTERVAL);
        writeInterval(field.getStorageOffset(), value);
    }
    
    /**
     * Only an association field of single cardinality accepts a LOID; the value itself is not
     * checked.
     */
    public final void writeLOID(DatastoreSchemaField field, long value) {
        if (!field.isAssociation()
                || (field.getCardinality() != SchemaFieldConstants.SINGLE_CARDINALITY)) {
            throw PackageHelper.logException(
                    LOGNAME,
                    "writeLOID",
                    new ModelException("FIELD_INVALID_DOMAIN",
                            new Object[] { field.getName(),
                                    SystemSchemaClass.getDomainAsString(field),
                                    SystemSchemaClass.getDomainAsString(null, 1) }));
        }
        writeLOID(field.getStorageOffset(), value);
    }
    

    public final void writeTime(DatastoreSchemaField field, int value) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_TIME);
        writeTime(field.getStorageOffset(), value);
    }
    

    public final void writeTimestamp(DatastoreSchemaField field, long value) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_TIMESTAMP);
        writeTimestamp(field.getStorageOffset(), value);
    }
    

    /**
     * A null BCD is stored as BCDType.ZERO, so reading it back yields zero rather than null.
     */
    public final void writeBCD(DatastoreSchemaField field, BCDType value) {
        throwIfInvalid(field, PrimitiveSchemaClass.O_BCD);
        writeBCD(field.getStorageOffset(), value == null ? BCDType.ZERO : value);
    }
    

    /**
     * Array writers first require the field's cardinality to equal the array length; a null array
     * counts as length 0 and is written as the shared empty array. For example, an int[3] on a
     * field of cardinality 4 throws FIELD_INVALID_CARDINALITY before any width check.
     */
    public final void writeBooleanArray(DatastoreSchemaField field, boolean[] value) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_BOOL, value == null ? 0 : value.length);
        writeBooleanArray(field.getStorageOffset(), value == null ? DynamicType.EMPTY_BOOLEAN_ARRAY : value);
    }
    

    public final void writeByteArray(DatastoreSchemaField field, byte[] value) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_1B, value == null ? 0 : value.length);
        writeByteArray(field.getStorageOffset(), value == null ? DynamicType.EMPTY_BYTE_ARRAY : value);
    }
    
    
    public final void writeCharArray(DatastoreSchemaField field, char[] value) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_U2B, value == null ? 0 : value.length);
        writeCharArray(field.getStorageOffset(), value == null ? DynamicType.EMPTY_CHAR_ARRAY : value);
    }
    

    public final void writeDoubleArray(DatastoreSchemaField field, double[] value) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_DOUBLE, value == null ? 0 : value.length);
        writeDoubleArray(field.getStorageOffset(), value == null ? DynamicType.EMPTY_DOUBLE_ARRAY : value);
    }
    

    public final void writeFloatArray(DatastoreSchemaField field, float[] value) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_FLOAT, value == null ? 0 : value.length);
        writeFloatArray(field.getStorageOffset(), value == null ? DynamicType.EMPTY_FLOAT_ARRAY : value);
    }
    

    public final void writeIntArray(DatastoreSchemaField field, int[] value) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_4B, value == null ? 0 : value.length);
        writeIntArray(field.getStorageOffset(), value == null ? DynamicType.EMPTY_INT_ARRAY : value);
    }
    

    public final void writeLongArray(DatastoreSchemaField field, long[] value) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_8B, value == null ? 0 : value.length);
        writeLongArray(field.getStorageOffset(), value == null ? DynamicType.EMPTY_LONG_ARRAY : value);
    }
    
    public final void writeShortArray(DatastoreSchemaField field, short[] value) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_2B, value == null ? 0 : value.length);
        writeShortArray(field.getStorageOffset(), value == null ? DynamicType.EMPTY_SHORT_ARRAY : value);
    }

    public final void writeBCDArray(DatastoreSchemaField field, BCDType[] value) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_BCD, value == null ? 0 : value.length);
        writeBCDArray(field.getStorageOffset(), value == null ? DynamicType.EMPTY_BCD_ARRAY : value);
    }
    

    public final void writeDateArray(DatastoreSchemaField field, int[] value) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_DATE, value == null ? 0 : value.length);
        writeDateArray(field.getStorageOffset(), value == null ? DynamicType.EMPTY_INT_ARRAY : value);
    }
    

    /**
     * Interval values go through the long-array writer after O_INTERVAL's storage length is
     * checked.
     */
    public final void writeIntervalArray(DatastoreSchemaField field, long[] value) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_INTERVAL, value == null ? 0 : value.length);
        writeLongArray(field.getStorageOffset(), value == null ? DynamicType.EMPTY_LONG_ARRAY : value);
    }
    
    /**
     * LOID arrays require an association field whose cardinality equals the array length, null
     * counting as 0. No width check applies, and the logged operation name is writeLOID.
     */
    public final void writeLOIDArray(DatastoreSchemaField field, long[] value) {
        if ((!field.isAssociation())
                || (field.getCardinality() != (value == null ? 0 : value.length))) {
            throw PackageHelper.logException(
                    LOGNAME,
                    "writeLOID",
                    new ModelException("FIELD_INVALID_DOMAIN",
                            new Object[] { field.getName(),
                                    SystemSchemaClass.getDomainAsString(field),
                                    SystemSchemaClass.getDomainAsString(null, value == null ? 0 : value.length) }));
        }

        writeLongArray(field.getStorageOffset(), value == null ? DynamicType.EMPTY_LONG_ARRAY : value);
    }
    

    public final void writeTimeArray(DatastoreSchemaField field, int[] value) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_TIME, value == null ? 0 : value.length);
        writeTimeArray(field.getStorageOffset(), value == null ? DynamicType.EMPTY_INT_ARRAY : value);
    }
    

    public final void writeTimestampArray(DatastoreSchemaField field, long[] value) {
        throwIfNotArray(field, PrimitiveSchemaClass.O_TIMESTAMP, value == null ? 0 : value.length);
        writeTimestampArray(field.getStorageOffset(), value == null ? DynamicType.EMPTY_LONG_ARRAY : value);
    }

    
    /**
     * Checks dynamic cardinality and that the DynamicType's element size equals the domain's
     * storage length, or 8 for a non-primitive domain, before writing.
     */
    public final void writeDynamicType(DatastoreSchemaField field, DynamicType dyna) {
        throwIfInvalid(field, dyna);
        writeDynamicType(field.getStorageOffset(), dyna);
    }
    
    /**
     * The raw-array overloads check only that the cardinality is -1; element width is not compared
     * with the domain.
     */
    public final void writeDynamicType(DatastoreSchemaField field, boolean[] array) {
        throwIfInvalid(field, -1);
        writeDynamicType(field.getStorageOffset(), array);
    }

    public final void writeDynamicType(DatastoreSchemaField field, byte[] array) {
        throwIfInvalid(field, -1);
        writeDynamicType(field.getStorageOffset(), array);
    }

    public final void writeDynamicType(DatastoreSchemaField field, char[] array) {
        throwIfInvalid(field, -1);
        writeDynamicType(field.getStorageOffset(), array);
    }

    public final void writeDynamicType(DatastoreSchemaField field, double[] array) {
        throwIfInvalid(field, -1);
        writeDynamicType(field.getStorageOffset(), array);
    }

    public final void writeDynamicType(DatastoreSchemaField field, float[] array) {
        throwIfInvalid(field, -1);
        writeDynamicType(field.getStorageOffset(), array);
    }

    public final void writeDynamicType(DatastoreSchemaField field, int[] array) {
        throwIfInvalid(field, -1);
        writeDynamicType(field.getStorageOffset(), array);
    }

    public final void writeDynamicType(DatastoreSchemaField field, long[] array) {
        throwIfInvalid(field, -1);
        writeDynamicType(field.getStorageOffset(), array);
    }

    public final void writeDynamicType(DatastoreSchemaField field, short[] array) {
        throwIfInvalid(field, -1);
        writeDynamicType(field.getStorageOffset(), array);
    }

    /**
     * Checks list cardinality and that the list's element size equals the domain's storage length,
     * or 8 for a non-primitive domain.
     */
    public final void writeListType(DatastoreSchemaField field, ListType list) {
        throwIfInvalid(field, list);
        writeListType(field.getStorageOffset(), list);
    }

    

    public final void writeNullField(DatastoreSchemaField field, boolean isnull){
        DatastoreSchemaField f;
        f = (DatastoreSchemaField) field
        .getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD);
        if (f != null) {
            // With a null synthetic field, the stored flag is true only when null is requested and
            // bit 1 of the null value treatment is set; with treatment 4, a request for null
            // stores false.
            isnull = isnull && ((field.getNullValueTreatment() & 1) != 0);
            writeBoolean(f, isnull);
        } else {
            // Without a synthetic field nothing is stored, and a null request throws unless bits 1
            // and 4 are both set. Treatment 5 therefore passes silently while 1 or 4 alone throws;
            // a false isnull never throws.
            if (isnull && (((field.getNullValueTreatment() & 1) == 0) || (field.getNullValueTreatment() & 4) == 0)) {
                throw PackageHelper.logException(
                        LOGNAME,
                        "writeNullField",
                        new ModelException("NULL_VALUE_NOT_ALLOWED",
                                new Object[] { field.toString(),
                                        SystemSchemaClass.getDomainAsString(field) }));
            }
        }
    }

    /**
     * Records which elements of array are null. When the field has a null-elements synthetic
     * field, the flags are written there as a dynamic boolean array; otherwise the elements are
     * only checked against the null value treatment.
     */
    public final void writeNullElementsField(DatastoreSchemaField field, Object[] array){
        DatastoreSchemaField f;
        f = (DatastoreSchemaField) field
                .getSyntheticField(SchemaFieldConstants.NULL_ELEMENTS_SYNTHETIC_FIELD);
        if (f != null) {
            if (array != null) {
                int last = -1;

                // flags are only stored up to the last null element
                for (int i = array.length - 1; i >= 0; i--) {
                    if (array[i] == null) {
                        last = i; 
                        break;
                    }
                }
                
                boolean[] nulls = null;
                
                if(last != -1){
                    nulls = new boolean[last + 1];
                    
                    // Marks each null index up to last; non-null slots keep the default false.
                    for(int i = 0; i < nulls.length; i++){
                        if(array[i] == null)
                            nulls[i] = true;
                    }
                }
                writeDynamicType(f.getStorageOffset(), nulls);
            } else {
                // A null array writes DynamicType.NULL instead of a boolean array.
                writeDynamicType(f.getStorageOffset(), DynamicType.NULL);
            }
        } else {
            if (array != null) {
                // Without synthetic storage, null elements are allowed only when bits 2 and 4 of
                // the null value treatment are both set; otherwise the first null element throws.
                // A null array is never rejected here.
                if (((field.getNullValueTreatment() & 2) == 0)
                        || (field.getNullValueTreatment() & 4) == 0) {
                    for (int i = 0; i < array.length; i++) {
                        if (array[i] == null) {
                            throw PackageHelper
                                    .logException(
                                            LOGNAME,
                                            "writeNullElementsField",
                                            new ModelException(
                                                    "NULL_VALUE_NOT_ALLOWED",
                                                    new Object[] {
                                                            field.toString(),
                                                            SystemSchemaClass
                                                                    .getDomainAsString(field) }));
                        }
                    }
                }
            }
            
            
        }
    }
    
    
    /**
     * Delegates to the field's transcriber with this object as the target.
     */
    public final void writeObject(DatastoreSchemaField field, Object object){
        field.getTranscriber().writeObject(this, field, object);
    }
    
    
    /**
     * Applies the field's initial value bytes. A single value is copied raw to the field's offset,
     * and a null initial value leaves storage as it is. Dynamic and list fields both receive the
     * bytes through the byte-array dynamic writer, null included, and fixed arrays match no case.
     */
    public final void writeInitialValue(DatastoreSchemaField field){
        byte[] value = field.getInitialValue();
    
        switch(field.getCardinality()){
            case 1:
                if(value != null)
                    putByteBuffer(field.getStorageOffset(), ByteBuffer.wrap(value));
                break;
            case -1:
            case -2:
                writeDynamicType(field.getStorageOffset(), value);
                break;
            }
    }


    // stores the incremented timestamp unless timestamp updates are declined
    @Override
    protected final void preWriteCallback() {
        
        // The timestamp is bumped only with status 1 and bit 2 of the flags clear. The stored
        // value is _timestamp + 1, so 41 becomes 42 and Integer.MAX_VALUE wraps to
        // Integer.MIN_VALUE, while _timestamp itself is unchanged. writeInt validates the field,
        // and the superclass callback runs only after this write.
        if (_status == 1 && (_flags & 2) == 0) {
                DatastoreSchemaField f = _schemaClass.getTimestampField();
                if (f != null) {
                    writeInt(f, _timestamp + 1);
                }        
        }
        super.preWriteCallback();
    }
    
    /**
     * Single-value check: the field's domain must be primitive, its storage length must equal the
     * expected primitive's and its cardinality must be single. The error describes the expected
     * domain with cardinality 1.
     */
    private void throwIfInvalid(DatastoreSchemaField field, SchemaClass domain){
        if(!field.getDomain().isPrimitive() || field.getStorageLength() != domain.getStorageLength() || field.getCardinality() != SchemaFieldConstants.SINGLE_CARDINALITY){
            throw PackageHelper.logException(LOGNAME, "throwIfInvalid", new ModelException("FIELD_INVALID_DOMAIN", new Object[]{field.toString(), SystemSchemaClass.getDomainAsString(field), SystemSchemaClass.getDomainAsString(domain, 1)}));
        }
    }
    
    /**
     * Compares the storage length of the field's domain, not the field's own, and requires dynamic
     * cardinality; whether the domain is primitive is not checked.
     */
    private void throwIfNotDynamic(DatastoreSchemaField field, SchemaClass domain){
        if(field.getDomain().getStorageLength() != domain.getStorageLength() || field.getCardinality() != SchemaFieldConstants.DYNAMIC_CARDINALITY){
            throw PackageHelper.logException(LOGNAME, "throwIfNotDynamic", new ModelException("FIELD_INVALID_DOMAIN", new Object[]{field.toString(), SystemSchemaClass.getDomainAsString(field), SystemSchemaClass.getDomainAsString(domain, -1)}));
        }
    }
    
    /**
     * Read-side array check: the domain's storage length must match and the cardinality must
     * exceed 1, which rules out single (1), dynamic (-1) and list (-2) fields alike.
     */
    private void throwIfNotArray(DatastoreSchemaField field, SchemaClass domain){
        if(field.getDomain().getStorageLength() != domain.getStorageLength() || field.getCardinality() <= 1){
            throw PackageHelper.logException(LOGNAME, "throwIfNotArray", new ModelException("FIELD_INVALID_DOMAIN", new Object[]{field.toString(), SystemSchemaClass.getDomainAsString(field), SystemSchemaClass.getDomainAsString(domain, 0)}));
        }
    }
    
    /**
     * Write-side array check in two stages: first cardinality against the supplied length, then
     * width. A primitive domain must have the expected storage length; a non-primitive domain
     * needs a field storage length of length * 8, so 4 elements require 32 bytes.
     */
    private void throwIfNotArray(DatastoreSchemaField field, SchemaClass domain, int length){ 
        if(field.getCardinality() != length){
            throw PackageHelper.logException(LOGNAME, "throwIfNotArray", new ModelException("FIELD_INVALID_CARDINALITY", new Object[]{field.toString(), SystemSchemaClass.getDomainAsString(field), SystemSchemaClass.getCardinalityAsString(length)}));
        }
        // non-primitive elements are stored as 8-byte references
        if(field.getDomain().isPrimitive() ?field.getDomain().getStorageLength() != domain.getStorageLength() : field.getStorageLength() != length * 8){
            throw PackageHelper.logException(LOGNAME, "throwIfNotArray", new ModelException("FIELD_INVALID_DOMAIN", new Object[]{field.toString(), SystemSchemaClass.getDomainAsString(field), SystemSchemaClass.getDomainAsString(domain, field.getDomain().isPrimitive() ? length : -1)}));
        }
    }
    
    /**
     * Cardinality-only check used by the dynamic (-1) and list (-2) accessors; domain and width
     * are not examined.
     */
    private void throwIfInvalid(DatastoreSchemaField field, int cardinality){
        if(field.getCardinality() != cardinality){
            throw PackageHelper.logException(LOGNAME, "throwIfInvalid", new ModelException("FIELD_INVALID_CARDINALITY", new Object[]{field.toString(), SystemSchemaClass.getDomainAsString(field),SystemSchemaClass.getCardinalityAsString(cardinality)}));
        }
    }
    
    /**
     * Element sizes come from Types.sizeOf on the DynamicType's type code; for a non-primitive
     * domain only size 8 is accepted.
     */
    private void throwIfInvalid(DatastoreSchemaField field, DynamicType dyna){
        if(field.getCardinality() != SchemaFieldConstants.DYNAMIC_CARDINALITY)
            throw PackageHelper.logException(LOGNAME, "throwIfInvalid", new ModelException("FIELD_INVALID_CARDINALITY", new Object[]{field.toString(), SystemSchemaClass.getDomainAsString(field),SystemSchemaClass.getCardinalityAsString(-1)}));
        if(field.getDomain().isPrimitive() ? field.getDomain().getStorageLength() != Types.sizeOf(dyna.getType()) : Types.sizeOf(dyna.getType()) != 8)
            throw PackageHelper.logException(LOGNAME, "throwIfInvalid", new ModelException("FIELD_INVALID_DOMAIN", new Object[]{field.toString(), SystemSchemaClass.getDomainAsString(field), SystemSchemaClass.getTypeAsString(dyna.getType(), -1)}));
    }
    
    /**
     * Same two checks as for a DynamicType, but against list cardinality -2 and the list's type
     * code.
     */
    private void throwIfInvalid(DatastoreSchemaField field, ListType list){
        if(field.getCardinality() != SchemaFieldConstants.LIST_CARDINALITY)
            throw PackageHelper.logException(LOGNAME, "throwIfInvalid", new ModelException("FIELD_INVALID_CARDINALITY", new Object[]{field.toString(), SystemSchemaClass.getDomainAsString(field),SystemSchemaClass.getCardinalityAsString(-2)}));
        if(field.getDomain().isPrimitive() ? field.getDomain().getStorageLength() != Types.sizeOf(list.getType()) : Types.sizeOf(list.getType()) != 8)
            throw PackageHelper.logException(LOGNAME, "throwIfInvalid", new ModelException("FIELD_INVALID_DOMAIN", new Object[]{field.toString(), SystemSchemaClass.getDomainAsString(field), SystemSchemaClass.getTypeAsString(list.getType(), -2)}));
    }
}
