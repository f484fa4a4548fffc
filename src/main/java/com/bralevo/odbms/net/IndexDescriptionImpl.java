package com.bralevo.odbms.net;

import com.bralevo.odbms.model.SchemaIndexType;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Wire layout: class loid, name length and name, mask, field count, then for each field its name
 * length, name, loid and two zero key ints, and last the index loid.
 */
public class IndexDescriptionImpl implements IndexDescription {

    /**
     * Local class implementation of an IndexedFieldDescription object.
     */
    private class IndexedFieldDescriptionImpl implements IndexedFieldDescription {

        /**
         * Create an IndexedFieldDescription object with the given name and loid.
         *
         * @param name The field name.
         * @param loid The field loid.
         */
        public IndexedFieldDescriptionImpl(String name, long loid) {
            this.fieldName = name;
            this.fieldLoid = loid;
        }

        /**
         * Get the name of this field.
         *
         * @return The name of the field.
         */
        public String getFieldName() {
            return fieldName;
        }

        /**
         * Get the loid of this field.
         *
         * @return The loid of the field.
         */
        public long getFieldLoid() {
            return fieldLoid;
        }

        private String fieldName;
        private long fieldLoid;

        /**
         * Get a simple string listing of the field.
         *
         * @return A simple string listing of the field.
         */
        public String toString() {
            return "name" + "=" + fieldName +
                "{" + "loid" + "=" + LoidUtil.asString(fieldLoid) + "}";
        }
    }



    private String indexName = null;

    private List fieldDescriptions = new LinkedList();

    private int indexType = 0;

    private long indexedClassLoid = 0;

    private long indexLoid = 0;

    /**
     * Estimate the size of the buffer needed to serialize the
     * information.
     * @return An estimate of the size of the buffer needed to serialize the
     * information.
     */
    private int calculateBufferSize() {
        int buffersize = 0;
        buffersize += 8; // indexedClassLoid;
        buffersize += 4; // indexNameLength;
        int indexNameLength = (getIndexName() != null ?
                               (getIndexName().getBytes().length + 1) : 0);
        buffersize += indexNameLength; // indexName;
        buffersize += 4; // indexMask;
        buffersize += 4; // fieldDescriptions.size();
        for (Iterator iter = fieldDescriptions.iterator(); iter.hasNext(); ) {
            IndexedFieldDescription info = (IndexedFieldDescription) iter.next();
            buffersize += 4; // fieldNameLength;
            // A null field name throws here; serializeTo requires a non-null name in the same way.
            int fieldNameLength = (info.getFieldName().getBytes().length + 1);
            buffersize += fieldNameLength; // fieldName;
            buffersize += 8; // fieldLoid;
            buffersize += 4; // key_length;
            buffersize += 4; // start_sequence;
        }
        buffersize += 8; // indexLoid;

        return buffersize;
    }

    public ByteBuffer serializeTo() {
        ByteBuffer outBuffer =
            ByteUtil.allocate(calculateBufferSize());

        outBuffer.putLong(getIndexedClassLoid());
        String indexName = getIndexName();
        if (indexName != null) {
          // The byte count is written without a terminator, which leaves the extra byte
          // allowed in the size estimate unused.
          int indexNameLength = indexName.getBytes().length;
          outBuffer.putInt(indexNameLength);
          ByteUtil.putString(outBuffer, indexName, indexNameLength);
        } else {
          // A null name is sent as length 0, and serializeFrom reads 0 back as null.
          outBuffer.putInt(0);
        }
        outBuffer.putInt(getIndexMask());
        outBuffer.putInt(fieldDescriptions.size());
        for (Iterator iter = fieldDescriptions.iterator(); iter.hasNext(); ) {
            IndexedFieldDescription info = (IndexedFieldDescription) iter.next();
            String fieldName = info.getFieldName();
            int fieldNameLength = fieldName.getBytes().length;
            outBuffer.putInt(fieldNameLength);
            ByteUtil.putString(outBuffer, fieldName, fieldNameLength);
            outBuffer.putLong(info.getFieldLoid());
            // Placeholders that are always 0; serializeFrom reads and discards them.
            outBuffer.putInt(0);//fixed_key_len;
            outBuffer.putInt(0);//fixed_key_start;
        }
        outBuffer.putLong(indexLoid);

        return outBuffer;
    }

    /**
     * Appends to the existing fields instead of replacing them, so only call it on a fresh
     * instance.
     */
    public void serializeFrom(ByteBuffer inBuffer) {
        setIndexedClassLoid(inBuffer.getLong());
        int indexNameLength = inBuffer.getInt();
        if (indexNameLength == 0) {
          setIndexName(null);
        } else {
          String indexName =
              ByteUtil.getString(inBuffer, indexNameLength, false);
          // An empty decoded name is also turned into null, so "" and null are indistinguishable
          // after a round trip.
          setIndexName((indexName.length() == 0 ) ? null : indexName);
        }
        setIndexMask(inBuffer.getInt());
        int numberOfFields = inBuffer.getInt();
        for (int i = 0; i < numberOfFields; i++) {
            int fieldNameLength = inBuffer.getInt();
            String fieldName = ByteUtil.getString(inBuffer, fieldNameLength, false);
            long fieldLoid = inBuffer.getLong();
            addFieldDescription(fieldName, fieldLoid);

            // Read only to advance the buffer past the placeholders; the values are discarded.
            inBuffer.getInt();//fixed_key_len;
            inBuffer.getInt();//fixed_key_start;
        }
        setIndexLoid(inBuffer.getLong());
        
    }


    /**
     * Retrieve the name of this index or null the index has no name.
     *
     * @return The name of this Index or null if it does not have one.
     */
    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
      this.indexName = indexName;
    }

    /**
     * Retrieve an array of field description objects, one for each field in
     * the index.
     *
     * @return An array of IndexedFieldDescription objects.
     */
    public IndexedFieldDescription[] getFieldDescriptions() {
        IndexedFieldDescription [] fields =
            new IndexedFieldDescription[fieldDescriptions.size()];
        // Returns a new array on each call; changing it does not affect this description.
        return (IndexedFieldDescription []) fieldDescriptions.toArray(fields);
    }

    /**
     * Add field description to this description.
     *
     * @param name Name of the field being added.
     * @param loid Loid of the field being added.
     */
    public void addFieldDescription(String name, long loid) {
        fieldDescriptions.add(new IndexedFieldDescriptionImpl(name, loid));
    }

    /**
     * Return the indexed class's loid (as defined by the class containing the
     * index's fields).
     *
     * @return The loid of the indexed class.
     */
    public long getIndexedClassLoid() {
        return indexedClassLoid;
    }

    public void setIndexedClassLoid(long indexedClassLoid) {
       this.indexedClassLoid = indexedClassLoid;
    }

    /**
     * Get the type of this index, as defined by the SchemaIndexType class.
     *
     * @return An integer mask representing the type of this index.
     */
    public int getIndexMask() {
        return indexType;
    }

    public void setIndexMask(int indexType) {
      this.indexType = indexType;
    }


    /**
     * Return the loid of this index.
     *
     * @return The loid of the index object in the database.
     */
    public long getIndexLoid() {
        return indexLoid;
    }

    public void setIndexLoid(long loid) {
        indexLoid = loid;
    }

    /**
     * Provide a simple listing of the contents of this index.
     *
     * @return A simple listing of the contents of this index.
     */
    public String toString() {
         StringBuffer buffer = new StringBuffer();
         buffer.append("{name=" + getIndexName());
         buffer.append("; loid=" + LoidUtil.asString(getIndexLoid()));
         buffer.append("; class={loid=" + LoidUtil.asString(getIndexedClassLoid()) + "}");
         buffer.append("; fields=[");
         Iterator fields = fieldDescriptions.iterator();
         if (fields.hasNext()) {
            buffer.append(fields.next().toString());
         }
         while (fields.hasNext()) {
            buffer.append(", ");
            buffer.append(fields.next().toString());
         }
         buffer.append("]");
         // Decodes the mask into readable flags using SchemaIndexType.
         buffer.append("; type=" + SchemaIndexType.decodeIndexFlags(getIndexMask()).toString());
         buffer.append("}");
         return buffer.toString();
    }
}
