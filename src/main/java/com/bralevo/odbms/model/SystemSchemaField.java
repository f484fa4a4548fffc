package com.bralevo.odbms.model;

import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.transcriber.AssociationAdapter;
import com.bralevo.odbms.model.transcriber.Transcriber;
import com.bralevo.odbms.model.transcriber.TranscriberAdapterFactory;
import com.bralevo.odbms.net.LoidUtil;

import java.util.Collection;
import java.util.HashSet;

/**
 * Representation of system field.
 */
final class SystemSchemaField implements DatastoreSchemaField
{

    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = SystemSchemaField.class.getName();


    /* INSTANCE DATA */

    /**
     * Domain class of the field.
     */
    final SchemaClass _domain;

    /**
     * Field's name.
     */
    final String _name;

    /**
     * Field's qualified name maintained in owner::_name format.
     */
    private final String _qualifiedName;

    /**
     * ID for the field.
     */
    final long _loid;

    /**
     * The field's multiplicity.
     */
    int _cardinality;

    /**
     * Length of the field in storage format.
     */
    int _storageLength;

    /**
     * Location of field in collection of fields in bytes.
     */
    int _storageOffset = -1;

    /**
     * Length of the field in memory in bytes.
     */
    int _memoryLength;

    /**
     * Location of the field in memory.
     */
    int _memoryOffset = -1;

    /**
     * Field's status flags.
     */
    int _status;

    /**
     * Cached helper object for this field.
     */
    Transcriber _transcriber;
    
    /**
     * Field's class.
     */
    final SystemSchemaClass _owner;


    /* CONSTRUCTORS */

    /**
     * Obtain an instance of the class.
     */
    public SystemSchemaField(
            String name, //attribute name
            long loid, //attribute id
            SystemSchemaClass owningClass,
            SchemaClass domain,
            int cardinality,
            int memoryLength,
            int storageLength,
            int status,
            int offset)
    {
        // Boxing the arguments for the log call happens only when logging is on.
        if (LOGGING)
        {
            LOGGER.entering(LOGNAME, "SystemSchemaField", new Object[]{name, PackageHelper.asString(loid), owningClass,
                                                                       domain, new Integer(cardinality), new Integer(memoryLength), new Integer(storageLength), new Integer(status),
                                                                       new Integer(offset)});
        }

        _name = name;
        // Built once here; SystemSchemaClass.getField looks fields up by this owner::name key,
        // e.g. "class::name".
        _qualifiedName = owningClass.getName() + "::" + _name;
        _loid = loid;
        _owner = owningClass;
        _domain = domain;
        _cardinality = cardinality;
        _memoryLength = memoryLength;
        _storageLength = storageLength;
        _status = status;
        // The last constructor argument is the memory offset. The storage offset stays -1 until
        // SystemSchemaClass.setFields assigns it.
        _memoryOffset = offset;
        
        /*
         * Obtain field's transcriber object.
         */
        if (_cardinality != 0)
        {
            // Reached only for nonzero cardinality; with 0, as on prevvsn, _transcriber stays null
            // and getTranscriber returns null. Primitive domains use the system adapter for their
            // own type.
            if (domain.isPrimitive())
            {
                _transcriber = TranscriberAdapterFactory.getSystemAdapter((PrimitiveSchemaClass) domain).
                        newTranscriber((PrimitiveSchemaClass) domain, _cardinality, false, false, true);
            }
            else
            {
                // Every reference field gets a transcriber built for the NULL_DOMAIN placeholder,
                // not for its actual domain class.
                _transcriber = AssociationAdapter.getAdapter().newTranscriber(SystemSchemaClass.NULL_DOMAIN, _cardinality,
                                                                              false, false, true);
            }
        }

        if (LOGGING)
        {
            LOGGER.exiting(LOGNAME, "SystemSchemaField");
        }
    }

    // accesors ...
    public final String getName()
    {
        return _name;
    }

    public final String getQualifiedName()
    {
        return _qualifiedName;
    }

    public final int getStorageLength()
    {
        return _storageLength;
    }

    public long getLOID()
    {
        return _loid;
    }

    public int getStatus()
    {
        return _status;
    }

    /**
     * Returns the class that determine the domain of this field.
     */
    public final SchemaClass getDomain()
    {
        return _domain;
    }

    /**
     * Returns the left side of the <b>Association</b> between the
     * <code>SchemaClass</code> and <code>SchemaField</code> in this schema.
     */
    public final SchemaClass getSchemaClass()
    {
        return this._owner;
    }


    public final int getCardinality()
    {
        return _cardinality;
    }

    public final int getStorageOffset()
    {
        return _storageOffset;
    }

    public final void setStorageOffset(int offset)
    {
        _storageOffset = offset;
    }

    public final int getMemoryLength()
    {
        return _memoryLength;
    }

    public final int getMemoryOffset()
    {
        return _memoryOffset;
    }

    public final void setMemoryOffset(int offset)
    {
        _memoryOffset = offset;
    }

    public final byte[] getInitialValue()
    {
        return null;
    }

    public final String getAuxiliaryInfo()
    {
        return null;
    }

    public final long getAuxiliaryObject()
    {
        return 0;
    }

    public final int getNullValueTreatment()
    {
        // The combined flags are 0x04 | 0x01 = 0x05: atomic fields take their default value as
        // null, and object fields may be null.
        return SchemaFieldConstants.USE_DEFAULT_VALUE_AS_NULL | SchemaFieldConstants.NULL_ALLOWED;
    }

    public final SchemaField getSyntheticField(int lookupKey)
    {
        return null;
    }
    
    /**
     * Return the aggregate fields that are associated with this field.
     * System fields have no aggregate fields.
     *
     * @return always returns null.
     */
    public final SchemaField[] getAggregateFields()
    {
        return null;
    }

    public final Transcriber getTranscriber()
    {
        return _transcriber;
    }
    
    /**
     * Returns true if this field has a simple value.
     */
    public final boolean isAtomic()
    {
        return _domain.isPrimitive();
    }

    /**
     * Returns true if this field references an object.
     */
    public final boolean isAssociation()
    {
        return !_domain.isPrimitive();
    }

    /**
     * Returns true if this field has been inherited from another class.
     */
    public final boolean isInherited()
    {
        return false;
    }


    /**
     * System fields are never aggregations.
     *
     * @return always returns false.
     */
    public final boolean isAggregation()
    {
        return false;
    }

    /**
     * System fields are never synthetic fields.
     *
     * @return always returns false.
     */
    public final boolean isSyntheticField()
    {
        return false;
    }

    /**
     * System fields are never aggregate fields.
     *
     * @return always returns false.
     */
    public final boolean isAggregateField()
    {
        return false;
    }

    /**
     * System fields are never timestamp fields.
     *
     * @return always returns false.
     */
    public final boolean isTimestampField()
    {
        return false;
    }

    public final DatastoreSchemaClass getDeclaringSchemaClass()
    {
        return _owner;
    }

    public int getQueryTypeCode()
    {
        // Requires the domain to be a DatastoreSchemaClass; any other SchemaClass makes this cast
        // throw.
        return ((DatastoreSchemaClass) _domain).getQueryTypeCode();
    }

     public DatastoreSchemaField getAggregateField(int idx)
    {
        return null;
    }

    public final boolean isNew()
    {
        return false;
    }

    public final boolean isEvolved()
    {
        return false;
    }

    public boolean isDeleted()
    {
        return false;
    }


    /* INDEX METHODS */

    public boolean isIndexed()
    {
        // Only the low 8 bits of the status hold the index. The 512 status used in the system
        // tables has a zero low byte (512 & 0xff = 0), so those fields are not indexed.
        if ((_status & 0xff) != 0)
            return true;
            
        return false;
    }

    public int getIndex()
    {
        return _status & 0xff;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer(PackageHelper.asString(this._loid));
        buffer.append(':');
        buffer.append(this._name);
        return buffer.toString();
    }

    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }

        if (object instanceof SystemSchemaField)
        {
            // Identity is the loid alone, so two fields with the same loid are equal regardless of
            // name or owner. hashCode uses the same loid to stay consistent.
            if (this._loid == ((SystemSchemaField) object).getLOID() )
            {
                return true;
            }
        }

        return false;
    }

    public int hashCode()
    {
        return LoidUtil.hashCode(this._loid);
    }

    public DatastoreSchemaField getDatastoreBaseField()
    {
        return null;
    }

    public boolean isUTF8()
    {
        return false;
    }

    public Collection findIndexesOnField()
    {
        // Returns a fresh empty set on each call, so a caller may add to it without affecting
        // other callers.
        return new HashSet(0);
    }

    public void setTranscriber(Transcriber transcriber)
    {
        // The transcriber is fixed in the constructor, so any call here fails at run time.
        throw new RuntimeException("internal error, not supposed to be called");
    }

    public boolean hasNullSyntheticField()
    {
        return false;
    }

    public boolean hasNullElementsSyntheticField()
    {
        return false;
    }

}
