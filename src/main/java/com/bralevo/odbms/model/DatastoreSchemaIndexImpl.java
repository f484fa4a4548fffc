/*
 * Holds one index over fields of a datastore schema class, identified by a LOID, and turns it into
 * a network index description or a readable string. Both constructors set the inherited name,
 * class and type and pass the fields to setFields, which supplies the field list that toString and
 * toIndexDescription later iterate. The LOID may start as 0 and be assigned later through setLoid.
 * A separate flag records whether the index is absent from the user schema model.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.net.IndexDescription;
import com.bralevo.odbms.net.IndexDescriptionImpl;
import com.bralevo.odbms.net.LoidUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Represents an index on a class's field or fields.
 */
public class DatastoreSchemaIndexImpl extends AbstractSchemaIndex implements DatastoreSchemaIndex {

    /**
     * A value of 0 means no LOID has been assigned yet; setLoid depends on this.
     */
    private long loid;
    /**
     * Starts as false; only setNotDefinedInUserSchemaModel changes it.
     */
    private boolean notDefinedInUserSchemaModel = false;

    /**
     * Creates an instance of the index.
     */
    public DatastoreSchemaIndexImpl(long loid, String indexName, DatastoreSchemaClass schemaClass, DatastoreSchemaField[] schemaFields, SchemaIndexType type) {

        this.loid = loid;
        this.indexName = indexName;
        this.indexedClass = schemaClass;
        this.indexType = type;
        this.setFields(schemaFields);
    }

    /**
     * Creates an instance of the index.
     */
    public DatastoreSchemaIndexImpl(long loid, String indexName, DatastoreSchemaClass schemaClass, List schemaFields, SchemaIndexType type) {

        this.loid = loid;
        this.indexName = indexName;
        this.indexedClass = schemaClass;
        this.indexType = type;
        this.setFields(schemaFields);
    }

    /**
     * Sets the LOID; allowed only while it is still 0.
     */
    public void setLoid(long loid) {
        // Only a 0 LOID may be replaced. For example, an index built with LOID 0 accepts
        // setLoid(42), but a later setLoid(7) throws. An index built with a nonzero LOID rejects
        // every call.
        if (this.loid != 0) {
            throw new RuntimeException("Loid can be set only once!");
        }
        this.loid = loid;
    }

    public long getLOID() {
        return loid;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @SuppressWarnings({ "boxing" })
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("{loid=" + LoidUtil.asString(this.loid));
        buffer.append("; name=").append((null != this.indexName) ? this.indexName : "null");
        buffer.append("; class=" + this.indexedClass);
        buffer.append("; fields=[");
        // Counts the fields appended so far, so the separator goes only between entries; three
        // fields print as "a, b, c".
        int i = 0;
        for (Iterator fieldIterator = this.getIndexedSchemaFields().iterator(); fieldIterator.hasNext();) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(((DatastoreSchemaField) fieldIterator.next()));
            i++;
        }
        buffer.append("]");
        buffer.append("; type=" + this.indexType);
        buffer.append('}');
        return buffer.toString();
    }

    public IndexDescription toIndexDescription() {
        IndexDescriptionImpl indexDescription = new IndexDescriptionImpl();
        indexDescription.setIndexLoid(this.getLOID());
        indexDescription.setIndexName(this.indexName);
        // The indexed class must be a DatastoreSchemaClass, since the description carries the
        // class's LOID rather than the class object.
        indexDescription.setIndexedClassLoid(((DatastoreSchemaClass) this.getIndexedSchemaClass()).getLOID());
        indexDescription.setIndexMask(SchemaIndexType.encodeIndexFlags(this.indexType));
        for (Iterator fieldIterator = this.getIndexedSchemaFields().iterator(); fieldIterator.hasNext();) {
            DatastoreSchemaField field = (DatastoreSchemaField) fieldIterator.next();
            // Field entries keep the iteration order of the indexed fields, each name paired with
            // its LOID.
            indexDescription.addFieldDescription(field.getName(), field.getLOID());
        }

        return indexDescription;
    }

	/**
	 * @return the notDefinedInUserSchemaModel
	 */
	public boolean isNotDefinedInUserSchemaModel() {
		return notDefinedInUserSchemaModel;
	}

	/**
	 * @param notDefinedInUserSchemaModel the notDefinedInUserSchemaModel to set
	 */
	public void setNotDefinedInUserSchemaModel(boolean notDefinedInUserSchemaModel) {
		this.notDefinedInUserSchemaModel = notDefinedInUserSchemaModel;
	}
    
    
}
