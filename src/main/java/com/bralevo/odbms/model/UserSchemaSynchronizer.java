/*
 * Checks a datastore schema class against a user schema class and, only if they match, links the
 * datastore fields to their resolved user fields. The public synchronize runs a recursive
 * comparison over the class, its superclasses, fields, base fields, synthetic and aggregate
 * fields, and class indexes. Each difference is added to one shared mismatch collection as a
 * numbered code with the two sides involved. The same instance keeps a set of datastore nodes it
 * has already compared, so each node is checked at most once per instance. Linking then walks the
 * same superclass and field structure and copies each user field's transcriber into its datastore
 * field.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * One instance serves one datastore/user class pair. Its compared set and mismatch collection grow
 * across calls and are never cleared, so a new instance is needed for a fresh comparison.
 */
final class UserSchemaSynchronizer {
    /**
     * Read once when the class loads; every logging call checks it first, so the argument arrays
     * for the logger are not built when logging is off.
     */
    static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = UserSchemaSynchronizer.class.getName();

    private final DatastoreSchemaClassImpl _datastoreClass;
    private final UserSchemaClass _userClass;

    /**
     * Holds datastore classes and fields that compare has already entered. A node reached again,
     * for example a superclass shared by two paths, returns true without being checked again, so
     * its mismatches are recorded only once.
     */
    private final Set _comparedSet = new HashSet();
    /**
     * Returned directly by getMismatches, so callers see entries that later calls add.
     */
    private final UserSchemaMismatchCollection _mismatches = new UserSchemaMismatchCollection();

    public UserSchemaSynchronizer(DatastoreSchemaClassImpl datastoreClass,
        UserSchemaClass userClass) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "UserSchemaClassSynchronizer",
                new Object[]{datastoreClass, userClass});
        }
        _datastoreClass = datastoreClass;
        _userClass = userClass;
        // The datastore class is linked to the user class here, before any comparison, so the link
        // exists even if synchronize finds mismatches or is never called.
        _datastoreClass.setUserSchemaClass(userClass);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "UserSchemaClassSynchronizer");
        }
    }

    public UserSchemaMismatchCollection getMismatches() {
        return _mismatches;
    }

    /**
     * Linking runs only when compare returns true. The return value comes from the mismatch
     * collection, not from compare, so it is true when no mismatch entry was recorded. A second
     * call finds the root class already in the compared set, so compare returns true and linking
     * runs again, while the earlier mismatches stay.
     */
    public boolean synchronize() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "synchronize");
        }
        if (compare(_datastoreClass, _userClass)) {
            synchronize(_datastoreClass, _userClass);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "synchronize", new Boolean(_mismatches.isEmpty()));
        }
        return _mismatches.isEmpty();
    }

    /**
     * Recursive linking pass: superclasses are paired by name and linked first, then every
     * datastore field is paired with the user field of the same qualified name.
     */
    private void synchronize(DatastoreSchemaClassImpl datastoreClass,
        UserSchemaClass userClass) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "synchronize",
                new Object[]{datastoreClass, userClass});
        }
        if (LOGGING) {
            LOGGER.log(Level.FINE, "Synchronizing superclasses");
        }
        for (Iterator iter = datastoreClass._superClasses.iterator();
            iter.hasNext();) {
            DatastoreSchemaClassImpl datastoreSuperClass =
                (DatastoreSchemaClassImpl) iter.next();
            boolean found = false;
            // Linear search that stops at the first user superclass with an equal name; a
            // datastore superclass with no match is skipped here.
            for (int i = 0; i < userClass._superClasses.size() && !found;
                i++) {
                UserSchemaClass userSuperClass =
                    (UserSchemaClass) userClass._superClasses.get(i);
                if (equals(datastoreSuperClass._name,
                    userSuperClass._name)) {
                    synchronize(datastoreSuperClass, userSuperClass);
                    found = true;
                }
            }
        }
        if (LOGGING) {
            LOGGER.log(Level.FINE, "Synchronizing fields");
        }
        // Unlike the field loop in compare, this loop does not skip synthetic or aggregate
        // datastore fields.
        for (Iterator iter = datastoreClass._fields.iterator();
            iter.hasNext();) {
            DatastoreSchemaFieldImpl datastoreField =
                (DatastoreSchemaFieldImpl) iter.next();
            UserSchemaField userField =
                userClass.getField(datastoreField.getQualifiedName());
            synchronize(datastoreField, userField);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "synchronize", datastoreClass);
        }
    }

    /**
     * The datastore info comes from the schema model of the datastore field's own class. The user
     * field is resolved against the datastore field first, and only then is its transcriber
     * copied, so the datastore field receives whatever value resolve left there.
     */
    private void synchronize(DatastoreSchemaFieldImpl datastoreField,
        UserSchemaField userField) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "synchronize",
                new Object[]{datastoreField, userField});
        }
        if (LOGGING) {
            LOGGER.log(Level.FINE, "Synchronizing field [{0}]", userField);
        }
        DatastoreInfo dbinfo = ((DatastoreSchemaClassImpl) datastoreField.getSchemaClass())
            .getSchemaModel().getDatastoreInfo();
        userField.resolve(dbinfo, datastoreField);
        datastoreField._transcriber = userField._transcriber;
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "synchronize", datastoreField);
        }
    }

    /**
     * Returns false if any check here or in a recursive compare failed, and adds one mismatch
     * entry per failed check of this class.
     */
    private boolean compare(DatastoreSchemaClassImpl datastoreClass,
        UserSchemaClass userClass) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "compare",
                new Object[]{datastoreClass, userClass});
        }
        boolean result = true;
        // A node seen before counts as equal; its mismatches were recorded on the first visit.
        if (_comparedSet.contains(datastoreClass)) {
            // already compared
        } else if (datastoreClass == null && userClass == null ) {
            // both are null
        } else if (datastoreClass == null || userClass == null) {
            // One side null is a failure that adds no mismatch entry of its own.
            result = false;
        } else {
            if (LOGGING) {
                LOGGER.log(Level.FINE, "Comparing classes");
            }
            // Marked before recursing into superclasses, so reaching this class again through its
            // own ancestors stops the recursion at once.
            _comparedSet.add(datastoreClass);
            if (!equals(datastoreClass._name, userClass._name)) {
                result = false;
                _mismatches.add(new UserSchemaClassMismatch(1, datastoreClass,
                    userClass, new Object[]{
                        datastoreClass._name, userClass._name}));
            }
            // The datastore status must have the 0x800 bit set; code 2 records the actual status
            // and 2048, which is 0x800.
            if ((datastoreClass.getStatus() & 0x800) == 0) {
                result = false;
                _mismatches.add(new UserSchemaClassMismatch(2, datastoreClass,
                    userClass, new Object[]{
                        new Integer(datastoreClass.getStatus()),
                        new Integer(2048)}));
            }
            if (!equals(datastoreClass._auxiliaryInfo,
                userClass._auxiliaryInfo)) {
                result = false;
                _mismatches.add(new UserSchemaClassMismatch(3, datastoreClass,
                    userClass, new Object[]{
                        datastoreClass._auxiliaryInfo, userClass._auxiliaryInfo}));
            }
            if (datastoreClass._auxiliaryObject
                != userClass._auxiliaryObject) {
                result = false;
                _mismatches.add(new UserSchemaClassMismatch(4, datastoreClass,
                    userClass, new Object[]{
                        new Long(datastoreClass._auxiliaryObject),
                        new Long(userClass._auxiliaryObject)}));
            }
            // Arrays.equals treats two null arrays as equal and a null against a non-null array as
            // different.
            if (!Arrays.equals(datastoreClass._defaultValue,
                userClass._defaultValue)) {
                result = false;
                _mismatches.add(new UserSchemaClassMismatch(5, datastoreClass,
                    userClass, new Object[]{
                        datastoreClass._defaultValue, userClass._defaultValue}));
            }
            if (datastoreClass._storageLength
                != userClass._storageLength) {
                result = false;
                _mismatches.add(new UserSchemaClassMismatch(6, datastoreClass,
                    userClass, new Object[]{
                        new Integer(datastoreClass._storageLength),
                        new Integer(userClass._storageLength)}));
            }
            if (LOGGING) {
                LOGGER.log(Level.FINE, "Comparing superclasses");
            }
            Iterator iter = datastoreClass._superClasses.iterator();
            // A copy of the user superclasses, so matched entries can be removed without changing
            // the user class. Example: datastore supers [A, B] and user supers [B, C] give code 7
            // for A, a recursive compare for B, and code 8 for the leftover C.
            List superclasses = new ArrayList(userClass._superClasses);
            while (iter.hasNext()) {
                DatastoreSchemaClassImpl datastoreSuperClass =
                    (DatastoreSchemaClassImpl) iter.next();
                boolean found = false;
                for (int i = 0; i < superclasses.size() && !found;
                    i++) {
                    UserSchemaClass userSuperClass =
                        (UserSchemaClass) superclasses.get(i);
                    if (equals(datastoreSuperClass._name,
                        userSuperClass._name)) {
                        // Removing at i is safe because found becomes true and ends the inner loop
                        // before i is used again.
                        superclasses.remove(i);
                        if (!compare(datastoreSuperClass, userSuperClass)) {
                            result = false;
                        }
                        found = true;
                    }
                }
                if (!found) {
                    result = false;
                    _mismatches.add(new UserSchemaClassMismatch(7,
                        datastoreClass, userClass, datastoreSuperClass));
                }
            }
            if (!superclasses.isEmpty()) {
                for (int i = 0; i < superclasses.size(); i++) {
                    result = false;
                    _mismatches.add(new UserSchemaClassMismatch(8,
                        datastoreClass, userClass, superclasses.get(i)));
                }
            }
            if (LOGGING) {
                LOGGER.log(Level.FINE, "Comparing fields");
            }
            iter = datastoreClass._fields.iterator();
            // User fields still in this set after the loop have no datastore counterpart; removal
            // relies on the equality of the user field objects.
            Set fields = new HashSet(userClass._fields);
            while (iter.hasNext()) {
                DatastoreSchemaFieldImpl datastoreField =
                    (DatastoreSchemaFieldImpl) iter.next();
                // Synthetic and aggregate datastore fields are not matched at class level; the
                // field compare checks them through the synthetic slots and aggregate lists of
                // their owning fields.
                if (!datastoreField.isSyntheticField() && !datastoreField.isAggregateField()) {
                    UserSchemaField userField =
                        userClass.getField(datastoreField.getQualifiedName());
                    if (userField != null) {
                        fields.remove(userField);
                        if (!compare(datastoreField, userField)) {
                            result = false;
                        }
                    } else {
                        result = false;
                        _mismatches.add(new UserSchemaClassMismatch(9,
                            datastoreClass, userClass, datastoreField));
                    }
                }
            }
            if (!fields.isEmpty()) {
                // Walks the user class's field list rather than the set, so code 10 entries follow
                // the list order instead of hash order, and only fields left in the set are
                // reported.
                ArrayList missingFields = new ArrayList(userClass._fields);
                iter = missingFields.iterator();
                while (iter.hasNext()) {
                    UserSchemaField userField = (UserSchemaField) iter.next();
                    if (!fields.contains(userField)) {
                        continue;
                    } else if (userField.isAggregateField()) {
                        continue;
                    } else if (userField.isSyntheticField()) {
                        continue;
                    }
                    result = false;
                    _mismatches.add(new UserSchemaClassMismatch(10,
                        datastoreClass, userClass, userField));
                }
            }
            if (LOGGING) {
                LOGGER.log(Level.FINE, "Comparing indexes");
            }
            // compare indexes
            if (!compareIndexes(datastoreClass, userClass)) {
                result = false;
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "compare", new Boolean(result));
        }
        return result;
    }

    /**
     * Field counterpart of the class compare: it checks name, owning class name, cardinality,
     * storage length, initial value, status bits, auxiliary info, domain, base field, synthetic
     * slots and aggregate fields.
     */
    private boolean compare(DatastoreSchemaFieldImpl datastoreField,
        UserSchemaField userField) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "compare",
                new Object[]{datastoreField, userField});
        }
        boolean result = true;
        if (_comparedSet.contains(datastoreField)) {
            // already compared
        } else if (datastoreField == null && userField == null) {
            // both are null
        } else if (datastoreField == null || userField == null) {
            result = false;
        } else {
            _comparedSet.add(datastoreField);
            if (!equals(datastoreField._name, userField._name)) {
                result = false;
                _mismatches.add(new UserSchemaFieldMismatch(1, datastoreField,
                    userField, new Object[]{
                        datastoreField._name, userField._name}));
            }
            // Only the owning classes' names are compared, not the class objects.
            if (!equals(datastoreField._class._name,
                userField._class._name)) {
                result = false;
                _mismatches.add(new UserSchemaFieldMismatch(2, datastoreField,
                    userField, new Object[]{
                        datastoreField._class._name, userField._class._name}));
            }
            if (datastoreField._cardinality
                != userField._cardinality) {
                result = false;
                _mismatches.add(new UserSchemaFieldMismatch(8, datastoreField,
                    userField, new Object[]{
                        new Integer(datastoreField._cardinality),
                        new Integer(userField._cardinality)}));
            }
            if (datastoreField._storageLength
                != userField._storageLength) {
                result = false;
                _mismatches.add(new UserSchemaFieldMismatch(7, datastoreField,
                    userField, new Object[]{
                        new Integer(datastoreField._storageLength),
                        new Integer(userField._storageLength)}));
            }
            // The initial value is skipped only when the datastore value is null and the datastore
            // name ends with "#null". For example, a field "x" with a null datastore value is
            // still compared, so a non-null user value gives code 6.
            if (datastoreField._initialValue != null || !datastoreField._name.endsWith("#null")) {
                if (!Arrays.equals(datastoreField._initialValue,
                    userField._initialValue)) {
                    result = false;
                    _mismatches.add(new UserSchemaFieldMismatch(6, datastoreField,
                        userField, new Object[]{
                            datastoreField._initialValue, userField._initialValue}));
                }
            }
            // Expected status is built from the user field: inherited adds 256, atomic adds 512.
            int status = userField.isInherited() ? 256 : 0;
            status |= userField.isAtomic() ? 512 : 0;
            // Only the bits in 0xff00 are compared. Example: a user field that is inherited but
            // not atomic gives 0x100; a datastore status of 0x300 masks to 0x300, which differs,
            // so code 3 is added.
            if ((datastoreField.getStatus() & 0xff00) !=
                (status & 0xff00)) {
                result = false;
                _mismatches.add(new UserSchemaFieldMismatch(3, datastoreField,
                    userField, new Object[]{
                        new Integer(datastoreField.getStatus()), new Integer(status)}));
            }
            // A string-based field has the CHAR domain with dynamic or list cardinality.
            boolean isStringBasedField = datastoreField.getDomain() == PrimitiveSchemaClass.CHAR &&
                ( datastoreField.getCardinality() == SchemaFieldConstants.DYNAMIC_CARDINALITY ||
                datastoreField.getCardinality() == SchemaFieldConstants.LIST_CARDINALITY );
            // For a string-based field whose datastore auxiliary info is null or empty, any user
            // value is accepted; in every other case the two values must be equal.
            if (((datastoreField._auxiliaryInfo != null && datastoreField._auxiliaryInfo.length() != 0) ||
                !isStringBasedField) &&
                !equals(datastoreField._auxiliaryInfo, userField._auxiliaryInfo)) {
                result = false;
                _mismatches.add(new UserSchemaFieldMismatch(4, datastoreField,
                    userField, new Object[]{
                        datastoreField._auxiliaryInfo, userField._auxiliaryInfo}));
            }
            if (!datastoreField._domain.getName().equals(userField._domain.getName())) {
                result = false;
                _mismatches.add(new UserSchemaFieldMismatch(10, datastoreField,
                    userField, new Object[]{
                        datastoreField._domain.getName(), userField._domain.getName()}));
            }
            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Comparing base field");
            }
            // The base field is checked in three steps: name, then owning class name, then a full
            // recursive compare. Only the first failing step adds its own mismatch. A base field
            // that is this field itself returns true at once, since the field was already added to
            // the compared set.
            if (!datastoreField._baseField.getName().equals(userField._baseField.getName())) {
                result = false;
                _mismatches.add(new UserSchemaFieldMismatch(9, datastoreField,
                    userField, new Object[]{
                        datastoreField._baseField.getName(), userField._baseField.getName()}));
            } else if (!datastoreField._baseField._class.getName().equals(
                userField._baseField._class.getName())) {
                result = false;
                _mismatches.add(new UserSchemaFieldMismatch(16, datastoreField,
                    userField, new Object[]{
                        datastoreField._baseField._class.getName(),
                        userField._baseField._class.getName()}));
            } else if (!compare((DatastoreSchemaFieldImpl) datastoreField._baseField,
                (UserSchemaField) userField._baseField)) {
                result = false;
            }
            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Comparing synthetic fields");
            }
            // Synthetic fields are paired by array position, over the length of the datastore
            // array. Only a user entry gives code 15, only a datastore entry gives code 14, and a
            // pair that fails the recursive compare adds both codes on top of what that compare
            // recorded.
            for (int i = 0; i < datastoreField._syntheticFields.length; i++) {
                if (datastoreField._syntheticFields[i] == null &&
                    userField._syntheticFields[i] == null) {
                    continue;
                } else if (datastoreField._syntheticFields[i] == null &&
                    userField._syntheticFields[i] != null) {
                    result = false;
                    _mismatches.add(new UserSchemaFieldMismatch(15, datastoreField,
                        userField, userField._syntheticFields[i]));
                } else if (datastoreField._syntheticFields[i] != null &&
                    userField._syntheticFields[i] == null) {
                    result = false;
                    _mismatches.add(new UserSchemaFieldMismatch(14, datastoreField,
                        userField, datastoreField._syntheticFields[i]));
                } else if (!compare((DatastoreSchemaFieldImpl) datastoreField._syntheticFields[i],
                    (UserSchemaField) userField._syntheticFields[i])) {
                    result = false;
                    _mismatches.add(new UserSchemaFieldMismatch(15, datastoreField,
                        userField, userField._syntheticFields[i]));
                    _mismatches.add(new UserSchemaFieldMismatch(14, datastoreField,
                        userField, datastoreField._syntheticFields[i]));
                }
            }
            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Comparing aggregate fields");
            }
            Iterator iter = datastoreField._aggregateFields.iterator();
            // Same copy-and-remove pairing by name as for superclasses: an unmatched datastore
            // aggregate field gives code 12, and each leftover user one gives code 13.
            List fields = new ArrayList(userField._aggregateFields);
            while (iter.hasNext()) {
                DatastoreSchemaFieldImpl datastoreAggregateField =
                    (DatastoreSchemaFieldImpl) iter.next();
                boolean found = false;
                for (int i = 0; i < fields.size() && !found;
                    i++) {
                    UserSchemaField userAggregateField =
                        (UserSchemaField) fields.get(i);
                    if (equals(datastoreAggregateField._name,
                        userAggregateField._name)) {
                        fields.remove(i);
                        if (!compare(datastoreAggregateField,
                            userAggregateField)) {
                            result = false;
                        }
                        found = true;
                    }
                }
                if (!found) {
                    result = false;
                    _mismatches.add(new UserSchemaFieldMismatch(12, datastoreField,
                        userField, datastoreAggregateField));
                }
            }
            if (!fields.isEmpty()) {
                for (int i = 0; i < fields.size(); i++) {
                    result = false;
                    _mismatches.add(new UserSchemaFieldMismatch(13,
                        datastoreField, userField, fields.get(i)));
                }
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "compare", new Boolean(result));
        }
        return result;
    }

    /**
     * Each datastore index is paired with the first user index that is structurally equal or, when
     * the datastore index has a name, has the same name. The search covers every user index,
     * including ones already paired with an earlier datastore index.
     */
    private boolean compareIndexes(DatastoreSchemaClassImpl datastoreClass,
        UserSchemaClass userClass) {
        boolean result = true;
        Collection datastoreIndexes = datastoreClass.getClassIndexes();
        // User indexes still in this set after the loop had no datastore partner.
        Set indexes = new HashSet(userClass.getClassIndexes());
        for (Iterator indexIter = datastoreIndexes.iterator(); indexIter.hasNext();) {
            DatastoreSchemaIndex datastoreIndex = (DatastoreSchemaIndex) indexIter.next();
            boolean equal = false;
            UserSchemaIndex userIndex = null;
            for (Iterator userIndexIterator = userClass.getClassIndexes().iterator();
                 userIndexIterator.hasNext(); ) {
                UserSchemaIndex currentUserIndex = (UserSchemaIndex) userIndexIterator.next();
                equal = compare(datastoreIndex, currentUserIndex);
                boolean foundByName = false;
                if (datastoreIndex.getIndexName() != null) {
                    foundByName = datastoreIndex.getIndexName().equals(currentUserIndex.getIndexName());
                }
                if (equal || foundByName) {
                    userIndex = currentUserIndex;
                    break;
                }
            }
            if (userIndex != null) {
                indexes.remove(userIndex);
                // An unnamed user index is accepted once found. A named one must match the
                // datastore name and also be structurally equal, or code 13 is added; a differing
                // or missing datastore name gives code 14. Example: both named "ix" but with
                // different fields gives 13.
                if (userIndex.getIndexName() != null) {
                    if (datastoreIndex.getIndexName() == null) {
                        result = false;
                        _mismatches.add(new UserSchemaClassMismatch(14, datastoreClass,
                               userClass, new Object[]{datastoreIndex, userIndex}));
                        continue;
                    }
                    if (userIndex.getIndexName().equals(datastoreIndex.getIndexName())) {
                        if (!equal) {
                            result = false;
                            _mismatches.add(new UserSchemaClassMismatch(13, datastoreClass,
                                   userClass, new Object[]{datastoreIndex, userIndex}));
                        }
                    } else {
                        result = false;
                        _mismatches.add(new UserSchemaClassMismatch(14, datastoreClass,
                               userClass, new Object[]{datastoreIndex, userIndex}));
                    }
                }
            } else {
                // An unpaired datastore index flagged as not defined in the user schema model adds
                // no mismatch; any other unpaired index gives code 13 with a null user side.
                if (((DatastoreSchemaIndexImpl)datastoreIndex).isNotDefinedInUserSchemaModel()) {
                    // The index has no definition in the user schema model, so it is ignored
                    continue;
                }
                result = false;
                _mismatches.add(new UserSchemaClassMismatch(13, datastoreClass,
                        userClass, new Object[]{datastoreIndex, null}));
            }
        }
        // Each leftover user index gives code 13 with a null datastore side.
        if (!indexes.isEmpty()) {
            // User indexes without a matching datastore index
            result = false;
            for (Iterator missingIndexesIterator = indexes.iterator();
                 missingIndexesIterator.hasNext();) {
                UserSchemaIndex userIndex = (UserSchemaIndex) missingIndexesIterator.next();
                _mismatches.add(new UserSchemaClassMismatch(13, datastoreClass,
                        userClass, new Object[]{null, userIndex}));
            }
        }
        return result;
    }

    /**
     * Indexes are equal when type and indexed class name match and the indexed fields have the
     * same qualified names in the same order, so the same fields listed in another order do not
     * match.
     */
    private boolean compare(DatastoreSchemaIndex datastoreIndex,
        UserSchemaIndex userIndex) {
        boolean result = datastoreIndex.getIndexType().equals(userIndex.getIndexType()) &&
            datastoreIndex.getIndexedSchemaClass().getName().equals(userIndex.getIndexedSchemaClass().getName()) &&
            datastoreIndex.getIndexedSchemaFields().size() == userIndex.getIndexedSchemaFields().size();
        if (result) {
            Iterator datastoreIterator = datastoreIndex.getIndexedSchemaFields().iterator();
            Iterator userIterator = userIndex.getIndexedSchemaFields().iterator();

            // Both iterators can be advanced together because the field counts were already
            // checked to be equal.
            while (datastoreIterator.hasNext()) {
                SchemaField datastoreIndexField = (SchemaField) datastoreIterator.next();
                SchemaField userIndexField = (SchemaField) userIterator.next();
                if (!datastoreIndexField.getQualifiedName().equals(userIndexField.getQualifiedName())) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    static final boolean equals(Object lhs, Object rhs) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "equals",
                new Object[]{lhs, rhs});
        }
        // Null-tolerant equality: null equals only null, and otherwise lhs.equals decides.
        boolean result = lhs == null ? rhs == null : lhs.equals(rhs);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "equals", new Boolean(result));
        }
        return result;
    }

    /**
     * True when both arrays are null, or both are non-null with the same length and the same
     * elements in order; the arrays are passed to the logger as strings.
     */
    static final boolean equals(long[] lhs, long[] rhs) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "equals",
                new Object[]{
                    PackageHelper.asString(lhs),
                    PackageHelper.asString(rhs)});
        }
        boolean result = (lhs == null && rhs == null)
            || (lhs != null && rhs != null && Arrays.equals(lhs, rhs));
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "equals", new Boolean(result));
        }
        return result;
    }

}
