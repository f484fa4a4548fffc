/*
 * Checks whether an in-memory schema class and its fields still match their stored datastore
 * records, and if they do, copies a few values from the store into the in-memory objects. The
 * public synchronize runs the class overload of compare first. That overload tests one property at
 * a time in an else-if chain, stops at the first difference, and then compares fields pairwise by
 * position through the field overload. Only when every check passes does the private synchronize
 * copy subclasses, lengths, storage values, previous version and each field's status and memory
 * length. The static equals helpers treat null as equal to an empty string or array.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;

import java.util.Arrays;

final class DatastoreSchemaSynchronizer {
    /**
     * The flag and logger are read once from PackageHelper when the class loads. Every trace call
     * is guarded by LOGGING, so the Boolean, Long and Object[] arguments are only allocated when
     * logging is on.
     */
    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = DatastoreSchemaSynchronizer.class.getName();

    private final DatastoreSchemaClassImpl _class;
    private final DatastoreObject _obj;
    /**
     * Holds one stored record per field, in the same order as _class.getAllFields(). Both compare
     * and the private synchronize rely on this positional pairing.
     */
    private final DatastoreObject[] _fields;

    public DatastoreSchemaSynchronizer(DatastoreSchemaClassImpl cls,
            DatastoreObject obj, DatastoreObject[] fields) {
        _class  = cls;
        _obj    = obj;
        _fields = fields;
    }

    /**
     * Returns true only if the class and every field match their stored records. The copy step
     * runs only in that case, so a class that does not match is left unchanged and the caller gets
     * false.
     */
    public boolean synchronize() {
        boolean result = false;
        if(LOGGING) LOGGER.entering(LOGNAME, "synchronize");
        result = compare(_class, _obj, _fields);
        if(result) synchronize(_class, _obj, _fields);
        if(LOGGING) LOGGER.exiting(LOGNAME, "synchronize", new Boolean(result));
        return result;
    }

    private void synchronize(DatastoreSchemaClassImpl cls, DatastoreObject obj,
            DatastoreObject[] fields) {
        if(LOGGING) LOGGER.entering(LOGNAME, "synchronize", cls);
        // compare checks none of these values; they are simply overwritten with what the store
        // holds.
        cls.setSubClasses(obj.readDynamicType(DatastoreSchemaClassConstants.INDEX_SUB_CLASSES).asLongArray());
        cls.setMemoryLength(obj.readInt(DatastoreSchemaClassConstants.INDEX_MEM_LENGTH));
        cls.setStorageSegment(obj.readInt(DatastoreSchemaClassConstants.INDEX_STORAGE_SEGMENT));
        cls.setStorageClass(obj.readInt(DatastoreSchemaClassConstants.INDEX_STORAGE_CLASS));
        cls.setPreviousVersion(obj.readLong(DatastoreSchemaClassConstants.INDEX_PREV_VERSION));
        // Pairs stored fields with all of the class's fields, inherited ones included, by position,
        // in the same order compare matched them.
        DatastoreSchemaField[] allFields = cls.getAllFields();
        // Indexing allFields by the positions of fields stays in range because compare only
        // returns true after confirming both arrays have the same length.
        for(int i = 0; i < fields.length; ++i) {
            synchronize((DatastoreSchemaFieldImpl) allFields[i], fields[i]);
        }
        if(LOGGING) LOGGER.exiting(LOGNAME, "synchronize");
    }

    private void synchronize(DatastoreSchemaFieldImpl field, DatastoreObject obj) {
        if(LOGGING) LOGGER.entering(LOGNAME, "synchronize", field);
        // The whole status is copied, including the low byte that the field compare ignores when
        // it masks with 0xff00.
        field.setStatus(obj.readInt(DatastoreSchemaFieldConstants.INDEX_STATUS));
        field.setMemoryLength(obj.readInt(DatastoreSchemaFieldConstants.INDEX_MEMORY_LENGTH));
        if(LOGGING) LOGGER.exiting(LOGNAME, "synchronize");
    }

    /**
     * Each branch reads one stored value and compares it with the in-memory value. On a difference
     * it logs both values at FINER and sets result to false, which skips all later checks. The
     * LOID and name are checked first, and the field-by-field comparison comes last.
     */
    final boolean compare(DatastoreSchemaClassImpl lhs, DatastoreObject obj,
            DatastoreObject[] fields) {
        if(LOGGING) LOGGER.entering(LOGNAME, "compare", lhs);
        boolean result = true;
        DatastoreSchemaField[] lhsFields = lhs.getAllFields();

        if(lhs.getLOID() != obj.getLOID()) {
            if(LOGGING) LOGGER.log(Level.FINER, "LOIDs different [{0}] != [{1}]",
                    new Object[] { new Long(lhs.getLOID()), new Long(obj.getLOID()) });
            result = false;
        }
        else if(!equals(lhs.getName(), obj.readString(DatastoreSchemaClassConstants.INDEX_NAME, false, true))) {
            if(LOGGING) LOGGER.log(Level.FINER, "Names different [{0}] != [{1}]",
                    new Object[] { lhs.getName(), obj.readString(DatastoreSchemaClassConstants.INDEX_NAME, false, true) });
            result = false;
        }
        else if(!equals(lhs.getLOIDs(lhs.getSuperClasses()),
                obj.readDynamicType(DatastoreSchemaClassConstants.INDEX_SUPER_CLASSES).asLongArray())) {
            if(LOGGING) LOGGER.log(Level.FINER, "Superclasses differ [{0}] != [{1}]",
                    new Object[] {
                        PackageHelper.asString(lhs.getLOIDs(lhs.getSuperClasses())),
                        PackageHelper.asString(obj.readDynamicType(DatastoreSchemaClassConstants.INDEX_SUPER_CLASSES).asLongArray())
                    });
            result = false;
        }
        else if(lhsFields.length != obj.readInt(DatastoreSchemaClassConstants.INDEX_NUM_FIELDS)) {
            if(LOGGING) LOGGER.log(Level.FINER, "Different # of fields [{0}] != [{1}]",
                    new Object[] { new Integer(lhsFields.length),
                        new Integer(obj.readInt(DatastoreSchemaClassConstants.INDEX_NUM_FIELDS)) });
            result = false;
        }
        else if(lhs.getMethods().length != obj.readInt(DatastoreSchemaClassConstants.INDEX_NUM_METHODS)) {
            if(LOGGING) LOGGER.log(Level.FINER, "Different # of methods [{0}] != [{1}]",
                    new Object[] { new Integer(lhs.getMethods().length),
                        new Integer(obj.readInt(DatastoreSchemaClassConstants.INDEX_NUM_METHODS)) });
            result = false;
        }
        else if(!equals(lhs.getLOIDs(lhs.getMethods()),
                obj.readDynamicType(DatastoreSchemaClassConstants.INDEX_METHODS).asLongArray())) {
            if(LOGGING) LOGGER.log(Level.FINER, "Methods differ [{0}] != [{1}]",
                    new Object[] {
                        PackageHelper.asString(lhs.getLOIDs(lhs.getMethods())),
                        PackageHelper.asString(obj.readDynamicType(DatastoreSchemaClassConstants.INDEX_METHODS).asLongArray())
                    });
            result = false;
        }
        else if(!equals(lhs.getDefaultValue(),
                obj.readDynamicType(DatastoreSchemaClassConstants.INDEX_DEFAULT_VALUE).asByteArray())) {
            if(LOGGING) LOGGER.log(Level.FINER, "Different default values");
            result = false;
        }
        else if(lhs.getStorageLength() != obj.readInt(DatastoreSchemaClassConstants.INDEX_STORAGE_LENGTH)) {
            if(LOGGING) LOGGER.log(Level.FINER, "Storage lengths different [{0}] != [{1}]",
                    new Object[] { new Integer(lhs.getStorageLength()),
                        new Integer(obj.readInt(DatastoreSchemaClassConstants.INDEX_STORAGE_LENGTH)) });
            result = false;
        }
        else if(lhs.getStatus() != obj.readInt(DatastoreSchemaClassConstants.INDEX_STATUS)) {
            if(LOGGING) LOGGER.log(Level.FINER, "Status different [{0}] != [{1}]",
                    new Object[] { new Integer(lhs.getStatus()),
                        new Integer(obj.readInt(DatastoreSchemaClassConstants.INDEX_STATUS)) });
            result = false;
        }
        else if(!equals(lhs.getAuxiliaryInfo(), obj.readString(DatastoreSchemaClassConstants.INDEX_AUX_INFO, false, true))) {
            if(LOGGING) LOGGER.log(Level.FINER, "Auxiliary info different [{0}] != [{1}]",
                    new Object[] { lhs.getAuxiliaryInfo(), obj.readString(DatastoreSchemaClassConstants.INDEX_AUX_INFO, false, true) });
            result = false;
        }
        else if(lhs.getAuxiliaryObject() != obj.readLong(DatastoreSchemaClassConstants.INDEX_AUX_OBJECT)) {
            if(LOGGING) LOGGER.log(Level.FINER, "Auxiliary objects different [{0}] != [{1}]",
                    new Object[] {
                        PackageHelper.asString(lhs.getAuxiliaryObject()),
                        PackageHelper.asString(obj.readLong(DatastoreSchemaClassConstants.INDEX_AUX_OBJECT))
                    });
            result = false;
        }
        else if(lhsFields.length == fields.length) {
            for(int i = 0; i < fields.length && result; ++i) {
                if(!compare((DatastoreSchemaFieldImpl) lhsFields[i], fields[i])) {
                    result = false;
                }
            }
        }
        else {
            result = false;
        }
        if(LOGGING) LOGGER.exiting(LOGNAME, "compare", new Boolean(result));
        return result;
    }

    /**
     * Same else-if pattern as the class compare: the first differing property logs and ends the
     * chain with false.
     */
    final boolean compare(DatastoreSchemaFieldImpl lhs, DatastoreObject obj) {
        if(LOGGING) LOGGER.entering(LOGNAME, "compare", new Object[] { lhs });
        boolean result = true;

        if(!equals(lhs.getName(), obj.readString(DatastoreSchemaFieldConstants.INDEX_FIELD_NAME, false, true))) {
            if(LOGGING) LOGGER.log(Level.FINER, "Names different [{0}] != [{1}]",
                    new Object[] { lhs.getName(), obj.readString(DatastoreSchemaFieldConstants.INDEX_FIELD_NAME, false, true) });
            result = false;
        }
        else if((lhs._baseField == lhs) && (obj.getLOID() != obj.readLong(DatastoreSchemaFieldConstants.INDEX_ORIGINAL_ATTRIBUTE))) {
            if(LOGGING) LOGGER.log(Level.FINER, "Field inherited");
            result = false;
        }
        else if((lhs._baseField != lhs) &&
                (((DatastoreSchemaFieldImpl) lhs._baseField).getLOID() != obj.readLong(DatastoreSchemaFieldConstants.INDEX_ORIGINAL_ATTRIBUTE))) {
            if(LOGGING) LOGGER.log(Level.FINER, "Base fields different [{0}] != [{1}]",
                    new Object[] {
                        PackageHelper.asString(((DatastoreSchemaFieldImpl) lhs._baseField).getLOID()),
                        PackageHelper.asString(obj.readLong(DatastoreSchemaFieldConstants.INDEX_ORIGINAL_ATTRIBUTE))
                    });
            result = false;
        }
        else if(((DatastoreSchemaClassImpl) lhs._class).getLOID() != obj.readLong(DatastoreSchemaFieldConstants.INDEX_SCHEMA_CLASS)) {
            if(LOGGING) LOGGER.log(Level.FINER, "Classes different [{0}] != [{1}]",
                    new Object[] {
                        PackageHelper.asString(((DatastoreSchemaClassImpl) lhs._class).getLOID()),
                        PackageHelper.asString(obj.readLong(DatastoreSchemaFieldConstants.INDEX_SCHEMA_CLASS))
                    });
            result = false;
        }
        else if(((DatastoreSchemaClass) lhs._domain).getLOID() != obj.readLong(DatastoreSchemaFieldConstants.INDEX_DOMAIN)) {
            if(LOGGING) LOGGER.log(Level.FINER, "Domains different [{0}] != [{1}]",
                    new Object[] {
                        PackageHelper.asString(((DatastoreSchemaClassImpl) lhs._domain).getLOID()),
                        PackageHelper.asString(obj.readLong(DatastoreSchemaFieldConstants.INDEX_DOMAIN))
                    });
            result = false;
        }
        else if(lhs._cardinality != obj.readInt(DatastoreSchemaFieldConstants.INDEX_CARDINALITY)) {
            if(LOGGING) LOGGER.log(Level.FINER, "Cardinality different [{0}] != [{1}]",
                    new Object[] { new Integer(lhs._cardinality), new Integer(obj.readInt(DatastoreSchemaFieldConstants.INDEX_CARDINALITY)) });
            result = false;
        }
        else if(lhs._storageLength != obj.readInt(DatastoreSchemaFieldConstants.INDEX_STORAGE_LENGTH)) {
            if(LOGGING) LOGGER.log(Level.FINER, "Storage lengths different [{0}] != [{1}]",
                    new Object[] { new Integer(lhs._storageLength), new Integer(obj.readInt(DatastoreSchemaFieldConstants.INDEX_STORAGE_LENGTH)) });
            result = false;
        }
        else if(!equals(lhs._initialValue, obj.readDynamicType(DatastoreSchemaFieldConstants.INDEX_INIT_VALUE).asByteArray())) {
            if(LOGGING) LOGGER.log(Level.FINER, "Different initial values");
            result = false;
        }
        else if((lhs.getStatus() & 0xff00) !=
                (obj.readInt(DatastoreSchemaFieldConstants.INDEX_STATUS) & 0xff00)) {
            if(LOGGING) LOGGER.log(Level.FINER, "Status different [{0}] != [{1}]",
                    new Object[] { new Integer(lhs.getStatus()), new Integer(obj.readInt(DatastoreSchemaFieldConstants.INDEX_STATUS)) });
            result = false;
        }
        else if(lhs._memoryOffset != obj.readInt(DatastoreSchemaFieldConstants.INDEX_OFFSET)) {
            if(LOGGING) LOGGER.log(Level.FINER, "Memory offsets different [{0}] != [{1}]",
                    new Object[] { new Integer(lhs.getMemoryOffset()), new Integer(obj.readInt(DatastoreSchemaFieldConstants.INDEX_OFFSET)) });
            result = false;
        }
        else if(!equals(lhs._auxiliaryInfo, obj.readString(DatastoreSchemaFieldConstants.INDEX_AUX_INFO, false, true))) {
            if(LOGGING) LOGGER.log(Level.FINER, "Auxiliary info different [{0}] != [{1}]",
                    new Object[] { lhs.getAuxiliaryInfo(), obj.readString(DatastoreSchemaFieldConstants.INDEX_AUX_INFO, false, true) });
            result = false;
        }
        else if(lhs._auxiliaryObject != obj.readLong(DatastoreSchemaFieldConstants.INDEX_AUX_OBJ)) {
            if(LOGGING) LOGGER.log(Level.FINER, "Auxiliary objects different [{0}] != [{1}]",
                    new Object[] {
                        PackageHelper.asString(lhs.getAuxiliaryObject()),
                        PackageHelper.asString(obj.readLong(DatastoreSchemaFieldConstants.INDEX_AUX_OBJ))
                    });
            result = false;
        }

        if(LOGGING) LOGGER.exiting(LOGNAME, "compare", new Boolean(result));
        return result;
    }

    /**
     * Two nulls are equal, and a null never equals a non-null. Otherwise Object.equals decides.
     */
    final static boolean equals(Object lhs, Object rhs) {
        if((lhs == null && rhs == null) ||
                (lhs != null && rhs != null && lhs.equals(rhs))) {
            return true;
        }
        else return false;
    }

    /**
     * Adds one rule to the Object version: a null matches an empty string, so null against ""
     * returns true. When both are null the first clause returns before length() is ever called on
     * a null.
     */
    final static boolean equals(String lhs, String rhs) {
        if((lhs == null && rhs == null) ||
                (lhs != null && rhs != null && lhs.equals(rhs)) ||
                (lhs == null && rhs.length() == 0) ||
                (rhs == null && lhs.length() == 0)) {
            return true;
        }
        else return false;
    }

    /**
     * Compares contents element by element with Arrays.equals and treats null like a zero-length
     * array.
     */
    final static boolean equals(byte[] lhs, byte[] rhs) {
        if((lhs == null && rhs == null) ||
                (lhs != null && rhs != null && Arrays.equals(lhs, rhs)) ||
                (lhs == null && rhs.length == 0) ||
                (rhs == null && lhs.length == 0)) {
            return true;
        }
        else return false;
    }

    /**
     * Same rules for long arrays. Order matters, so LOID lists holding the same members in a
     * different order are unequal.
     */
    final static boolean equals(long[] lhs, long[] rhs) {
        if((lhs == null && rhs == null) ||
                (lhs != null && rhs != null && Arrays.equals(lhs, rhs)) ||
                (lhs == null && rhs.length == 0) ||
                (rhs == null && lhs.length == 0)) {
            return true;
        }
        else return false;
    }

}
