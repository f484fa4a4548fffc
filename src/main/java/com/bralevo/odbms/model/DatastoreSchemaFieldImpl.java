package com.bralevo.odbms.model;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.DynamicType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class DatastoreSchemaFieldImpl extends AbstractSchemaField implements DatastoreSchemaField {

    private static final Logger LOGGER;

    private static final String LOGNAME;

    static {
        LOGGER = PackageHelper.getLogger();
        LOGNAME = DatastoreSchemaFieldImpl.class.getName();
    }
    /*>>> BUILT IN SYSTEM ATTRIBUTES > START >>>*/
    static final int INHERITED_ATTRIBUTE_FLAG = 0x100;
    static final int ATOMIC_ATTRIBUTE_FLAG = 0x200;
    static final int INDEX_MASK = 0xFF00;
    /**
     * The low 8 bits of the status hold the index bits. For example, status 0x305 gives index 5,
     * with the inherited flag 0x100 and the atomic flag 0x200 both set.
     */
    static final int INDEX_BYTES = 255;
    /*<<< BUILT IN SYSTEM ATTRIBUTES < END <<<*/
    /** LOID of this attribute */
    private final long _loid;
    /** status flags of this attribute (index bits, inherited and atomic flags) */
    private int _status;
    /** one of the states in DatastoreSchemaObjectConstants */
    private int _state;
    /**
     * Both offsets stay -1 until their setter assigns one.
     */
    protected int _storageOffset = -1;
    protected int _memoryOffset = -1;
    private boolean _isUTF8;

    /**
     * Creates new instance of <code>DatastoreSchemaFieldImpl</code>.
     * 
     * <br>
     * <B>Postcondition:</b><BR> <br>
     *  {@code getLOID() == loid}
     *  {@code getCardinality() == cardinality}
     *  {@code getMemoryLength() == memoryLength}
     *  {@code getStorageLength() == storageLength}
     *  {@code getStatus() == status}
     *  {@code getInitialValue() == initialValue} (Be aware on object mutability.)
     *  {@code isAtomic() == ((status & DatastoreSchemaFieldImpl.ATOMIC_ATTRIBUTE_FLAG) != 0) }
     */
    public DatastoreSchemaFieldImpl(String name, long loid, int cardinality,
            int memoryLength, int storageLength, byte[] initialValue, int status, String auxiliaryInfo, long auxiliaryObject) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "DatastoreSchemaFieldImpl", new Object[] {
                name, PackageHelper.asString(loid), new Integer(cardinality), new Integer(memoryLength),
                new Integer(storageLength), new Integer(status), auxiliaryInfo, PackageHelper.asString(auxiliaryObject) });
        }

        this.setName(name);
        this._loid = loid;

        this._cardinality = cardinality;
        this._memoryLength = memoryLength;
        this._storageLength = storageLength;
        this._initialValue = initialValue;
        this._status = status;
        this._auxiliaryInfo = auxiliaryInfo;
        // Only the exact lowercase string "utf-8" counts. null or "UTF-8" gives false.
        this._isUTF8 = "utf-8".equals(auxiliaryInfo);
        this._auxiliaryObject = auxiliaryObject;
        // Must come after setName, which marks the field EVOLVED through setEvolved; a field just
        // built from its stored values starts CLEAN.
        this._state = DatastoreSchemaObjectConstants.CLEAN_STATE;

        // For example, status 0x201 is atomic with index 1.
        this._isAtomic = (( status & DatastoreSchemaFieldImpl.ATOMIC_ATTRIBUTE_FLAG ) != 0);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "DatastoreSchemaFieldImpl");
        }
    }

    public long getLOID() {
        return this._loid;
    }

    public int getStatus() {
        return this._status;
    }

    /**
     * Only a NEW field keeps its state. A DELETED field becomes EVOLVED here, unlike in
     * setEvolved.
     */
    public void setStatus(int status) {
        this._status = status;
        if (this._state != DatastoreSchemaObjectConstants.NEW_STATE) {
            this._state = DatastoreSchemaObjectConstants.EVOLVED_STATE;
        }
    }

    public final DatastoreSchemaClass getDeclaringSchemaClass() {
        return (DatastoreSchemaClass) this.getDeclaringClass();
    }

    public int getQueryTypeCode() {
        // _domain must be a DatastoreSchemaClass here, or the cast fails.
        int typeCode = ((DatastoreSchemaClass) this._domain).getQueryTypeCode();
        // a type code 5 domain with cardinality -2 is reported as type code 19
        if (typeCode == 5 && this._cardinality == SchemaFieldConstants.LIST_CARDINALITY) {
            typeCode = 19;
        }
        return typeCode;
    }

    public void setSyntheticField(DatastoreSchemaFieldImpl field) {

        // synthetic types are 1-based
        this._syntheticFields[getSyntheticType(field.getName()) - 1] = field;
        // Replaces any earlier auxiliary object, tying the synthetic field to this field's LOID. A
        // second field of the same synthetic type overwrites the slot.
        field._auxiliaryObject = this._loid;
    }

    public void setAggregateField(DatastoreSchemaFieldImpl field) {

        // Sets the owner only when none is set yet, so a field already owned elsewhere keeps its
        // owner.
        if (field._auxiliaryObject == 0) {
            field._auxiliaryObject = this._loid;
        }
        this._aggregateFields.add(field);
    }

    public DatastoreSchemaField getAggregateField(int idx) {
        return (DatastoreSchemaField) this._aggregateFields.get(idx);
    }

    /**
     * Returns <code>true</code> on if this is a <code>DatastoreSchemaField</code> instance that hasn't yet been persisted.
     *
     * @return  {@code <code>STATE == NEW</code>}
     */
    public final boolean isNew() {
        if (this._state == DatastoreSchemaObjectConstants.NEW_STATE) {
            return true;
        }
        return false;
    }

    /**
     * Returns <code>true</code> on if this is a <code>DatastoreSchemaField</code> that can't be regarded as equal to a
     * <code>DatastoreSchemaField</code> instance that has been fetched from the datastore.
     *
     * @return  {@code <code>STATE == EVOLVED</code>}
     */
    public final boolean isEvolved() {
        if (this._state == DatastoreSchemaObjectConstants.EVOLVED_STATE) {
            return true;
        }
        return false;
    }

    /**
     * Returns <code>true</code> on if this is a <code>DatastoreSchemaField</code> instance that has been marked as deleted.
     *
     * @return  {@code <code>STATE == DELETED</code>}
     */
    public boolean isDeleted() {
        if (this._state == DatastoreSchemaObjectConstants.DELETED_STATE) {
            return true;
        }
        return false;
    }

    /**
     *  Sets this object into state NEW.
     *
     * <br>
     * <B>Postcondition:</b><BR><br>
     *  {@code <code>STATE == NEW</code>}
     *
     */
    public void setNew() {
        this._state = DatastoreSchemaObjectConstants.NEW_STATE;
    }

    /**
     * Sets this object into state EVOLVED, unless it is NEW or DELETED.
     * 
     * <br>
     * <B>Postcondition:</b><BR><br>
     *  {@code <code>STATE == EVOLVED</code>} if it was neither NEW nor DELETED
     *
     */
    public void setEvolved() {
        // Only CLEAN and EVOLVED fields move to EVOLVED; NEW and DELETED are kept.
        if (!isNew() && !isDeleted()) {
            this._state = DatastoreSchemaObjectConstants.EVOLVED_STATE;
        }
    }

    /**
     * Sets this object into state DELETED.
     * 
     * <br>
     * <B>Postcondition:</b><BR><br>
     *  {@code <code>STATE == DELETED</code>}
     *
     */
    public void setDeleted() {
        this._state = DatastoreSchemaObjectConstants.DELETED_STATE;
    }

    /**
     * Sets this object into state CLEAN.
     * 
     * <br>
     * <B>Postcondition:</b><BR><br>
     *  {@code <code>STATE == CLEAN</code>}
     *
     */
    public void setClean() {
        this._state = DatastoreSchemaObjectConstants.CLEAN_STATE;
    }

    /**
     * Returns indicates whether this field is equipped with <b>ANY</b> index.
     * 
     * 
     * <br>
     * <B>Postcondition:</b><BR>
     *  {@code isIndexed() == (getIndex() != 0)}
     * 
     * <br><b>Note:</b><br>
     *  {@link DatastoreSchemaFieldImpl#getIndex()}
     *
     * @return  <code>true</code> if this field is equipped with <b>ANY</b> index, else <code>false</code>
     */
    public boolean isIndexed() {
        // Only the low 8 index bits count here, so a status of 0x300 (inherited and atomic, no
        // index) is not indexed.
        if ((this._status & DatastoreSchemaFieldImpl.INDEX_BYTES) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the index bits of this field's status.
     * 
     * 
     * @return  an <code>integer</code>value in the range <code>{@code 0 <=> 255} </code>
     */
    public int getIndex() {
        return (this._status & DatastoreSchemaFieldImpl.INDEX_BYTES);
    }

    /**
     * Returns the name of this field element. This is the name used in the declaring class.
     * 
     * The equivalent call in <code>java.lang.reflect.Field</code> is <code>getName</code>.
     * 
     * @return name of this field element
     */
    public String getFieldName() {
        return this._name;
    }

    /**
     * Builds the attribute record for this field. _baseField, _class and _domain must all be set,
     * and _class must be a DatastoreSchemaClassImpl. A DELETED field is only flagged, with no
     * payload, and keeps its state.
     */
    public DatastoreObject toDatastoreObject() {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "toDatastoreObject", this);
        }

        if (LOGGING) {
            LOGGER.log(Level.FINEST, "[{0}:{1}], [{2}], [{3}], [{4}], [{6}], [{7}], [{8}], [{9}], [{10}], [{11}]", new Object[] {
                PackageHelper.asString(this._loid), this._name, this._baseField, this._class, this._domain, new Integer(this._cardinality),
                new Integer(this._storageLength), new Integer(this._status), new Integer(this._memoryOffset), this._auxiliaryInfo, PackageHelper.asString(this._auxiliaryObject) });
        }

        DatastoreObject obj = new DatastoreObject(this._loid, SystemSchemaClass.ATTRIBUTE,
                ((DatastoreSchemaClassImpl) this._class).getSchemaModel().getDatastoreInfo());
        if (this._state == DatastoreSchemaObjectConstants.DELETED_STATE) {
            obj.setIsDeleted(true);
        } else {
            obj.allocate();
            obj.setIsNew(this._state == DatastoreSchemaObjectConstants.NEW_STATE);
            // fixed byte offsets of the attribute record
            obj.writeString(DatastoreSchemaFieldConstants.INDEX_FIELD_NAME, this._name, false, true);
            obj.writeLOID(DatastoreSchemaFieldConstants.INDEX_ORIGINAL_ATTRIBUTE, ((DatastoreSchemaFieldImpl) this._baseField).getLOID());
            obj.writeLOID(DatastoreSchemaFieldConstants.INDEX_SCHEMA_CLASS, ((DatastoreSchemaClassImpl) this._class).getLOID());
            obj.writeLOID(DatastoreSchemaFieldConstants.INDEX_DOMAIN, ((DatastoreSchemaClass) this._domain).getLOID());
            obj.writeInt(DatastoreSchemaFieldConstants.INDEX_CARDINALITY, this._cardinality);
            obj.writeInt(DatastoreSchemaFieldConstants.INDEX_MEMORY_LENGTH, this._memoryLength);
            obj.writeInt(DatastoreSchemaFieldConstants.INDEX_STORAGE_LENGTH, this._storageLength);
            obj.writeDynamicType(DatastoreSchemaFieldConstants.INDEX_INIT_VALUE, new DynamicType(this._initialValue));
            obj.writeInt(DatastoreSchemaFieldConstants.INDEX_STATUS, this._status);
            obj.writeInt(DatastoreSchemaFieldConstants.INDEX_OFFSET, this._memoryOffset);
            obj.writeString(DatastoreSchemaFieldConstants.INDEX_AUX_INFO, this._auxiliaryInfo, false, true);
            obj.writeLOID(DatastoreSchemaFieldConstants.INDEX_AUX_OBJ, this._auxiliaryObject);

            // Serializing resets the state, so a second call writes setIsNew(false) even if the
            // record was never stored.
            this._state = DatastoreSchemaObjectConstants.CLEAN_STATE;
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "toDatastoreObject");
        }
        return obj;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @SuppressWarnings({ "boxing" })
    public String toString() {
        // Uses the qualified name when one is set, else the plain name.
        StringBuffer buffer = new StringBuffer((null == this._qualifiedName) ? this._name : this._qualifiedName);
        buffer.append("{");
        buffer.append("loid=");
        buffer.append(PackageHelper.asString(this._loid));
        buffer.append('}');
        return buffer.toString();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        // Equality rests on the LOID alone; name, state and status are ignored.
        if (this == obj) {
            return true;
        }
        if (obj instanceof DatastoreSchemaFieldImpl) {
            if (this._loid == ((DatastoreSchemaFieldImpl) obj).getLOID()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Uses the low 32 bits of the LOID, which matches equals. LOIDs 1 and 0x100000001 share
        // hash 1.
        return (int) this._loid;
    }

    /* (non-Javadoc)
     * @see com.bralevo.odbms.model.AbstractSchemaField#setName(java.lang.String)
     */
    protected void setName(String name) {
        super.setName(name);
        this.setEvolved();
    }

    /* (non-Javadoc)
     * @see com.bralevo.odbms.model.AbstractSchemaField#setDomain(com.bralevo.odbms.model.SchemaClass)
     */
    protected void setDomain(SchemaClass domain) {
        super.setDomain(domain);
        this.setEvolved();
    }

    void setInitialValue(byte[] val) {
        this._initialValue = val;
        this.setEvolved();
    }

    /* (non-Javadoc)
     * @see com.bralevo.odbms.model.AbstractSchemaField#setBaseField(com.bralevo.odbms.model.AbstractSchemaField)
     */
    protected void setBaseField(AbstractSchemaField baseField) {
        // A field that is its own base clears the inherited flag. Any other base, null included,
        // sets it.
        super.setBaseField(baseField);
        if (baseField == this) {
            this._status &= ~DatastoreSchemaFieldImpl.INHERITED_ATTRIBUTE_FLAG;
        } else {
            this._status |= DatastoreSchemaFieldImpl.INHERITED_ATTRIBUTE_FLAG;
        }
        this.setEvolved();
    }

    void setAuxiliaryInfo(String info) {
        this._auxiliaryInfo = info;
        // Keeps _isUTF8 in step with the auxiliary info, as the constructor does.
        this._isUTF8 = "utf-8".equals(info);
        this.setEvolved();
    }

    void setAuxiliaryObject(long loid) {
        this._auxiliaryObject = loid;
        this.setEvolved();
    }

    /**
     * Removes the given <code>DatastoreSchemaFieldImpl</code> as synthetic field.
     *
     * @param field the <code>DatastoreSchemaFieldImpl</code> that should be unset as synthetic field.
     *
     * @see #getSyntheticType(String)
     * @see #setSyntheticField(DatastoreSchemaFieldImpl)
     */
    void clearSyntheticField(DatastoreSchemaFieldImpl field) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "removeSyntheticField", field);
        }

        // Scans the first four slots and clears only the first slot holding this exact instance. A
        // field not present changes nothing.
        for (int i = 0; i < 4; i++) {
            if (this._syntheticFields[i] == field) {
                this._syntheticFields[i] = null;
                break;
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "removeSyntheticField");
        }
    }

    public DatastoreSchemaField getDatastoreBaseField() {
    	return (DatastoreSchemaField)super.getBaseField();
    }
    
   public final int getStorageOffset() {
       return this._storageOffset;
   }

   public void setStorageOffset(int offset) {
       this._storageOffset = offset;
   }

   public final int getMemoryOffset() {
       return this._memoryOffset;
   }

   public void setMemoryOffset(int offset) {
       this._memoryOffset = offset;
   }

  public boolean isUTF8() {
      return this._isUTF8;
  }


   public Collection findIndexesOnField() {

       DatastoreSchemaClass clazz = (DatastoreSchemaClass)this.getSchemaClass();
       Iterator indexIterator = clazz.getClassIndexes().iterator();
       Set foundIndexes = new HashSet();
       
       while (indexIterator.hasNext()) {
           DatastoreSchemaIndex index = (DatastoreSchemaIndex) indexIterator.next();

           Iterator indexedFieldsIterator = index.getIndexedSchemaFields().iterator();
           while(indexedFieldsIterator.hasNext()) {
               // Matching goes through equals, so a field counts by LOID. The HashSet keeps an
               // index once even if it lists the field twice.
               if(this.equals(indexedFieldsIterator.next()) ) {
                   foundIndexes.add(index);
               }
           }
       }
       
       return foundIndexes;
   }

    public boolean hasNullSyntheticField() {
        for (int i = 0; i < _syntheticFields.length; i++) {
            // "#nulls" does not end with "#null", so this check and hasNullElementsSyntheticField
            // never match the same name.
            if(this._syntheticFields[i] != null && this._syntheticFields[i].getName().endsWith("#null")) {
                return true;
            }            
        }
        return false;
    }

    public boolean hasNullElementsSyntheticField() {
        for (int i = 0; i < _syntheticFields.length; i++) {
            if(this._syntheticFields[i] != null && this._syntheticFields[i].getName().endsWith("#nulls")) {
                return true;
            }            
        }
        return false;
    }
}
