/*
 * Collects schema mismatches in two levels of groups: one ClassDetails per datastore class holds
 * that class's class-level mismatches, and inside it one FieldDetails per datastore field holds
 * field-level mismatches. Each add looks up its group or creates it on first use, and at creation
 * also records the user class by name, which is what contains and getClasses read. addAll replays
 * another collection through the same add methods. The two print methods write an indented report:
 * a class header, its class mismatches, then each field header followed by that field's
 * mismatches.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.common.ExceptionCommon;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps a collection of schema mismatch details.
 *
 */
@SuppressWarnings("unchecked")
public final class UserSchemaMismatchCollection {
    /**
     * Read once when the class loads; every log call below is guarded by it, so no log arguments
     * are built while logging is off.
     */
    static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = UserSchemaMismatchCollection.class.getName();

    /**
     * Indent unit for the report: one copy before class headers, two before class mismatches,
     * three before field headers, four before field mismatches.
     */
    private static final String TAB = "  ";


    /**
     * Keyed by the datastore-side class object, with ClassDetails values. Both add methods use
     * this map, so class and field mismatches for equal datastore classes share one group.
     */
    private final Map _classDetailsMap = new HashMap();

    /** The key is the name of the UserClasses */
    private final Map _userClasses = new HashMap();

    /**
     * The constructor is package protected.
     */
    UserSchemaMismatchCollection() {
    }


    /**
     * Is there any mismatch data?
     */
    public boolean isEmpty() {
        // Entries go into both maps only together and clear empties both, so checking one map is
        // enough for emptiness.
        return _classDetailsMap.isEmpty();
    }

    /**
     * How many different classes have mismatch data?
     */
    public int size() {
        // Counts datastore classes. This can differ from getClasses().length, because _userClasses
        // is keyed by user class name.
        return _classDetailsMap.size();
    }

    /**
     * Get an Iterator of {@link ClassDetails} for each class
     * that has mismatch data.
     */
    public Iterator iterator() {
        // Order follows the HashMap, not the order in which mismatches were added.
        return _classDetailsMap.values().iterator();
    }

    /**
     * Is there a ClassDetails containing mismatch data for <code>cls</code>?
     * This will return true if <code>add</code> was called for a
     * UserSchemaClassMismatch or a UserSchemaFieldMismatch for
     * <code>cls</code>.
     */
    public boolean contains(UserSchemaClass cls) {
        // Matches by name, so a different UserSchemaClass instance with the same name also counts.
        // A null cls throws NullPointerException from getName.
        return _userClasses.containsKey(cls.getName());
    }

    /**
     * Get a list of all the classes that have mismatches.
     */
    public UserSchemaClass[] getClasses() {
        // One entry per user class name; if two groups carried user classes with the same name,
        // the later put replaced the earlier one.
        return (UserSchemaClass[])_userClasses.values().toArray(new UserSchemaClass[_userClasses.size()]);
    }

    /**
     * Add a class mismatch to the mismatch set.
     */
    public void add(UserSchemaClassMismatch mismatch) {
        if (LOGGING) LOGGER.entering(LOGNAME, "add(UserSchemaClassMismatch)");
        if (LOGGING) LOGGER.log(Level.INFO, "Schema mismatch: [{0}]", mismatch);
        // The first mismatch for a datastore class creates its group, and later ones only append
        // to it.
        ClassDetails mismatches = (ClassDetails)_classDetailsMap.get(mismatch.getDatastoreClass());
        if (mismatches == null) {
            if (LOGGING) LOGGER.log(Level.FINER, "Creating mismatches for [{0}]", mismatch.getUserClass());
            mismatches = new ClassDetails(mismatch.getDatastoreClass(), mismatch.getUserClass());
            _classDetailsMap.put(mismatch.getDatastoreClass(), mismatches);
            // The user class is recorded only when the group is created, so a later mismatch
            // naming a different user class for the same datastore class is not registered here.
            _userClasses.put(mismatch.getUserClass().getName(), mismatch.getUserClass());
        }
        mismatches.add(mismatch);
        if (LOGGING) LOGGER.exiting(LOGNAME, "add");
    }

    /**
     * Add a field to the mismatch set.
     */
    public void add(UserSchemaFieldMismatch mismatch) {
        if (LOGGING) LOGGER.entering(LOGNAME, "add(UserSchemaFieldMismatch)");
        if (LOGGING) LOGGER.log(Level.INFO, "Schema mismatch: [{0}]", mismatch);
        // Field mismatches are grouped under the datastore field's owning class, the same key that
        // class mismatches use, so both kinds for one class end up in one ClassDetails.
        ClassDetails mismatches = (ClassDetails)_classDetailsMap.get(mismatch.getDatastoreField().getSchemaClass());
        if (mismatches == null) {
            if (LOGGING) LOGGER.log(Level.FINER, "Creating mismatches for [{0}]", mismatch.getUserField().getSchemaClass());
            // These casts throw ClassCastException unless the owning classes are a
            // DatastoreSchemaClass and a UserSchemaClass.
            mismatches = new ClassDetails((DatastoreSchemaClass)mismatch.getDatastoreField().getSchemaClass(),
                                          (UserSchemaClass)mismatch.getUserField().getSchemaClass());
            _classDetailsMap.put(mismatch.getDatastoreField().getSchemaClass(), mismatches);
            _userClasses.put(mismatch.getUserField().getSchemaClass().getName(), mismatch.getUserField().getSchemaClass());
        }
        // Within the group, ClassDetails then groups the mismatch by its datastore field.
        mismatches.add(mismatch);

        if (LOGGING) LOGGER.exiting(LOGNAME, "add");
    }

    /**
     * Add all the mismatches from <code>another</code> to this collection.
     */
    public void addAll(UserSchemaMismatchCollection another) {
        // For each class, class mismatches are added before field mismatches. Every item goes
        // through add, so logging and group creation behave as if each mismatch had been added on
        // its own.
        Iterator classDetails = another.iterator();
        while (classDetails.hasNext()) {
            ClassDetails classDetail = (ClassDetails)classDetails.next();
            UserSchemaClassMismatch[] classMismatches = classDetail.getMismatches();
            for (int i = 0; i < classMismatches.length; i++) {
                add(classMismatches[i]);
            }
            Iterator fieldDetails = classDetail.iterator();
            while (fieldDetails.hasNext()) {
                ClassDetails.FieldDetails fieldDetail = (ClassDetails.FieldDetails)fieldDetails.next();
                UserSchemaFieldMismatch[] fieldMismatches = fieldDetail.getMismatches();
                for (int j = 0; j < fieldMismatches.length; j++) {
                    add(fieldMismatches[j]);
                }
            }
        }
    }

    /**
     * Clear all mismatch data from this collection.
     */
    public void clear() {
        // Both maps are cleared so that contains and getClasses stay in step with iterator and
        // size.
        _classDetailsMap.clear();
        _userClasses.clear();
    }

    /**
     * Print all the mismatch data to <code>out</code>.
     */
    public void print(PrintStream out) {
        Iterator classes = iterator();
        // The separator line is printed even when the collection is empty.
        out.println(TAB + "----------------------------------------");
        while (classes.hasNext()) {
            ClassDetails classDetails = (ClassDetails)classes.next();
            out.print(TAB);
            // The header text comes from the exception resource key CLASS_MISMATCH_DETAILS, filled
            // with the datastore class and its DatastoreInfo.
            out.println(ExceptionCommon.getMessage(UserSchemaMismatchException.class, UserSchemaMismatchException.CLASS_MISMATCH_DETAILS,
                    new Object[] { classDetails._class, classDetails._info }));
            Iterator iter = classDetails._mismatches.iterator();
            while (iter.hasNext()) {
                UserSchemaClassMismatch mismatch = (UserSchemaClassMismatch)iter.next();
                out.print(TAB + TAB);
                out.println(mismatch);
            }
            Iterator fields = classDetails.iterator();
            while (fields.hasNext()) {
                ClassDetails.FieldDetails fieldDetails = (ClassDetails.FieldDetails)fields.next();
                out.print(TAB + TAB + TAB);
                out.println(ExceptionCommon.getMessage(UserSchemaMismatchException.class, UserSchemaMismatchException.FIELD_MISMATCH_DETAILS,
                        new Object[] { fieldDetails._field }));
                Iterator iter2 = fieldDetails._mismatches.iterator();
                while (iter2.hasNext()) {
                    UserSchemaFieldMismatch mismatch = (UserSchemaFieldMismatch)iter2.next();
                    out.print(TAB + TAB + TAB + TAB);
                    out.println(mismatch);
                }
            }
        }
    }

    /**
     * Print all the mismatch data to <code>out</code>.
     */
    public void print(PrintWriter out) {
        // This mirrors print(PrintStream) step for step, so any change to the report layout must
        // be made in both methods.
        Iterator classes = iterator();
        out.println(TAB + "----------------------------------------");
        while (classes.hasNext()) {
            ClassDetails classDetails = (ClassDetails)classes.next();
            out.print(TAB);
            out.println(ExceptionCommon.getMessage(UserSchemaMismatchException.class, UserSchemaMismatchException.CLASS_MISMATCH_DETAILS,
                    new Object[] { classDetails._class, classDetails._info }));
            Iterator iter = classDetails._mismatches.iterator();
            while (iter.hasNext()) {
                UserSchemaClassMismatch mismatch = (UserSchemaClassMismatch)iter.next();
                out.print(TAB + TAB);
                out.println(mismatch);
            }
            Iterator fields = classDetails.iterator();
            while (fields.hasNext()) {
                ClassDetails.FieldDetails fieldDetails = (ClassDetails.FieldDetails)fields.next();
                out.print(TAB + TAB + TAB);
                out.println(ExceptionCommon.getMessage(UserSchemaMismatchException.class, UserSchemaMismatchException.FIELD_MISMATCH_DETAILS,
                        new Object[] { fieldDetails._field }));
                Iterator iter2 = fieldDetails._mismatches.iterator();
                while (iter2.hasNext()) {
                    UserSchemaFieldMismatch mismatch = (UserSchemaFieldMismatch)iter2.next();
                    out.print(TAB + TAB + TAB + TAB);
                    out.println(mismatch);
                }
            }
        }
    }

    

    /**
     * Holds the mismatch data for one datastore class: its class-level mismatches, plus field
     * mismatches grouped per datastore field. It is created and filled only through the outer
     * collection's add methods.
     */
    public final static class ClassDetails {
        final DatastoreSchemaClass _class;
        final UserSchemaClass _userClass;
        final DatastoreInfo _info;
        final InsertionOrderHashSet _mismatches = new InsertionOrderHashSet();
        /**
         * Keyed by datastore field, with FieldDetails values.
         */
        final Map _fields = new HashMap();

        ClassDetails(DatastoreSchemaClass cls, UserSchemaClass userCls) {
            _class = cls;
            // The DatastoreInfo is fetched once here for the report header. The cast requires cls
            // to be a DatastoreSchemaClassImpl.
            _info = ((DatastoreSchemaClassImpl)cls).getSchemaModel().getDatastoreInfo();
            _userClass = userCls;
        }

        /**
         * Get the class that this mismatch data relates to.
         */
        public DatastoreSchemaClass getSchemaClass() {
            return _class;
        }

        /**
         * Get the class that this mismatch data relates to.
         */
        public UserSchemaClass getUserSchemaClass() {
            return _userClass;
        }

        /**
         * How many UserSchemaClassMismatches are associated with this class?
         */
        public int getNumMismatches() {
            return _mismatches.size();
        }

        /**
         * Get the UserSchemaClassMismatches associated with this class.
         */
        public UserSchemaClassMismatch[] getMismatches() {
            return (UserSchemaClassMismatch[])_mismatches.toArray(new UserSchemaClassMismatch[_mismatches.size()]);
        }

        /**
         * How many UserSchemaFieldMismatches are associated with this class?
         */
        public int getNumFieldMismatches() {
            // Counts fields that have mismatch data, not individual field mismatches. For example,
            // three mismatches spread over two fields give 2.
            return _fields.size();
        }

        /**
         * Get an Iterator of {@link FieldDetails} for each field
         * that has mismatch data for this class.
         */
        public Iterator iterator() {
            return _fields.values().iterator();
        }

        void add(UserSchemaClassMismatch mismatch) {
            _mismatches.add(mismatch);
        }

        void add(UserSchemaFieldMismatch mismatch) {
            // The first mismatch for a datastore field creates its FieldDetails, and later ones
            // only append.
            FieldDetails mismatches = (FieldDetails)_fields.get(mismatch.getDatastoreField());
            if (mismatches == null) {
                if (LOGGING) LOGGER.log(Level.FINER, "Creating field mismatches for [{0}]", mismatch.getUserField());
                mismatches = new FieldDetails(mismatch.getDatastoreField());
                _fields.put(mismatch.getDatastoreField(), mismatches);
            }
            mismatches.add(mismatch);
        }


        

        /**
         * Holds the field-level mismatches recorded for one datastore field.
         */
        public final static class FieldDetails {
            final DatastoreSchemaField _field;
            final InsertionOrderHashSet _mismatches = new InsertionOrderHashSet();

            FieldDetails(DatastoreSchemaField field) {
                _field = field;
            }

            /**
             * Get the field that this mismatch data relates to.
             */
            public DatastoreSchemaField getSchemaField() {
                return _field;
            }

            /**
             * How many UserSchemaFieldMismatches are associated with this field?
             */
            public int getNumMismatches() {
                return _mismatches.size();
            }

            /**
             * Get the UserSchemaFieldMismatches associated with this field.
             */
            public UserSchemaFieldMismatch[] getMismatches() {
                return (UserSchemaFieldMismatch[])_mismatches.toArray(new UserSchemaFieldMismatch[_mismatches.size()]);
            }

            void add(UserSchemaFieldMismatch mismatch) {
                _mismatches.add(mismatch);
            }
        }
    }
}
