package com.bralevo.odbms.model;

import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreEvent;
import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreListener;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.DatastoreManagerImp;
import com.bralevo.odbms.GroupOperationResult;
import com.bralevo.odbms.TransactionListener;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.schema.CreateIndexEdit;
import com.bralevo.odbms.model.schema.RemoveFieldEdit;
import com.bralevo.odbms.model.schema.SchemaEdit;
import com.bralevo.odbms.model.schema.SchemaEditCollection;
import com.bralevo.odbms.model.schema.SchemaEditFactory;
import com.bralevo.odbms.model.transcriber.AggregateTranscriber;
import com.bralevo.odbms.model.transcriber.AssociationAdapter;
import com.bralevo.odbms.model.transcriber.TranscriberAdapterFactory;
import com.bralevo.odbms.net.IndexDescription;
import com.bralevo.odbms.net.IndexedFieldDescription;
import com.bralevo.odbms.net.LoidUtil;
import com.bralevo.odbms.query.DatastoreQuery;
import com.bralevo.odbms.query.Expression;
import com.bralevo.odbms.query.Field;
import com.bralevo.odbms.query.Operator;
import com.bralevo.odbms.query.SubExpression;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides an interface to modify an ODBMS datastore schema.
 */
public final class SchemaEditor {

    /**
     * Read once when the class loads; the logging calls below sit inside this test so their
     * argument arrays are not built when logging is off.
     */
    private final static boolean LOGGING = PackageHelper.isLogging();

    private final static Logger LOGGER = PackageHelper.getLogger();

    private final static String LOGNAME = SchemaEditor.class.getName();

    /** No options specified. */
    public static final int NO_OPTIONS = 0;

    /** Allow class redefinition. */
    public static final int DROP_AND_REDEFINE_CLASSES_OPTION = 1;

    /** Remove just fields referring to dropped classes. */
    public static final int REMOVE_JUST_FIELDS_REFERRING_DROPPED_CLASSES_OPTION = 2;

    /** Remove or rename mismatched fields. */
    public static final int RENAME_FIELDS_OPTION = 4;

    /** Exclude index drop edits. */
    public static final int DROP_INDEXES_OPTION = 8;

    /** Cut non existent classes from their superclses. */
    public static final int CUT_ORPHANS_OPTION = 16;

    /** The ODBMS datastore manager used to access the datastore. */
    private final DatastoreManager _dm;

    /** The listener for transactions. */
    private final EditorTransactionListener _transactionListener = new EditorTransactionListener();

    /** The listener for datastore events. */
    private final EditorDatastoreListener _datastoreListener = new EditorDatastoreListener();

    /** The cached schema repository containing the schema of the datastore. */
    private final SchemaRepository _repository;

    /** Flag to indicate if the transaction and datastore listeners are registered. */
    private boolean _listenersRegistered;

    /** Set of local datastore schema classes that have not yet been flushed. */
    private final Set _unflushedChanges = new HashSet();

    /** Set of local datastore schema classes that have not yet been committed. */
    private final Set _uncommittedChanges = new HashSet();

    /** Set of local datastore schema classes that have been evolved during in the current transaction. */
    private final Set _evolvedChanges = new HashSet();

    /** Flag for duplicate lock prevention */
    private final Set _locked = new HashSet();

    /** Set of indexes to be removed in the datastore. */
    private final List _indexesToBeRemoved = new ArrayList();

    /** Set of indexes to be created in the datastore. */
    private final List _indexesToBeCreated = new ArrayList();

    /**
     * Map of schema models to maps.  Second level maps contains user schema
     * fields relative to datastore fields of the associated schema model.
     */
    private HashMap model2cachedCreatedFld = new HashMap();

    /**
     * True if the flush method is being called to indicate that
     * flushing is in progress.
     */
    private boolean _inFlushMethod = false;

    /**
     * <p>Creates a new instance of <code>SchemaEditor</code>.</p>
     *
     * @param dm The open datastore manager.
     * @param repository The schema repository of the datastore.
     */
    SchemaEditor(DatastoreManager dm, SchemaRepository repository) {
        // The editor starts with no pending changes and no listeners registered; listeners are
        // only attached once define, drop, evolve, createIndex or dropIndex leaves work queued.
        _dm = dm;
        _repository = repository;
    }

    /**
     * <p>Gets the datastore manager associated with the schema editor.</p>
     *
     * @return The ODBMS datastore manager.
     */
    public DatastoreManager getDatastoreManager() {
        return _dm;
    }

    /**
     * <p>Gets a list of datastore schema models.</p>
     *
     * @return A list of datastore schema models.
     */
    public DatastoreSchemaModel[] getDatastoreSchemaModels() {
        // The order of this array fixes the index k used by define, drop and evolve: the k-th
        // SchemaEditCollection returned or passed in belongs to the k-th model here, so callers
        // must keep that order.
        return _repository.getAll();
    }

    /**
     * <p>Gets the datastore schema model for the datastore with the associated datastore information.</p>
     *
     * @param id The datastore information for the datastore.
     * @return The datastore schema  model for the associated datastore.
     */
    public DatastoreSchemaModel getDatastoreSchemaModel(DatastoreInfo id) {
        return _repository.get(id);
    }

    /**
     * <p>Defines the schema fragments of the user schema model in the datastore and returns
     * a schema edit collection.</p>
     *
     * @param userModel The user schema model fragment.
     * @param _evolve Should evolution occur immediately?
     * @param options Options for schema definition.
     * @return A collection of schema edits.
     */
    public SchemaEditCollection[] define(UserSchemaModel userModel, boolean _evolve, int options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "define", new Boolean(_evolve));
        }
        SchemaEditCollection[] edits;
        DatastoreSchemaModel[] models;
        UserSchemaMismatchCollection mismatches[];
        int i, k;
        // Every per-model array built in this method (mismatches, classes, edits) is indexed in
        // parallel with this models array.
        models = _repository.getAll();
        mismatches = new UserSchemaMismatchCollection[models.length];
        for (i = 0; i < mismatches.length; i++) {
            mismatches[i] = new UserSchemaMismatchCollection();
        }
        // Prefetching loads every class object, the index information and the UTF-8 flag of each
        // model before synchronize compares the user classes, so class lookups in synchronize can
        // be served from the model's cache.
        preFetchAllSchemaInfo(models);

        // For each model, synchronize records mismatches of classes that already exist in the
        // datastore and returns, per model, the user classes with no datastore class yet; with
        // CUT_ORPHANS_OPTION it also records datastore subclasses missing from the user model.
        UserSchemaClass[][] classes = synchronize(models, userModel, mismatches, (options & CUT_ORPHANS_OPTION) != 0);  // do mark sync and gather new/mismatched classes

        // The caches are evicted only after synchronize has finished with them, and before any
        // edit below reads or changes the datastore schema.
        for (i = 0; i < models.length; i++) {
            models[i].evictCacheAll();
        }

        edits = new SchemaEditCollection[models.length];
        for (k = 0; k < models.length; k++) {
            // Only models with recorded mismatches need edits derived from them; a model without
            // mismatches gets an empty collection and may still get classes defined.
            if (mismatches[k].size() > 0) { // non-mark mismatches in this model schema
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "Processing [{0}] mismatches for model", new Integer(mismatches[k].size()));
                }
                // Destructive path: every class with a mismatch is dropped together with its drop
                // closure, and each dropped class that the user model still declares is then
                // defined again from scratch.
                if ((options & DROP_AND_REDEFINE_CLASSES_OPTION) != 0) {  // drop classes that have non-mark mismatches
                    if (LOGGING) {
                        LOGGER.log(Level.FINER, "Dropping [{0}] mismatched class", new Integer(mismatches[k].getClasses().length));
                    }
                    edits[k] = new SchemaEditCollection(mismatches[k]);
                    UserSchemaClass[] mismatchedClasses = mismatches[k].getClasses();
                    String[] names = new String[mismatchedClasses.length];
                    for (i = 0; i < mismatchedClasses.length; i++) {
                        names[i] = mismatchedClasses[i].getName();
                    }

                    // The closure depends on options: without
                    // REMOVE_JUST_FIELDS_REFERRING_DROPPED_CLASSES_OPTION it also includes classes
                    // whose fields refer to a dropped class; every dropped name is recorded in
                    // edits[k].
                    drop(models[k], names, options, edits[k]);

                    // add the user classes of all dropped classes so that they are defined again
                    names = edits[k].getDroppedClasses();
                    // The undefined classes found by synchronize are kept, and the dropped names
                    // are appended. For example, if mismatched class A has subclass B and the user
                    // model only declares A, drop returns A and B, but only A is added back for
                    // redefinition.
                    ArrayList temp = new ArrayList();
                    for (i = 0; i < classes[k].length; i++) {
                        temp.add(classes[k][i]);
                    }

                    for (i = 0; i < names.length; i++) {
                        UserSchemaClass usc = userModel.getSchemaClass(names[i]);
                        // A dropped class that the user model does not declare (such as a
                        // referencing class or subclass the user model lacks) stays dropped and is
                        // not redefined.
                        if (usc != null) temp.add(usc);
                    }
                    classes[k] = (UserSchemaClass[])temp.toArray(new UserSchemaClass[temp.size()]);
                } else {
                    // non-mark mismatches and non-destructive options specified
                    UserSchemaMismatchCollection uncompensatedMismatches = new UserSchemaMismatchCollection();
                    // Non-destructive path: RENAME_FIELDS_OPTION is passed to the factory as
                    // REMOVE_JUST_FIELDS_REFERRING_DROPPED_CLASSES_OPTION and DROP_INDEXES_OPTION
                    // passes through; the factory turns each mismatch it can handle into edits and
                    // returns the rest in uncompensatedMismatches.
                    int editOptions = 0;
                    if ((options & RENAME_FIELDS_OPTION) != 0) editOptions |= REMOVE_JUST_FIELDS_REFERRING_DROPPED_CLASSES_OPTION;
                    if ((options & DROP_INDEXES_OPTION) != 0) editOptions |= DROP_INDEXES_OPTION;
                    edits[k] = SchemaEditFactory.getSchemaEdits(mismatches[k], uncompensatedMismatches, editOptions, this);
                    // Any mismatch the factory cannot handle aborts define for this and every
                    // later model; models with a smaller index may already have been evolved by
                    // the call further down in this loop.
                    if (uncompensatedMismatches.size() > 0) {
                        throw PackageHelper.logException(LOGNAME, "define", new UserSchemaMismatchException(uncompensatedMismatches));
                    }
                }
            } else { // no non-mark mismatches in this model schema
                // No mismatches: the collection starts empty, so only class definitions and their
                // index creations are added below.
                edits[k] = new SchemaEditCollection();
            }

            // Each class to be defined is registered as undefined in the collection, and every
            // index the user class declares becomes a CreateIndexEdit, so the class and its
            // indexes are created together.
            for (i = 0; i < classes[k].length; i++) {
                edits[k].addUndefinedClass(classes[k][i].getName());                
                // create every index defined in the user classes that we are defining
                UserSchemaClass cls = classes[k][i];
                Iterator iter = cls.getClassIndexes().iterator();
                while (iter.hasNext()) {
                    SchemaIndex index = (SchemaIndex) iter.next();
                    edits[k].addIndexEdit(new CreateIndexEdit(index.getIndexName(), index.getIndexedSchemaClass().getName(), index.getQualifiedFieldNames(), index.getIndexType()));
                }                
            }

            // Evolution runs now only when there is something to define and the edits either need
            // no evolution or the caller allowed it; otherwise the caller must pass the returned
            // collections to the public evolve. The model's monitor is the same lock that
            // synchronize and findClass hold.
            if (classes[k].length > 0 && (!edits[k].isEvolutionRequired() || _evolve)) {
                synchronized (models[k]) {
                    evolve(userModel, models[k], classes[k], edits[k]);
                }
            }
        }
        // Aggregates over all models whether any collection still needs evolution or touches
        // indexes.
        boolean modifiedIndexes = false;
        boolean evolutionRequired = false;
        for (i = 0; i < edits.length; i++) {
            evolutionRequired |= edits[i].isEvolutionRequired();
            modifiedIndexes |= edits[i].hasModifiedIndexes();
        }

        //Re-check if the mark mismatches have been resolved
        if (!evolutionRequired && !modifiedIndexes) {
            //Re-run synchronize test for mark mismatches without new mismatches
            UserSchemaMismatchCollection[] tempMismatchCollection = new UserSchemaMismatchCollection[edits.length];
            // Only when nothing is left pending is synchronize run again, with fresh collections
            // and without the orphan check; its results are not used, but getSchemaClass marks
            // each user class that now matches as synchronized before validate checks the user
            // model.
            for (i = 0; i < tempMismatchCollection.length; i++) {
                tempMismatchCollection[i] = new UserSchemaMismatchCollection();
            }

            synchronize(models, userModel, tempMismatchCollection, false);

            userModel.validate();
        }

        // Listeners are attached lazily and at most once, guarded by _listenersRegistered;
        // afterCompletion removes them and resets the flag, so the next queued change attaches
        // them again.
        if (_unflushedChanges.size() > 0 || _indexesToBeCreated.size() > 0 || _indexesToBeRemoved.size() > 0) {
            if (!_listenersRegistered) {
                _dm.addTransactionListener(_transactionListener);
                _dm.addListener(_datastoreListener);
                _listenersRegistered = true;
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "define");
        }

        // removePlaceholders runs only after every model has been evolved and the evolution and
        // index flags above have been read from the collections.
        for (i = 0; i < edits.length; i++) {
            edits[i].removePlaceholders();
        }

        return edits;
    }

    private void preFetchAllSchemaInfo(DatastoreSchemaModel[] models) {
        for (int i = 0; i < models.length; i++) {
            DatastoreSchemaModel datastoreSchemaModel = models[i];
            // Each model starts out marked as UTF-8; the scan at the end of this loop body clears
            // the flag when it finds a class with evidence to the contrary.
            datastoreSchemaModel.setIsUTF8Database(true);
            _dm.preFetchAttributes(datastoreSchemaModel);

            // All class objects of the datastore are located, converted to datastore objects and
            // read together in one group read under IRLOCK.
            List loids = _dm.locateAllDSOSForClasses(datastoreSchemaModel.getDatastoreInfo(), false);
            DatastoreObject[] dsosArray = _dm.getLoidsAsDSO(loids);

            GroupOperationResult result = _dm.groupReadObjects(dsosArray, DataStoreLockMode.IRLOCK, (short) 1);
            //check return result to see if all objects have been read
            if (result != null) {
                throw new RuntimeException();
            }
            // Caching the read objects lets the private findClass build a class from the model's
            // cache through getCachedDatastoreObject instead of reading each object again.
            datastoreSchemaModel.cacheDSOS(dsosArray);

            _dm.preFetchIndexes(datastoreSchemaModel);

            // The UTF-8 test looks at classes whose name contains a '<' or whose auxiliary info is
            // non-empty, except those whose auxiliary info starts with the character 'S' followed
            // by a character of value 0. For example, a class "Box<T>" with a dynamic-cardinality
            // CHAR field whose auxiliary info is not "utf-8" clears the flag.
            for (int j = 0; j < dsosArray.length; j++) {
                DatastoreSchemaClass cls = findClass(dsosArray[j].getLOID(), datastoreSchemaModel);
                if (datastoreSchemaModel.isUTF8Database() && (
                        cls.getName().indexOf("<") != -1 || (cls.getAuxiliaryInfo() != null && cls.getAuxiliaryInfo().length() > 0))
                        && (cls.getAuxiliaryInfo() == null ||
                        !(cls.getAuxiliaryInfo() != null && cls.getAuxiliaryInfo().length() >= 2 && cls.getAuxiliaryInfo().charAt(0) == 'S' && cls.getAuxiliaryInfo().charAt(1) == 0))) {
                    DatastoreSchemaField[] flds = (cls).getAllFields();
                    for (int k = 0; k < flds.length; k++) {
                        DatastoreSchemaField fld = flds[k];
                        if ((fld.getDomain() == PrimitiveSchemaClass.CHAR) && (fld.getCardinality() == SchemaFieldConstants.DYNAMIC_CARDINALITY || fld.getCardinality() == SchemaFieldConstants.LIST_CARDINALITY) && !"utf-8".equals(fld.getAuxiliaryInfo())) {
                            // The break only leaves the field loop; later classes are still
                            // checked, but nothing sets the flag back to true, so one such field
                            // is enough to mark the whole model non-UTF-8, which makes flush strip
                            // "utf-8" auxiliary info from such fields.
                            datastoreSchemaModel.setIsUTF8Database(false);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * <p>Drops the schema fragments of the given classes in the datastore and returns
     * a schema edit collection.</p>
     *
     * @param classes The class name of the user schema model fragments.
     * @param _evolve Should evolution occur immediately?
     * @param options Options for schema definition.
     * @return A collection of schema edits.
     */
    public SchemaEditCollection[] drop(String[] classes, boolean _evolve, int options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "drop", new Object[]{new Boolean(_evolve), new Integer(options)});
        }
        DatastoreSchemaModel[] models;
        models = _repository.getAll();
        SchemaEditCollection[] edits;
        int i;
        // One collection is created per model in advance, so a model where nothing matches the
        // given names still returns an empty collection.
        edits = new SchemaEditCollection[models.length];
        for (i = 0; i < edits.length; i++) {
            edits[i] = new SchemaEditCollection();
        }

        for (i = 0; i < models.length; i++) {
           
            // The private drop fills edits[i] with the names of the dropped closure and, under
            // REMOVE_JUST_FIELDS_REFERRING_DROPPED_CLASSES_OPTION, with RemoveFieldEdits for
            // outside fields that refer to dropped classes.
            drop(models[i], classes, options, edits[i]);
            // Evolution needs at least one edit. It is passed a null user model and null classes,
            // so the private evolve only applies edits and defines no classes.
            if (edits[i].size() > 0 && (!edits[i].isEvolutionRequired() || _evolve)) {
                synchronized (models[i]) {
                    evolve(null, models[i], null, edits[i]);
                }
            }
            // Placeholders are removed per model right after that model is handled, whether or not
            // it was evolved.
            edits[i].removePlaceholders();
        }
        if (_unflushedChanges.size() > 0 || _indexesToBeCreated.size() > 0 || _indexesToBeRemoved.size() > 0) {
            if (!_listenersRegistered) {
                _dm.addTransactionListener(_transactionListener);
                _dm.addListener(_datastoreListener);
                _listenersRegistered = true;
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "drop");
        }
        return edits;
    }

    /**
     * <p>Evolves the datastore with the given schema edit collections and validates the
     * datastore after evolution.</p>
     *
     * @param model The user schema model fragments.
     * @param edits A list of edit collections to evolve the datastore.
     * @throws ModelException - thrown if the datastore mismatches the user schema model after evolution.
     */
    public void evolve(UserSchemaModel model, SchemaEditCollection[] edits) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "evolve");
        }
        DatastoreSchemaModel[] models;
        UserSchemaMismatchCollection mismatches[];
        int i, k;
        models = _repository.getAll();
        mismatches = new UserSchemaMismatchCollection[models.length];
        for (i = 0; i < mismatches.length; i++) {
            mismatches[i] = new UserSchemaMismatchCollection();
        }

        // edits must hold one entry per model, in the order of getAll(); a null entry leaves that
        // model untouched.
        for (k = 0; k < models.length; k++) {
            if (edits[k] != null) {

                // find user class for every undefined class in the edits
                String[] undefinedClasses = edits[k].getUndefinedClasses();
                UserSchemaClass[] classes = new UserSchemaClass[undefinedClasses.length];
                for (i = 0; i < undefinedClasses.length; i++) {
                    classes[i] = model.getSchemaClass(undefinedClasses[i]);
                    if (classes[i] == null) {
                        throw PackageHelper.logException(LOGNAME, "evolve", new ModelException("CLASS_NOT_FOUND", new Object[]{undefinedClasses[i]}));
                    }
                }

                synchronized (models[k]) {
                    evolve(model, models[k], classes, edits[k]);
                }
                mismatches[k].clear();
            }
        }

        // After all edits are applied, synchronize compares every user class with every model
        // again; its list of still-undefined classes is ignored here, only mismatches count.
        synchronize(models, model, mismatches, false);

        // The first model with any mismatch raises the exception, so mismatches in later models
        // are not reported by this call.
        for (i = 0; i < mismatches.length; i++) {
            if (mismatches[i].size() > 0) {
                throw PackageHelper.logException(LOGNAME, "evolve", new UserSchemaMismatchException(mismatches[i]));
            }
        }

        if (_unflushedChanges.size() > 0 || _indexesToBeCreated.size() > 0 || _indexesToBeRemoved.size() > 0) {
            if (!_listenersRegistered) {
                _dm.addTransactionListener(_transactionListener);
                _dm.addListener(_datastoreListener);
                _listenersRegistered = true;
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "evolve");
        }
    }

    /**
     * <p> Compare field offsets between a set of databases and with the definition
     * in a usermodel </p>
     *
     * @param model user model
     * @param editor1 first schema editor
     * @param editor2 second schema editor
     */
    public static void checkOffsets(UserSchemaModel model, SchemaEditor editor1, SchemaEditor editor2) {
        // Reads the repository field of both editors directly, which is possible because both are
        // instances of this class.
        checkOffsets(model, editor1._repository.getAll(), editor2._repository.getAll());
    }

    /**
     * <p> Compare field offsets between a set of databases and with the definition
     * in a usermodel </p>
     *
     * @param model user model
     * @param primary primary datastore schema models
     * @param secondary secondary datastore schema models
     */
    public static void checkOffsets(UserSchemaModel model, DatastoreSchemaModel[] primary, DatastoreSchemaModel[] secondary) {
        Map primaryMap = new HashMap();
        addToMap(primary, primaryMap);
        addToMap(secondary, primaryMap);
        UserSchemaClass[] classes = model.getClasses();
        // For each user class, the first model in each array that defines a class of that name is
        // used, and the two classes' field layouts are compared.
        for (int i = 0; i < classes.length; i++) {
            UserSchemaClass aClass = classes[i];
            DatastoreSchemaClassImpl primaryDsSchemaClass = getDatastoreSchemaClass(primary, aClass);
            DatastoreSchemaClassImpl secondaryDsSchemaClass = getDatastoreSchemaClass(secondary, aClass);
            checkOffsets(primaryDsSchemaClass, secondaryDsSchemaClass);
        }
    }

    private static void addToMap(DatastoreSchemaModel[] primary, Map primaryMap) {
        for (int i = 0; i < primary.length; i++) {
            DatastoreSchemaModel datastoreSchemaModel = primary[i];
            primaryMap.put(datastoreSchemaModel.getDatastoreInfo(), datastoreSchemaModel);
        }
    }

    /**
     * Each field of the first class is matched by qualified name in the second; fields the second
     * class lacks are skipped. Differing storage length or storage offset throws a
     * RuntimeException naming both fields as name:LOID, for example a field with length 4 in one
     * datastore and 8 in the other.
     */
    private static void checkOffsets(DatastoreSchemaClassImpl dsClass1, DatastoreSchemaClassImpl dsClass2) {
        DatastoreSchemaField[] fields = dsClass1.getAllFields();
        for (int i = 0; i < fields.length; i++) {
            DatastoreSchemaField field = fields[i];
            DatastoreSchemaField field2 = (DatastoreSchemaField) dsClass2.getFieldByQualifiedName(field.getQualifiedName());
            if (field2 != null) {
                if (field.getStorageLength() != field2.getStorageLength()) {
                    throw PackageHelper.logException(LOGNAME, "checkOffsets", new RuntimeException(
                            "storageLength for field '" + getFieldNameLOID(field) + "'" +
                            "  not the same as '" + getFieldNameLOID(field2) + "'"));
                }
                if (field.getStorageOffset() != field2.getStorageOffset()) {
                    throw PackageHelper.logException(LOGNAME, "checkOffsets", new RuntimeException(
                            "storageOffset for field '" + getFieldNameLOID(field) + "'" +
                            "  not the same as '" + getFieldNameLOID(field2) + "'"));
                }
            }
        }
    }

    /**
     * Builds the "name:LOID" text used in the offset error messages, with the LOID formatted by
     * LoidUtil.
     */
    private static String getFieldNameLOID(DatastoreSchemaField field) {
        return field.getName() + ":" + LoidUtil.asString(field.getLOID());
    }

    /**
     * Array order decides which model's class is returned when several define the name; null when
     * none does.
     */
    private static DatastoreSchemaClassImpl getDatastoreSchemaClass(DatastoreSchemaModel[] primary, UserSchemaClass aClass) {
        for (int j = 0; j < primary.length; j++) {
            DatastoreSchemaModel datastoreSchemaModel = primary[j];
            DatastoreSchemaClassImpl primaryDsSchemaClass = datastoreSchemaModel.getSchemaClass(aClass.getName());
            if (primaryDsSchemaClass != null) {
                return primaryDsSchemaClass;
            }
        }
        return null;
    }

    private List findIndexes(DatastoreSchemaClass cls, DatastoreSchemaModel model) {
        // Uses the model's index cache when present instead of asking the datastore.
        return findIndexes(cls, model, false);
    }

    private List findIndexes(DatastoreSchemaClass cls, DatastoreSchemaModel model, boolean refreshCache) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "findIndexes", new Object[]{cls.getName()});
        }

        // Index descriptions are cached per class LOID in the model; they are fetched again when
        // absent or when the caller forces a refresh.
        List indexInfos = model.getCachedDatastoreIndexes(cls.getLOID());
        if (indexInfos == null || refreshCache) {
            indexInfos = new LinkedList();
            try {
                // If the datastore reports DATASTORE_DOES_NOT_SUPPORT_GETINDEXINFO, the empty list
                // is kept and nothing is cached, so the next call asks again; any other
                // DatastoreException propagates.
                final IndexDescription[] infos = _dm.getIndexes(new DatastoreLoid(cls.getLOID()), model.getDatastoreInfo());
                indexInfos.addAll(Arrays.asList(infos));
                if (LOGGING) {
                    LOGGER.exiting(LOGNAME, "findIndexes", cls);
                }
                model.cacheIndexes(cls.getLOID(), indexInfos);
            } catch (DatastoreException e) {
                if (e.getErrorCode().equals("DATASTORE_DOES_NOT_SUPPORT_GETINDEXINFO")) {
                    // this datastore cannot report index information
                } else {
                    throw e;
                }
            }
        }

        // Without compound-index support the fetched descriptions are not used; indexes are
        // rebuilt from the per-field index flags instead.
        if (!((DatastoreManagerImp) _dm).isCompoundIndexRPCSupported(model.getDatastoreInfo())) {
            return findOldSingleFieldIndexes(cls);
        } else {
            // create a datastoreindex for every index
            // find the fields of the indexinfo
            LinkedList indexes = new LinkedList();
            Iterator iter = indexInfos.iterator();
            while (iter.hasNext()) {
                final IndexDescription indexInfo = (IndexDescription) iter.next();

                // Each field LOID named by a description is looked up among all fields of the
                // class, its own and inherited; an LOID that matches none throws FIELD_NOT_FOUND,
                // so a stale description cannot produce a partial index.
                int numberOfFields = indexInfo.getFieldDescriptions().length;

                DatastoreSchemaField[] fields = new DatastoreSchemaField[numberOfFields];
                // find every field
                for (int i = 0; i < numberOfFields; i++) {
                    final IndexedFieldDescription fieldInfos = indexInfo.getFieldDescriptions()[i];
                    DatastoreSchemaField field = null;
                    final DatastoreSchemaField[] fieldsOfClass = cls.getAllFields();
                    for (int j = 0; j < fieldsOfClass.length; j++) {
                        if (fieldInfos.getFieldLoid() == fieldsOfClass[j].getLOID()) {
                            field = fieldsOfClass[j];
                            break;
                        }
                    }
                    if (field == null) {
                        throw PackageHelper.logException(LOGNAME, "findIndexes", new ModelException("FIELD_NOT_FOUND", new Object[]{fieldInfos.getFieldName(), this.toString()}));
                    } else {
                        fields[i] = field;
                    }
                }

                // create datastore index
                DatastoreSchemaIndex newIndex = new DatastoreSchemaIndexImpl(indexInfo.getIndexLoid(),
                        indexInfo.getIndexName(),
                        cls,
                        fields,
                        SchemaIndexType.decodeIndexFlags(indexInfo.getIndexMask()));
                // Duplicate descriptions, as judged by the index's equals, yield one index;
                // otherwise the datastore's order is kept.
                if (!indexes.contains(newIndex)) {
                    indexes.add(newIndex);
                }
            }
            return indexes;
        }
    }

    private List findOldSingleFieldIndexes(DatastoreSchemaClass cls) {
        // Only the fields returned by getFields are scanned; each one flagged as indexed becomes a
        // single-field index with LOID 0 and no name, its type decoded from the same low status
        // byte that updateSchemaFieldIndexFlags writes.
        List singleFieldIndexes = new LinkedList();
        final DatastoreSchemaField[] fields = cls.getFields();
        for (int i = 0; i < fields.length; i++) {
            DatastoreSchemaField field = fields[i];
            if (field.isIndexed()) {
                DatastoreSchemaIndex index = new DatastoreSchemaIndexImpl(0L, null, cls, new DatastoreSchemaField[]{field},
                        SchemaIndexType.decodeIndexFlags(field.getIndex()));
                singleFieldIndexes.add(index);
            }
        }
        return singleFieldIndexes;
    }

    /**
     * <p>Finds the datastore schema class with the associated class name.</p>
     *
     * @param name The name of the datastore class.
     * @param id The datastore information for the datastore.
     * @return The datastore schema class with the associated name.
     */
    public DatastoreSchemaClass findClass(String name, DatastoreInfo id) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "findClass", new Object[]{name, id});
        }
        DatastoreSchemaClass cls = null;
        DatastoreSchemaModel model;
        // The name is looked up in the model first; on a miss its LOID is located by name and the
        // class is built by the private findClass. A located LOID of 0 makes that lookup return
        // null. The whole lookup holds the model's monitor so two threads cannot build the same
        // class twice.
        model = _repository.get(id);
        synchronized (model) {
            cls = model.getSchemaClass(name);
            if (cls == null) {
                cls = findClass(_dm.locateClassObject(name, model.getDatastoreInfo()), model);
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "findClass", cls);
        }
        return cls;
    }

    /**
     * <p>Finds the datastore schema class with the unique loid of the class.</p>
     *
     * @param loid The loid of the class object.
     * @param id The datastore information for the datastore.
     * @return The datastore schema class with the associated loid.
     */
    public DatastoreSchemaClass findClass(long loid, DatastoreInfo id) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "findClass", new Object[]{PackageHelper.asString(loid), id});
        }
        DatastoreSchemaClass cls = null;
        DatastoreSchemaModel model;
        // Resolves the model for the datastore and delegates to the private LOID lookup under the
        // model's monitor.
        model = _repository.get(id);
        synchronized (model) {
            cls = findClass(loid, model);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "findClass", cls);
        }
        return cls;
    }

    /**
     * <p>Adds a field to the given datastore class.  The name and domain of the added field
     * is determined by the user field.</p>
     *
     * @param cls The datastore schema class to add the field.
     * @param userField The user field containing the name and domain.
     */
    public void addFieldToClass(DatastoreSchemaClass cls, UserSchemaField userField) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addFieldToClass", new Object[]{cls, userField});
        }
        DatastoreSchemaFieldImpl field;
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        // The locking refresh re-reads the class under a write lock, once per transaction, so the
        // in-memory class matches the datastore before it is modified.
        refreshClass(datastoreClass, true);

        // all subclasses receive new field
        DatastoreSchemaModel model = datastoreClass.getSchemaModel();
        // The created-field cache is cleared before and after, so fields built for this one user
        // field (with its synthetic and aggregate children) are not reused by, or leaked into,
        // another call.
        clearCachedCreatedFields();
        field = createSchemaField(userField, model);
        clearCachedCreatedFields();
        // The field is added to the class before subclasses are visited. In prefix order each
        // subclass copies the field by qualified name from its direct superclass, which must
        // therefore already hold it; for example A→B→C visits (A,B) then (B,C).
        datastoreClass.addField(field);
        _unflushedChanges.add(cls);
        visitSubClasses(datastoreClass, new AddFieldSubClassVisitor(model, field.getQualifiedName()),true);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addFieldToClass");
        }
    }

    /**
     * Returns the index in the superclass's field array whose origin field has the same LOID as
     * the derived field's origin. For example, superclass fields [ts, a, b] and a derived field
     * originating from b give 2; no match throws.
     */
    private static int calculatePos(DatastoreSchemaField[] inheritedFlds, DatastoreSchemaField derivedField) {
        // For timestamp field the position must be 0.The position of the timestamp field int the
        // database is 0 and the ordering has to be the same.
        if (derivedField.isTimestampField() && inheritedFlds[0].isTimestampField()) {
            return 0;
        }
        for (int i = 0; i < inheritedFlds.length; i++) {
            if (inheritedFlds[i].getDatastoreBaseField().getLOID() == derivedField.getDatastoreBaseField().getLOID()) {
                return i;
            }
        }
        throw new RuntimeException("internal error, field not found in base class: " + derivedField);
    }

    public void reorderInheritedFields(DatastoreSchemaClass dsc) {
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) dsc;
        refreshClass(datastoreClass, true);
        // Exactly one superclass is required; the inherited fields are matched against that
        // superclass alone.
        if (dsc.getSuperClasses().length != 1) {
            throw new RuntimeException("internal error, one superclass expected, found: " +
                    dsc.getSuperClasses().length);
        }
        DatastoreSchemaField[] flds = dsc.getAllFields();
        DatastoreSchemaField[] inheritedFlds = dsc.getSuperClasses()[0].getAllFields();
        DatastoreSchemaFieldImpl[] newFlds = new DatastoreSchemaFieldImpl[flds.length];
        // The first inheritedFlds.length entries of the class's fields are treated as inherited
        // and moved to their origin's position in the superclass. For example, superclass [ts, a,
        // b] and class [ts, b, a, c] become [ts, a, b, c]; two fields claiming one slot throw.
        for (int i = 0; i < inheritedFlds.length; i++) {
            int newPos = calculatePos(inheritedFlds, flds[i]);
            if (newFlds[newPos] != null) {
                throw new RuntimeException("internal error, multiple attributes point to same origin: " + dsc);
            }
            newFlds[newPos] = (DatastoreSchemaFieldImpl) flds[i];
            // Each moved field is marked evolved, so flush writes it again.
            newFlds[newPos].setEvolved();
        }
        // Fields the class declares itself keep their relative order after the inherited ones.
        for (int i = inheritedFlds.length; i < flds.length; i++) {
            newFlds[i] = (DatastoreSchemaFieldImpl) flds[i];
        }
        // Offsets are recomputed because they follow field order; the class is marked evolved so
        // flush writes the class object as well as the evolved fields.
        datastoreClass.setFields(newFlds);
        datastoreClass.recalculateFieldOffsets();
        datastoreClass.setEvolved();
        _unflushedChanges.add(dsc);

        // reorder subclasses
        visitSubClasses(datastoreClass, new VisitorFunction() {
            public boolean visit(DatastoreSchemaClassImpl superClass, DatastoreSchemaClassImpl subClass) {
                reorderInheritedFields(subClass);
                return true;
            }
        }, true);
    }

    /**
     * <p>Adds an inherited field to the given datastore class.</p>
     *
     * @param cls The datastore schema class to add the field.
     * @param superClass The superclass of the datastore class.
     * @param userField The user field containing the name.
     */
    public void addInheritedFieldToClass(DatastoreSchemaClass cls, DatastoreSchemaClass superClass, UserSchemaField userField) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addInheritedFieldToClass", new Object[]{cls, superClass, userField});
        }

        DatastoreSchemaFieldImpl field;
        DatastoreSchemaFieldImpl inheritedField;
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;

        refreshClass(datastoreClass, true);

        // all subclasses receive new field
        DatastoreSchemaModel model = datastoreClass.getSchemaModel();

        // The superclass field with the user field's qualified name is copied as an inherited
        // field: new LOID, status bit 0x100 set and the superclass field's origin kept; the
        // created-field cache is not used here.
        inheritedField = (DatastoreSchemaFieldImpl) superClass.getField(userField.getQualifiedName());

        field = createSchemaField(inheritedField, model, true);
        datastoreClass.addField(field);
        _unflushedChanges.add(cls);
        // Subclasses receive their own inherited copies through the same visitor that
        // addFieldToClass uses.
        visitSubClasses(datastoreClass, new AddFieldSubClassVisitor(model, inheritedField.getQualifiedName()), true);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addInheritedFieldToClass");
        }
    }

    /**
     * Adds an inherited copy of a named field to each visited subclass, taking it from the
     * superclass passed to visit; it relies on prefix order so the superclass already holds its
     * copy.
     */
    private class AddFieldSubClassVisitor implements VisitorFunction {

        private final DatastoreSchemaModel _model;
        private final String _name;

        public AddFieldSubClassVisitor(DatastoreSchemaModel pModel, String pName) {
            _model = pModel;
            _name = pName;
        }

        public boolean visit(DatastoreSchemaClassImpl superClass, DatastoreSchemaClassImpl subClass) {
            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Adding field to subclass [{0}]", new Object[]{subClass});
            }
            DatastoreSchemaFieldImpl superClassField;
            DatastoreSchemaFieldImpl subClassField;
            // The subclass is locked and re-read before it is changed, like every other class this
            // editor modifies.
            refreshClass(subClass, true);
            superClassField = (DatastoreSchemaFieldImpl) superClass.getField(_name);
            subClassField = createSchemaField(superClassField, _model, true);
            subClass.addField(subClassField);
            _unflushedChanges.add(subClass);
            // Returning true lets the traversal continue into this subclass's own subclasses.
            return true;
        }
    }

    /**
     * <p>Adds a synthetic field to the given datastore class.  The name and domain of the added field
     * is determined by the user field.</p>
     *
     * @param cls The datastore schema class to add the synthetic field.
     * @param owningField The field owning the synthetic field.
     * @param userField The user field containing the name and domain.
     */
    public void addSyntheticFieldToClass(DatastoreSchemaClass cls, DatastoreSchemaField owningField, UserSchemaField userField) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addSyntheticFieldToClass", new Object[]{cls, owningField, userField});
        }
        DatastoreSchemaFieldImpl owningDatastoreField;
        DatastoreSchemaFieldImpl syntheticDatastoreField;
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        owningDatastoreField = (DatastoreSchemaFieldImpl) owningField;
        refreshClass(datastoreClass, true);

        // all subclasses receive new field
        DatastoreSchemaModel model = datastoreClass.getSchemaModel();
        clearCachedCreatedFields();
        // The synthetic field is created from the user field with a fresh cache, added to the
        // class and then linked to the owning field.
        syntheticDatastoreField = createSchemaField(userField, model);
        clearCachedCreatedFields();
        datastoreClass.addField(syntheticDatastoreField);
        owningDatastoreField.setSyntheticField(syntheticDatastoreField);
        _unflushedChanges.add(cls);

        // In each subclass, the inherited synthetic copy is built from the superclass's synthetic
        // field and linked to the subclass's copy of the owning field, both found by qualified
        // name; prefix order makes sure the superclass copies exist first.
        VisitorFunction visitor = new VisitorFunction() {
            public boolean visit(DatastoreSchemaClassImpl superClass, DatastoreSchemaClassImpl subClass) {
                DatastoreSchemaFieldImpl inheritedSyntheticField;
                DatastoreSchemaFieldImpl syntheticSubClassField;
                DatastoreSchemaFieldImpl subClassField;
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Adding synthetic field to subclass [{0}]", subClass);
                }
                refreshClass(subClass, true);
                inheritedSyntheticField = (DatastoreSchemaFieldImpl) superClass.getField(syntheticDatastoreField.getQualifiedName());
                syntheticSubClassField = createSchemaField(inheritedSyntheticField, model, true);
                subClass.addField(syntheticSubClassField);
                subClassField = (DatastoreSchemaFieldImpl) subClass.getField(owningDatastoreField.getQualifiedName());
                subClassField.setSyntheticField(syntheticSubClassField);
                _unflushedChanges.add(subClass);
                return true;
            }
        };
        visitSubClasses(datastoreClass, visitor, true);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addSyntheticFieldToClass");
        }
    }

    /**
     * <p>Removes a field from the given datastore class.  The name of the removed field
     * is determined by the user field.</p>
     *
     * @param cls The datastore schema class to remove the field.
     * @param field The field to be removed (can be a inherited field).
     * @param stopAtClassNames Classes starting an inheritance hierarchy to be excluded from field deletion.
     */
    public void removeFieldFromClass(DatastoreSchemaClass cls, DatastoreSchemaField field, Set stopAtClassNames) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "removeFieldFromClass", new Object[]{cls, field});
        }
        final DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        final DatastoreSchemaFieldImpl datastoreField = (DatastoreSchemaFieldImpl) field;
        refreshClass(datastoreClass, true);

        // field is removed from all subclasses
        VisitorFunction visitor = new VisitorFunction() {
            public boolean visit(DatastoreSchemaClassImpl superClass, DatastoreSchemaClassImpl subClass) {
                DatastoreSchemaFieldImpl subClassField;
                if (stopAtClassNames != null && stopAtClassNames.contains(subClass.getName())) {
                    return false;
                }

                refreshClass(subClass, true);
                subClassField = (DatastoreSchemaFieldImpl) subClass.getField(datastoreField.getQualifiedName());
                // A subclass without a field of that qualified name is left as it is.
                if (subClassField != null) {
                    subClass.removeField(subClassField);
                    _unflushedChanges.add(subClass);
                }
                return true;
            }
        };
        visitSubClasses(datastoreClass, visitor, true);
        datastoreClass.removeField(datastoreField);
        _unflushedChanges.add(datastoreClass);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "removeFieldFromClass");
        }
    }

    /**
     * <p>Removes a synthetic field from the given datastore class.  The name and domain of the removed field
     * is determined by the user field.</p>
     *
     * @param cls The datastore schema class to remove the synthetic field.
     * @param owningField The owning field containing the synthetic field.
     * @param syntheticField The synthetic field to be removed.
     */
    public void removeSyntheticFieldFromClass(DatastoreSchemaClass cls, DatastoreSchemaField owningField, DatastoreSchemaField syntheticField) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "removeSyntheticFieldFromClass", new Object[]{cls, owningField, syntheticField});
        }

        final DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        final DatastoreSchemaFieldImpl owningDatastoreField = (DatastoreSchemaFieldImpl) owningField;
        final DatastoreSchemaFieldImpl syntheticDatastoreField = (DatastoreSchemaFieldImpl) syntheticField;

        refreshClass(datastoreClass, true);
        // The synthetic field is detached from its owning field before being removed from the
        // class, and the same pair of steps is repeated in every subclass.
        owningDatastoreField.clearSyntheticField(syntheticDatastoreField);
        datastoreClass.removeField(syntheticDatastoreField);
        _unflushedChanges.add(datastoreClass);
        VisitorFunction visitor = new VisitorFunction() {
            public boolean visit(DatastoreSchemaClassImpl superClass, DatastoreSchemaClassImpl subClass) {
                DatastoreSchemaFieldImpl owningSubClassfield;
                DatastoreSchemaFieldImpl syntheticSubClassField;
                refreshClass(subClass, true);
                syntheticSubClassField = (DatastoreSchemaFieldImpl) subClass.getField(syntheticDatastoreField.getQualifiedName());
                owningSubClassfield = (DatastoreSchemaFieldImpl) subClass.getField(owningDatastoreField.getQualifiedName());
                owningSubClassfield.clearSyntheticField(syntheticSubClassField);
                subClass.removeField(syntheticSubClassField);
                _unflushedChanges.add(subClass);
                return true;
            }
        };
        // Postfix order: deeper subclasses are handled before their parents, and the visitor's
        // return value does not stop descent.
        visitSubClasses(datastoreClass, visitor);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "removeSyntheticFieldFromClass");
        }
    }

    /**
     * <p>Add a superclass to a datastore schema class, optionally replacing
     * an existing superclass.</p>
     *
     * @param cls The datastore schema class to modify.
     * @param superClass The superclass to be added.
     * @param pullUpSuperClass The superclass to be removed, or null.
     */
    public void addSuperClassToInheritanceHierarchy(DatastoreSchemaClass cls, DatastoreSchemaClass superClass, DatastoreSchemaClass pullUpSuperClass) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addSuperClassToInheritanceHierarchy", new Object[]{cls, superClass, pullUpSuperClass});
        }
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        DatastoreSchemaClassImpl addedDatastoreSuperClass = (DatastoreSchemaClassImpl) superClass;
        DatastoreSchemaClassImpl removedDatastoreSuperClass = (DatastoreSchemaClassImpl) pullUpSuperClass;

        // replace the superclass
        refreshClass(datastoreClass, true);
        refreshClass(addedDatastoreSuperClass, true);
        if (removedDatastoreSuperClass != null) {
            refreshClass(removedDatastoreSuperClass, true);
            // An existing superclass is removed before the new one is added, so the class is not
            // left linked to both.
            datastoreClass.removeSuperClass(removedDatastoreSuperClass);
        }
        datastoreClass.addSuperClass(addedDatastoreSuperClass);
        _unflushedChanges.add(datastoreClass);

        // remove from subclass list of removed superclass
        if (removedDatastoreSuperClass != null) {
            // Both directions of each link are kept: the class's superclass list and the
            // superclass's subclass LOID list; no field is copied or moved here.
            removedDatastoreSuperClass.removeSubClass(datastoreClass.getLOID());
        }

        addedDatastoreSuperClass.addSubClass(datastoreClass.getLOID());
        _unflushedChanges.add(addedDatastoreSuperClass);
        if (removedDatastoreSuperClass != null) {
            _unflushedChanges.add(removedDatastoreSuperClass);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addSuperClassToInheritanceHierarchy");
        }
    }

    /**
     * <p>Removes a superclass to a datastore schema class.  Any inherited fields from the
     * removed superclass goes to the added superclass.</p>
     *
     * @param cls The datastore schema class to modify.
     * @param superClass The superclass to be removed.
     * @param pushDownSuperClass The superclass to be added.
     * @param cutOldSuperClassFromBaseClass indicates that the removed superclass should be
     * cut from the added superclass.
     * @param uModel Needed to find out which subclasses exist in the schema.
     */
    public void removeSuperClassFromInheritanceHierarchy(DatastoreSchemaClass cls, DatastoreSchemaClass superClass, DatastoreSchemaClass pushDownSuperClass, boolean cutOldSuperClassFromBaseClass, UserSchemaModel uModel) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "removeSuperClassFromInheritanceHierarchy", new Object[]{cls, superClass, pushDownSuperClass});
        }
        final DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        final DatastoreSchemaClassImpl removedDatastoreSuperClass = (DatastoreSchemaClassImpl) superClass;
        final DatastoreSchemaClassImpl addedDatastoreSuperClass = (DatastoreSchemaClassImpl) pushDownSuperClass;

        // replace the superclass
        refreshClass(datastoreClass, true);
        refreshClass(removedDatastoreSuperClass, true);
        if (addedDatastoreSuperClass != null) {
            refreshClass(addedDatastoreSuperClass, true);
        }
        // Mirrors addSuperClassToInheritanceHierarchy: links are changed in both directions and
        // every modified class is queued.
        datastoreClass.removeSuperClass(removedDatastoreSuperClass);
        if (addedDatastoreSuperClass != null) {
            datastoreClass.addSuperClass(addedDatastoreSuperClass);
        }
        _unflushedChanges.add(datastoreClass);

        // remove from subclass list of removed superclass
        removedDatastoreSuperClass.removeSubClass(cls.getLOID());
        if (addedDatastoreSuperClass != null) {
            addedDatastoreSuperClass.addSubClass(cls.getLOID());
        }
        _unflushedChanges.add(removedDatastoreSuperClass);
        if (addedDatastoreSuperClass != null) {
            _unflushedChanges.add(addedDatastoreSuperClass);
        }

        // cut the removed superclass from the added superclass
        if (cutOldSuperClassFromBaseClass) {
            addedDatastoreSuperClass.removeSubClass(removedDatastoreSuperClass.getLOID());
            removedDatastoreSuperClass.removeSuperClass(addedDatastoreSuperClass);
        }

        // push the fields of the removed superclass down into the class
        DatastoreSchemaField[] fields = addedDatastoreSuperClass == null ? removedDatastoreSuperClass.getFields() : removedDatastoreSuperClass.getDeclaredFields();
        DatastoreSchemaFieldImpl field;
        final Map mappingOldToNewBaseFields = new HashMap();
        for (int i = 0; i < fields.length; i++) {
            // Only fields the class actually holds are pushed down; each push makes the class's
            // own copy the origin field and returns the old origin, and the map records old origin
            // → new field for the subclasses.
            field = (DatastoreSchemaFieldImpl) datastoreClass.getField(fields[i].getQualifiedName());
            if (field != null) {
                final AbstractSchemaField oldBaseField = datastoreClass.pushDownFieldFromSuperClass(field);
                mappingOldToNewBaseFields.put(oldBaseField, field);
            }
        }
        // indirect subclasses change base field references and order
        propagateBaseFieldChangesUpdateFieldOrder(datastoreClass, mappingOldToNewBaseFields, uModel, false);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "removeSuperClassFromInheritanceHierarchy");
        }
    }

    /**
     *
     * @param datastoreClass the class whose subclasses are updated
     * @param oldToNewBaseFields maps old base fields to new base fields
     * @param uModel the user schema model. Can be null if force is true.
     * @param force should be true if the method needs to always updateFieldOrder, if false then updateFieldOrder
     * is not done if the subclass is defined in the user schema model.
     */
    private void propagateBaseFieldChangesUpdateFieldOrder(DatastoreSchemaClassImpl datastoreClass, final Map oldToNewBaseFields, final UserSchemaModel uModel, final boolean force) {
        // Visits every subclass in prefix order. A subclass is reworked when force is true or the
        // user model does not declare it: its inherited fields whose origin is in the map are
        // re-pointed and repositioned, and the class is marked evolved and queued. When force is
        // true the user model is never read, so it may be null.
        VisitorFunction visitor = new VisitorFunction() {
            public boolean visit(DatastoreSchemaClassImpl superClass, DatastoreSchemaClassImpl subClass) {
                if (force || uModel.getSchemaClass(subClass.getName()) == null) {
                    refreshClass(subClass, true);
                    final DatastoreSchemaField[] inheritedFields = subClass.getInheritedFields();
                    for (int i = 0; i < inheritedFields.length; i++) {
                        DatastoreSchemaFieldImpl field = (DatastoreSchemaFieldImpl) inheritedFields[i];
                        // For example, after field x moves from S down into C, subclass D's copy
                        // of x has origin S.x; the map turns that into C.x.
                        final DatastoreSchemaFieldImpl newBaseField = (DatastoreSchemaFieldImpl) oldToNewBaseFields.get(field.getBaseField());
                        if (newBaseField != null) {
                            field.setBaseField(newBaseField);
                        }
                        subClass.adjustFieldPos(field);
                    }
                    subClass.setEvolved();
                    _unflushedChanges.add(subClass);
                }
                // Field maps are rebuilt for every visited subclass, including those skipped
                // above.
                subClass.rebuildFieldMap();
                return true;
            }
        };
        visitSubClasses(datastoreClass, visitor, true);
    }

    /**
     * <p>Pushes an inherited field down from a superclass into a datastore schema class.</p>
     *
     * @param cls The datastore schema class to receive the field.
     * @param superClass The superclass declaring the field.
     * @param inheritedField The field to be pused down.
     * @param uModel needed for re-ordering fields, can be null if subclasses of the field being
     * pushed down are not defined in the model.
     * @param keepInBaseClass indicates that the field should be kept in the base class.
     */
    public void pushDownFieldFromSuperClass(DatastoreSchemaClass cls, DatastoreSchemaClass superClass, DatastoreSchemaField inheritedField, UserSchemaModel uModel, boolean keepInBaseClass) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "pushDownFieldFromSuperClass", new Object[]{cls, superClass, inheritedField});
        }
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        DatastoreSchemaClassImpl datastoreSuperClass = (DatastoreSchemaClassImpl) superClass;
        DatastoreSchemaFieldImpl datastoreInheritedField = (DatastoreSchemaFieldImpl) inheritedField;

        // The class's own copy of the field is looked up by the inherited field's qualified name
        // before both classes are locked and re-read.
        DatastoreSchemaFieldImpl datastoreField = (DatastoreSchemaFieldImpl) datastoreClass.getField(inheritedField.getQualifiedName());

        refreshClass(datastoreSuperClass, true);
        refreshClass(datastoreClass, true);
        // The class's copy becomes the origin field; the old origin is kept so subclasses can be
        // re-pointed.
        final AbstractSchemaField oldBaseField = datastoreClass.pushDownFieldFromSuperClass(datastoreField);
        _unflushedChanges.add(datastoreClass);

        // Unless the superclass should keep the field, it is removed there and the superclass is
        // queued.
        if (!keepInBaseClass) {
            datastoreSuperClass.removeField(datastoreInheritedField);
            _unflushedChanges.add(datastoreSuperClass);
        }
        Map oldToNewBaseFields = new HashMap();
        oldToNewBaseFields.put(oldBaseField, datastoreField);
        // force is true, so every subclass is re-pointed and reordered and uModel is not
        // consulted.
        propagateBaseFieldChangesUpdateFieldOrder(datastoreClass, oldToNewBaseFields, uModel, true);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "pushDownFieldFromSuperClass");
        }
    }

    /**
     * <p>Pulls up a a field to the given datastore class.  The name and domain of the added field
     * is determined by the user field.</p>
     *
     * @param cls The datastore schema class to pull up the field.
     * @param superClass The superclass to be retrieve the field from.
     * @param field The field to pull up.
     */
    public void pullUpFieldToSuperClass(DatastoreSchemaClass cls, DatastoreSchemaClass superClass, DatastoreSchemaField field) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "pullUpFieldToSuperClass", new Object[]{cls, superClass, field});
        }
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        DatastoreSchemaClassImpl datastoreSuperClass = (DatastoreSchemaClassImpl) superClass;
        DatastoreSchemaFieldImpl datastoreField = (DatastoreSchemaFieldImpl) field;

        DatastoreSchemaModel model = datastoreClass.getSchemaModel();
        DatastoreSchemaFieldImpl inheritedField;
        refreshClass(datastoreSuperClass, true);
        refreshClass(datastoreClass, true);
        // The superclass gets a non-inherited copy (bit 0x100 cleared, origin itself, new LOID);
        // the class's field is then made to inherit from that copy.
        inheritedField = createSchemaField(datastoreField, model, false);
        datastoreSuperClass.addField(inheritedField);
        _unflushedChanges.add(datastoreSuperClass);

        datastoreClass.pullUpFieldToSuperClass(datastoreField, inheritedField);
        Map mappingOldToNewBaseFields = new HashMap();
        mappingOldToNewBaseFields.put(datastoreField, inheritedField);
        // Subclass fields whose origin was the class's field are re-pointed to the new superclass
        // field; the null user model is fine because force is true.
        propagateBaseFieldChangesUpdateFieldOrder(datastoreClass, mappingOldToNewBaseFields, null, true);
        _unflushedChanges.add(datastoreClass);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "pullUpFieldToSuperClass");
        }
    }

    /**
     * <p> Update a class auxiliary information.</p>
     *
     * @param cls the class on which to update the auxiliary information
     * @param name the auxiliary information name
     */
    public void updateClassAuxInfo(DatastoreSchemaClass cls, String name) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "updateClassAuxInfo", new Object[]{cls, name});
        }
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        // The class is locked and re-read before its auxiliary info changes; the new value reaches
        // the datastore in flush.
        refreshClass(datastoreClass, true);
        datastoreClass.setAuxiliaryInfo(name);
        _unflushedChanges.add(datastoreClass);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "updateClassAuxInfo");
        }
    }

    /**
     * <p> Update a field auxiliary information. This updates the field and all derived
     * instances of the field.</p>
     *
     * @param cls the class of the field on which to update the auxiliary information
     * @param field the field on which to update the auxiliary information
     * @param name the auxiliary information name
     */
    public void updateFieldAuxInfo(DatastoreSchemaClass cls, DatastoreSchemaField field, String name) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "updateFieldAuxInfo", new Object[]{cls, field, name});
        }

        DatastoreSchemaFieldImpl datastoreField;
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        datastoreField = (DatastoreSchemaFieldImpl) field;
        // The field is changed without re-reading its class first; subclass copies are found by
        // qualified name in postfix order and given the same value.
        datastoreField.setAuxiliaryInfo(name);
        _unflushedChanges.add(datastoreClass);

        // all subclasses changed accordingly
        VisitorFunction visitor = new VisitorFunction() {
            public boolean visit(DatastoreSchemaClassImpl superClass, DatastoreSchemaClassImpl subClass) {
                DatastoreSchemaFieldImpl subClassField;
                subClassField = (DatastoreSchemaFieldImpl) subClass.getField(datastoreField.getQualifiedName());
                subClassField.setAuxiliaryInfo(name);
                _unflushedChanges.add(subClass);
                return true;
            }
        };
        visitSubClasses(datastoreClass, visitor);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "updateFieldAuxInfo");
        }
    }

    private void updateSchemaFieldIndexFlags(DatastoreSchemaClass cls, DatastoreSchemaField field, SchemaIndexType type, boolean drop) {
        DatastoreSchemaFieldImpl datastoreField = (DatastoreSchemaFieldImpl) field;
        if (!drop) {
            // Bits 8–15 of the status are kept and the low byte is replaced by the encoded index
            // flags. For example, status 0x0312 with encoded flags 0x04 becomes 0x0304; dropping
            // the index gives 0x0300.
            datastoreField.setStatus(datastoreField.getStatus() & 0xff00 | SchemaIndexType.encodeIndexFlags(type));
        } else {
            datastoreField.setStatus(datastoreField.getStatus() & 0xff00);
        }
        // The class is queued so flush writes its changes.
        _unflushedChanges.add(cls);
    }

    /**
     * <p>Create an index on the given class and fields.</p>
     *
     * @param indexName the name of the index to create
     * @param cls the class of the field on which to create an index
     * @param fields the field on which to create an index
     * @param type the type of the index
     */

    public void createIndex(String indexName, DatastoreSchemaClass cls, DatastoreSchemaField[] fields, SchemaIndexType type) {
        DatastoreSchemaIndexImpl index;
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "createIndex", new Object[]{cls, fields, type});
        }

        final DatastoreManagerImp manager = (DatastoreManagerImp) _dm;

        // generate an index name for compound indexes without one
        if (indexName == null && fields.length > 1) {
            indexName = generateIndexName(cls);
        }

        DatastoreSchemaModel model = ((DatastoreSchemaClassImpl) cls).getSchemaModel();

        // On datastores without compound-index support, a single-field index is also recorded in
        // the field's status flags, which findOldSingleFieldIndexes reads back.
        if (!manager.isCompoundIndexRPCSupported(model.getDatastoreInfo()) && fields.length == 1) {
            updateSchemaFieldIndexFlags(cls, fields[0], type, false);
        }

        // The index starts with LOID 0; flush creates it in the datastore and stores the returned
        // LOID. It is added to the class now so lookups see it at once, and a rollback removes it
        // again.
        index = new DatastoreSchemaIndexImpl((long) 0, indexName, cls, fields, type);
        ((DatastoreSchemaClassImpl) cls).addIndex(index);
        _indexesToBeCreated.add(index);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "updateIndex");
        }

        // Same lazy listener registration as in define, guarded by _listenersRegistered.
        if (_unflushedChanges.size() > 0 || _indexesToBeCreated.size() > 0 || _indexesToBeRemoved.size() > 0) {
            if (!_listenersRegistered) {
                _dm.addTransactionListener(_transactionListener);
                _dm.addListener(_datastoreListener);
                _listenersRegistered = true;
            }
        }

    }

    /**
     * <p>Drop an index on the given class and field.</p>
     *
     * @param index the index to drop
     */

    public void dropIndex(DatastoreSchemaIndex index) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "dropIndex", index);
        }

        final DatastoreManagerImp manager = (DatastoreManagerImp) _dm;

        DatastoreSchemaModel model = ((DatastoreSchemaClassImpl) index.getIndexedSchemaClass()).getSchemaModel();

        // Without compound-index support, only the first indexed field's low status byte is
        // cleared.
        if (!manager.isCompoundIndexRPCSupported(model.getDatastoreInfo())) {
            DatastoreSchemaField firstField = (DatastoreSchemaField) index.getIndexedSchemaFields().get(0);
            updateSchemaFieldIndexFlags((DatastoreSchemaClass) index.getIndexedSchemaClass(), firstField, index.getIndexType(), true);
        }

        // The index leaves the class now, while the datastore removal waits for flush; a rollback
        // adds it back to the class.
        _indexesToBeRemoved.add(index);
        DatastoreSchemaClassImpl cls = (DatastoreSchemaClassImpl) index.getIndexedSchemaClass();
        cls.removeIndex(index);

        if (_unflushedChanges.size() > 0 || _indexesToBeCreated.size() > 0 || _indexesToBeRemoved.size() > 0) {
            if (!_listenersRegistered) {
                _dm.addTransactionListener(_transactionListener);
                _dm.addListener(_datastoreListener);
                _listenersRegistered = true;
            }
        }
    }

    /**
     * <p> Update a field initial value. This updates the field and all derived
     * instances of the field.</p>
     *
     * @param cls the class of the field on which to update the initial value
     * @param field the field on which to update the initial value
     * @param val the initial value of the field
     */
    public void updateFieldInitVal(DatastoreSchemaClass cls, DatastoreSchemaField field, byte[] val) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "updateFieldInitVal", new Object[]{cls, field});
        }

        DatastoreSchemaFieldImpl datastoreField;
        final DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        datastoreField = (DatastoreSchemaFieldImpl) field;
        // Like the auxiliary-info update: the field is changed without a refresh, and each
        // subclass copy found by qualified name gets the same value in postfix order.
        datastoreField.setInitialValue(val);
        _unflushedChanges.add(datastoreClass);

        // all subclasses changed accordingly
        VisitorFunction visitor = new VisitorFunction() {
            public boolean visit(DatastoreSchemaClassImpl superClass, DatastoreSchemaClassImpl subClass) {
                DatastoreSchemaFieldImpl subClassField;
                subClassField = (DatastoreSchemaFieldImpl) subClass.getField(datastoreField.getQualifiedName());
                subClassField.setInitialValue(val);
                _unflushedChanges.add(subClass);
                return true;
            }
        };
        visitSubClasses(datastoreClass, visitor);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "updateFieldInitVal");
        }
    }

    /**
     * <p>Sets the base field of the given field to the super class
     * field.</p>
     *
     * @param cls The class of the field to update the base field.
     * @param superClass The superclass declaring the base field.
     * @param field The field to update the base field.
     */
    public void updateFieldAttrId(DatastoreSchemaClass cls, DatastoreSchemaClass superClass, DatastoreSchemaField field) {
        DatastoreSchemaFieldImpl datastoreField;
        DatastoreSchemaFieldImpl inheritedField;

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "updateFieldAttrId", new Object[]{cls, superClass, field});
        }

        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        datastoreField = (DatastoreSchemaFieldImpl) field;

        // The superclass field with the same qualified name becomes this field's origin;
        // subclasses are not visited and the class is not re-read.
        inheritedField = (DatastoreSchemaFieldImpl) superClass.getField(datastoreField.getQualifiedName());

        datastoreField.setBaseField(inheritedField);
        _unflushedChanges.add(datastoreClass);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "updateFieldAttrId");
        }
    }

    /**
     * <p>Renames the given class with the given name.
     *
     * @param cls The class to rename.
     * @param name The new name of the class.
     */
    public void renameClass(DatastoreSchemaClass cls, String name) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "renameClass", new Object[]{cls, name});
        }
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        refreshClass(datastoreClass, true);
        DatastoreSchemaModel model = datastoreClass.getSchemaModel();
        // The datastore's name entry for the LOID is moved: the old name is deleted and the new
        // one inserted under the same LOID.
        _dm.deleteClassObject(datastoreClass.getName(), datastoreClass.getLOID(), model.getDatastoreInfo());
        _dm.insertClassObject(name, datastoreClass.getLOID(), model.getDatastoreInfo());
        // The old name is captured before setName so the model can re-key its name lookup with
        // updateClass.
        final String oldName = cls.getName();
        datastoreClass.setName(name);
        model.updateClass(cls, oldName);
        _unflushedChanges.add(datastoreClass);
        // Each subclass rebuilds its field map after the class's name changes; descent is postfix.
        VisitorFunction visitor = new VisitorFunction() {
            public boolean visit(DatastoreSchemaClassImpl superClass, DatastoreSchemaClassImpl subClass) {
                subClass.rebuildFieldMap();
                return true;
            }
        };
        visitSubClasses(datastoreClass, visitor);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "renameClass");
        }
    }

    /**
     * <p>Renames the given field with the given name.
     *
     * @param cls The class of the field to rename.
     * @param field The field to rename.
     * @param name The new name of the field.
     */
    public void renameField(DatastoreSchemaClass cls, DatastoreSchemaField field, String name) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "renameField", new Object[]{cls, field, name});
        }

        final DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        final DatastoreSchemaFieldImpl datastoreField = (DatastoreSchemaFieldImpl) field;
        // all subclasses changed accordingly
        VisitorFunction visitor = new VisitorFunction() {
            public boolean visit(DatastoreSchemaClassImpl superClass, DatastoreSchemaClassImpl subClass) {
                DatastoreSchemaFieldImpl subClassField;
                subClassField = (DatastoreSchemaFieldImpl) subClass.getField(datastoreField.getQualifiedName());
                subClass.renameField(subClassField, name);
                _unflushedChanges.add(subClass);
                return true;
            }
        };
        visitSubClasses(datastoreClass, visitor);
        datastoreClass.renameField(datastoreField, name);
        _unflushedChanges.add(datastoreClass);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "renameField");
        }
    }

    /**
     * <p>Update a field with the given domain.  This also modifies
     * subfields to accomodate the new field domain.</p>
     *
     * @param cls The class of the field to be modified.
     * @param field The field to be updated.
     * @param domain The new domain of the field.
     */
    public void updateDomain(DatastoreSchemaClass cls, DatastoreSchemaField field, DatastoreSchemaClass domain) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "updateDomain", new Object[]{cls, field, domain});
        }

        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        final DatastoreSchemaFieldImpl datastoreField = (DatastoreSchemaFieldImpl) field;

        // all subclasses changed accordingly
        VisitorFunction visitor = new VisitorFunction() {
            public boolean visit(DatastoreSchemaClassImpl superClass, DatastoreSchemaClassImpl subClass) {
                DatastoreSchemaFieldImpl subClassField;
                subClassField = (DatastoreSchemaFieldImpl) subClass.getField(datastoreField.getQualifiedName());
                subClassField.setDomain(domain);
                _unflushedChanges.add(subClass);
                return true;
            }
        };
        visitSubClasses(datastoreClass, visitor);
        datastoreField.setDomain(domain);
        _unflushedChanges.add(datastoreClass);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "updateDomain");
        }
    }

    /**
     * <p>Deletes the given datastore class from the datastore.</p>
     *
     * @param cls The class to delete.
     * @param model The datastore schema model containing the class.
     */
    public void deleteClass(DatastoreSchemaClass cls, DatastoreSchemaModel model) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "deleteClass", cls);
        }
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;

        // Classes already marked deleted are skipped, which also stops repeated work when a class
        // is reached through more than one superclass.
        if (!datastoreClass.isDeleted()) {

            // Postfix: the deepest subclasses are deleted first, each through its own recursive
            // deleteClass call.
            VisitorFunction visitor = new VisitorFunction() {
                public boolean visit(DatastoreSchemaClassImpl superClass, DatastoreSchemaClassImpl subClass) {
                    deleteClass(subClass, model);
                    return true;
                }
            };
            visitSubClasses(datastoreClass, visitor);

            // A class that exists in the datastore is locked, marked deleted and queued; flush
            // writes it and commit removes it from the model.
            if (!datastoreClass.isNew()) {
                if (LOGGING) {
                    LOGGER.log(Level.INFO, "Deleting class [{0}] from [{1}]", new Object[]{cls, model.getDatastoreInfo()});
                }
                refreshClass(datastoreClass, true);

                datastoreClass.setDeleted();
                _unflushedChanges.add(cls);
            } else {
                if (LOGGING) {
                    LOGGER.log(Level.INFO, "Removing new class [{0}] from unflushed changes", new Object[]{cls, model.getDatastoreInfo()});
                }
                datastoreClass.setDeleted();
                _unflushedChanges.remove(cls);
                datastoreClass.triggerListeners(1);
                model.remove(datastoreClass);
            }

            // In both cases the name entry is deleted and every superclass, after a locking
            // refresh, drops this class from its subclass list and is queued.
            _dm.deleteClassObject(cls.getName(), cls.getLOID(), model.getDatastoreInfo());
            DatastoreSchemaClass[] superclasses = datastoreClass.getSuperClasses();
            DatastoreSchemaClassImpl superclass;
            for (int i = 0; i < superclasses.length; i++) {
                superclass = (DatastoreSchemaClassImpl) superclasses[i];
                refreshClass(superclass, true);
                superclass.removeSubClass(cls.getLOID());
                _unflushedChanges.add(superclass);
            }
            synchronized (model) {
                model.remove(datastoreClass);
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "deleteClass");
        }
    }

    private UserSchemaClass[][] synchronize(DatastoreSchemaModel[] models, UserSchemaModel userSchemaModel, UserSchemaMismatchCollection[] mismatches, boolean findOrphans) {
        DatastoreSchemaClass datastoreSchemaClass;
        UserSchemaClass[] classes = userSchemaModel.getClasses();

        // undefined classes of each model
        UserSchemaClass[][] undefinedClasses = new UserSchemaClass[models.length][];

        // Each model is compared under its own monitor. For each user class, getSchemaClass either
        // returns the matching datastore class, having recorded any mismatches, or null when the
        // class is undefined in that model.
        for (int i = 0; i < models.length; i++) {
            synchronized (models[i]) {
                Set undefined = new HashSet();
                for (int j = 0; j < classes.length; j++) {
                    UserSchemaClass userSchemaClass = classes[j];
                    datastoreSchemaClass = getSchemaClass(userSchemaClass, models[i], mismatches[i]);
                    if (datastoreSchemaClass == null) {
                        if (LOGGING) {
                            LOGGER.log(Level.INFO, "Class [{0}] undefined in [{1}]", new Object[]{classes[j], models[i].getDatastoreInfo()});
                        }
                        undefined.add(classes[j]);
                    } else if (findOrphans) {
                        findOrphanedDataStoreClasses(datastoreSchemaClass, userSchemaClass, models[i], userSchemaModel, mismatches[i]);
                        searchInheritedFieldOrderMismatches(datastoreSchemaClass, userSchemaClass, mismatches[i]);
                    } else {
                        searchInheritedFieldOrderMismatches(datastoreSchemaClass, userSchemaClass, mismatches[i]);
                    }
                }
                // The undefined classes come from a HashSet, so their order in the returned array
                // is not fixed.
                undefinedClasses[i] = (UserSchemaClass[]) undefined.toArray(new UserSchemaClass[undefined.size()]);
            }
        }

        // if some classes were not defined in a model then report those as undefined in that model
        return undefinedClasses;
    }

    private static void searchInheritedFieldOrderMismatches(DatastoreSchemaClass dsc, UserSchemaClass usc, UserSchemaMismatchCollection mismatches) {
        // Only classes with exactly one superclass are checked.
        if (dsc.getSuperClasses().length != 1) {
            return;
        }
        DatastoreSchemaClass baseDsc = dsc.getSuperClasses()[0];
        DatastoreSchemaField[] baseFlds = baseDsc.getAllFields();
        DatastoreSchemaField[] derivedFlds = dsc.getAllFields();
        // Positions are compared one by one: the origin of the superclass's i-th field must be the
        // origin of the class's i-th field. For example, superclass [a, b] and class [b, a, c]
        // differ at both positions and add two mismatches with code 12, which
        // reorderInheritedFields resolves.
        for (int i = 0; i < baseFlds.length; i++) {
            // ignore a leading timestamp field
            if (baseFlds[i].isTimestampField() && i == 0)
                continue;
            DatastoreSchemaField origBaseField = baseFlds[i].getDatastoreBaseField();
            // foreach base class field, get the base field, get the baseFields base field
            // and check if the base field of the base class is the same as the derived
            // class field base field.
            if (origBaseField != null && origBaseField.getLOID() != derivedFlds[i].getDatastoreBaseField().getLOID()) {
                mismatches.add(new UserSchemaClassMismatch(
                        12,
                        dsc,
                        usc,
                        null
                ));
            }
        }
    }

    private void findOrphanedDataStoreClasses(DatastoreSchemaClass datastoreSchemaClass, UserSchemaClass userSchemaClass, DatastoreSchemaModel dataStoreModel, UserSchemaModel userSchemaModel, UserSchemaMismatchCollection mismatches) {
        // Classes with no datastore subclasses cannot have orphans.
        long[] loids = datastoreSchemaClass.getSubClasses();
        userSchemaClass.getSubClasses();
        if (loids == null || loids.length <= 0) {
            return;
        }
        Map dsClasses = new HashMap();
        DatastoreSchemaClass dsc = null;
        // The direct datastore subclasses are collected by name, so two subclasses with one name
        // count once.
        for (int k = 0; k < loids.length; k++) {
            final long loid = loids[k];
            dsc = findClass(loid, dataStoreModel.getDatastoreInfo());
            dsClasses.put(dsc.getName(), dsc);
        }
        Set dsClassNames = new HashSet(dsClasses.keySet());
        // A subclass the user model declares is not an orphan and is removed from the candidates.
        for (Iterator iterator = dsClassNames.iterator(); iterator.hasNext();) {
            String dsClassName = (String) iterator.next();
            UserSchemaClass usc = userSchemaModel.getSchemaClass(dsClassName);
            if (usc != null) {
                dsClasses.remove(dsClassName);
            }
        }

        // A remaining subclass is reported with code 11 only if none of its direct subclasses is
        // in the user model. For example, for datastore A with subclasses B and C, where the user
        // model has A and B, C is reported unless one of C's own subclasses is in the user model.
        for (Iterator iter = dsClasses.values().iterator(); iter.hasNext();) {
            // there are some classes that are not defined in the user mode
            boolean createMismatch = true;
            DatastoreSchemaClass subclass = (DatastoreSchemaClass) iter.next();
            long[] loidsSubsubclasses = subclass.getSubClasses();
            if (loidsSubsubclasses == null) loidsSubsubclasses = new long[0];
            // if any subsubclass is defined in the user model, then we cannot allow auto-cutting
            for (int i = 0; i < loidsSubsubclasses.length; i++) {
                DatastoreSchemaClass dsc2 = findClass(loidsSubsubclasses[i], dataStoreModel.getDatastoreInfo());
                if (userSchemaModel.getSchemaClass(dsc2.getName()) != null) {
                    createMismatch = false;
                }
            }
            if (createMismatch) {
                mismatches.add(new UserSchemaClassMismatch(
                        11,
                        datastoreSchemaClass,
                        userSchemaClass,
                        subclass
                ));
            }
        }
    }


    private SchemaEditCollection drop(DatastoreSchemaModel model, String[] classes, int options, SchemaEditCollection edits) {
        int j;
        // The closure is the set of classes to drop; checking it before adding a class stops
        // cycles and duplicate names.
        java.util.Set closure = new java.util.HashSet();

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "drop", new Object[]{new Integer(options)});
        }

        for (j = 0; j < classes.length; j++) {
            // Names that resolve to no class in this model are ignored.
            final DatastoreSchemaClassImpl cls = (DatastoreSchemaClassImpl) findClass(classes[j], model.getDatastoreInfo());
            // prevent cycles
            if (cls != null && !closure.contains(cls)) {
                refreshClass(cls, true);
                closure.add(cls);
                // All subclasses are added transitively; without the field-removal option, classes
                // whose fields have a domain in the closure are added too, along with their
                // subclasses and referencers.
                getSubClasses(cls, model, closure);
                if ((options & REMOVE_JUST_FIELDS_REFERRING_DROPPED_CLASSES_OPTION) == 0) {
                    getReferencingClasses(cls, model, closure);
                }
            }
        }

        // With the option, classes outside the closure are kept and each of their fields that
        // points at a dropped class gets a RemoveFieldEdit.
        Iterator iter = closure.iterator();
        while (iter.hasNext()) {
            final DatastoreSchemaClassImpl cls = (DatastoreSchemaClassImpl) iter.next();
            if ((options & REMOVE_JUST_FIELDS_REFERRING_DROPPED_CLASSES_OPTION) != 0) {
                getEditsForReferencesToDroppedClasses(cls, model, edits, closure);
            }
        }

        // Every class in the closure, whether named by the caller or reached through it, is
        // recorded as dropped; the set gives no fixed order.
        if (closure.size() > 0) {
            iter = closure.iterator();
            while (iter.hasNext()) {
                DatastoreSchemaClassImpl cls = (DatastoreSchemaClassImpl) iter.next();
                edits.addDroppedClass(cls.getName());
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "drop");
        }
        return edits;
    }

    private void evolve(UserSchemaModel userModel, DatastoreSchemaModel datastoreModel, UserSchemaClass[] classes, SchemaEditCollection edits) {
        int i, j;
        long loid;
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "evolve");
        }

        // The collection supplies its edits in application order; the user model may be null when
        // called from the public drop.
        SchemaEdit[] orderedEdits = edits.getOrderedEdits(userModel);

        //first apply any drop edits for the user classes
        if (classes != null && edits.getDroppedClasses().length > 0) {
            for (i = 0; i < classes.length; i++) {
                for (j = 0; j < orderedEdits.length; j++) {
                    if (orderedEdits[j] != null) {
                        if (orderedEdits[j].getType().equals("drop-class")) {
                            // check if user class has drop edit
                            if (classes[i].getName().equals(orderedEdits[j].getClassName())) {
                                if (LOGGING) {
                                    LOGGER.log(Level.INFO, "Applying edit [{0}] to [{1}]", new Object[]{orderedEdits[j], datastoreModel.getDatastoreInfo()});
                                }
                                orderedEdits[j].setEditor(this);
                                orderedEdits[j].apply(userModel, datastoreModel);
                                orderedEdits[j] = null;
                            }
                        }
                    }
                }
            }
        }


        // Each class to define reuses the LOID already registered for its name (0 means none) or
        // gets a new class object; the new in-memory class is marked new and added to the model
        // before any fields are built, so define-class edits and subclasses can find it by name.
        Set defined = new HashSet();
        if (classes != null) {
            for (i = 0; i < classes.length; i++) {
                if (LOGGING) {
                    LOGGER.log(Level.INFO, "Defining class [{0}] in [{1}]", new Object[]{classes[i], datastoreModel.getDatastoreInfo()});
                }
                loid = _dm.locateClassObject(classes[i].getName(), datastoreModel.getDatastoreInfo());
                if (loid == 0L) {
                    loid = _dm.createClassObject(classes[i].getName(), datastoreModel.getDatastoreInfo());
                }
                DatastoreSchemaClassImpl datastoreClass = new DatastoreSchemaClassImpl(classes[i].getName(), loid, classes[i].getDefaultValue(), 0, 0, 2048, -1, -1, classes[i].getAuxiliaryInfo(), classes[i].getAuxiliaryObject(), null);
                datastoreClass.setNew();
                datastoreModel.add(datastoreClass);
            }
        }
        // Second pass in order: define-class edits build the class's fields with
        // createSchemaFields, sharing the defined set so each class is built once and its
        // superclasses first; every other edit is applied with this editor attached.
        for (i = 0; i < orderedEdits.length; i++) {
            if (orderedEdits[i] != null) {
                if (orderedEdits[i].getType().equals("define-class")) {
                    if (LOGGING) {
                        LOGGER.log(Level.INFO, "Creating class [{0}]", orderedEdits[i].getClassName());
                    }
                    createSchemaFields(datastoreModel, userModel.getSchemaClass(orderedEdits[i].getClassName()), defined);
                } else {
                    if (LOGGING) {
                        LOGGER.log(Level.INFO, "Applying edit [{0}] to [{1}]", new Object[]{orderedEdits[i], datastoreModel.getDatastoreInfo()});
                    }
                    orderedEdits[i].setEditor(this);
                    orderedEdits[i].apply(userModel, datastoreModel);
                }
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "evolve");
        }
    }

    private void getReferencingClasses(DatastoreSchemaClassImpl cls, DatastoreSchemaModel model, Set closure) {
        DatastoreSchemaClassImpl ref;
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getReferencingClasses", cls);
        }
        // Queries the system attribute objects whose domain equals this class's LOID, without
        // locks; no results means no class refers to it.
        Expression expr = new Expression(new SubExpression(new Field("domain")), Operator.EQUALS, new SubExpression(new DatastoreObject(cls.getLOID())));
        DatastoreQuery query = new DatastoreQuery("attribute").setDatastores(model.getDatastoreInfo()).setExpression(expr);
        Object[] _result = _dm.executeQuery(query, DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0);
        if (LOGGING) {
            LOGGER.log(Level.FINER, "Found [{0}] referencing fields for class [{1}]", new Object[]{new Integer(_result.length), cls});
        }
        if (_result.length == 0) {
            if (LOGGING) {
                LOGGER.exiting(LOGNAME, "getReferencingClasses");
            }
            return;
        }
        DatastoreObject[] result = _dm.getLoidsAsDSO(_result);
        // The matching attributes are read together under RLOCK; each attribute's classid names
        // the class that owns the referring field.
        _dm.groupReadObjects(result, DataStoreLockMode.RLOCK, (short) 1);
        for (int i = 0; i < result.length; i++) {
            final DatastoreObject obj = result[i];
            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Field [{0}] found", obj);
            }
            long loid = obj.readLOID(SystemSchemaClass.ATTRIBUTE.getField("attribute::classid"));
            ref = (DatastoreSchemaClassImpl) findClass(loid, model.getDatastoreInfo());
            // A referring class not yet in the closure is locked, added, and then extended with
            // its subclasses and its own referrers; the closure check ends cycles such as A
            // referring to B and B referring to A.
            if (!closure.contains(ref)) {
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Adding referencing class [{0}] to closure", ref);
                }
                refreshClass(ref, true);
                closure.add(ref);
                getSubClasses(ref, model, closure);
                getReferencingClasses(ref, model, closure);
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getReferencingClasses");
        }
    }

    private void getEditsForReferencesToDroppedClasses(DatastoreSchemaClassImpl cls, DatastoreSchemaModel model, SchemaEditCollection edits, Set closure) {
        DatastoreSchemaClassImpl ref;
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getEditsForReferencesToDroppedClasses", cls);
        }
        // Same attribute query as getReferencingClasses, but it produces edits instead of growing
        // the closure.
        Expression expr = new Expression(new SubExpression(new Field("domain")), Operator.EQUALS, new SubExpression(new DatastoreObject(cls.getLOID())));
        DatastoreQuery query = new DatastoreQuery("attribute").setDatastores(model.getDatastoreInfo()).setExpression(expr);
        Object[] _result = _dm.executeQuery(query, DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0);
        if (LOGGING) {
            LOGGER.log(Level.FINER, "Found [{0}] referencing fields for class [{1}]", new Object[]{new Integer(_result.length), cls});
        }
        if (_result.length == 0) {
            if (LOGGING) {
                LOGGER.exiting(LOGNAME, "getEditsForReferencesToDroppedClasses");
            }
            return;
        }
        DatastoreObject[] result = _dm.getLoidsAsDSO(_result);
        _dm.groupReadObjects(result, DataStoreLockMode.RLOCK, (short) 1);
        for (int i = 0; i < result.length; i++) {
            final DatastoreObject obj = result[i];
            String name = obj.readString(DatastoreSchemaFieldConstants.INDEX_FIELD_NAME, false, true);
            long loid = obj.readLOID(SystemSchemaClass.ATTRIBUTE.getField("attribute::classid"));
            ref = (DatastoreSchemaClassImpl) findClass(loid, model.getDatastoreInfo());
            // Fields of classes inside the closure, and of the dropped class itself, are skipped
            // because the whole class goes. For example, dropping Address while Person, not
            // dropped, has a field home of domain Address adds RemoveFieldEdit("Person", "home").
            if (!closure.contains(ref) && cls.getLOID() != ref.getLOID()) {
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "Adding remove field edit for field [{0}] of class [{1}]", new Object[]{name, ref});
                }
                edits.add(new RemoveFieldEdit(ref.getName(), name));
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getEditsForReferencesToDroppedClasses");
        }
    }

    private void getSubClasses(DatastoreSchemaClassImpl cls, DatastoreSchemaModel model, Set closure) {
        int i;
        long[] loids;
        DatastoreSchemaClassImpl subclass;
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getSubClasses", cls);
        }
        loids = cls.getSubClasses();
        // Depth-first over subclass LOIDs; LOIDs that do not resolve are skipped, and the closure
        // check stops revisits.
        for (i = 0; i < loids.length; i++) {
            subclass = (DatastoreSchemaClassImpl) findClass(loids[i], model);
            // prevent cycles
            if (subclass != null && !closure.contains(subclass)) {
                refreshClass(subclass, true);
                closure.add(subclass);
                getSubClasses(subclass, model, closure);
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getSubClasses");
        }
    }

    private DatastoreSchemaClassImpl getSchemaClass(UserSchemaClass userClass, DatastoreSchemaModel model, UserSchemaMismatchCollection mismatches) {
        long loid;
        DatastoreSchemaClassImpl datastoreClass;
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getSchemaClass", userClass);
        }
        // The model's loaded classes are checked first; otherwise the LOID is located by name and
        // the class built from the datastore.
        datastoreClass = model.getSchemaClass(userClass.getName());
        if (datastoreClass == null) {
            loid = _dm.locateClassObject(userClass.getName(), model.getDatastoreInfo());
            if (loid != 0L) {
                final DatastoreSchemaClass cls = findClass(loid, model);
                if (cls != null) {
                    datastoreClass = (DatastoreSchemaClassImpl) cls;
                }
            }
        }
        // Only classes that exist in the datastore (not marked new) are compared, and only if the
        // user class is not yet synchronized with this datastore. Success marks it synchronized so
        // later calls skip the comparison; failure adds the synchronizer's mismatches.
        if (datastoreClass != null && !datastoreClass.isNew() && !userClass.isSynchronized(model.getDatastoreInfo())) {
            UserSchemaSynchronizer synchronizer = new UserSchemaSynchronizer(datastoreClass, userClass);
            if (!synchronizer.synchronize()) {
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Mismatches for class [{0}]", new Object[]{datastoreClass});
                }
                mismatches.addAll(synchronizer.getMismatches());
            } else {
                userClass.setSynchronized(datastoreClass);
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getSchemaClass", datastoreClass);
        }
        // A class with mismatches is still returned, so synchronize does not treat it as
        // undefined.
        return datastoreClass;
    }

    private void clearCachedCreatedFields() {
        // A new map replaces the old one, dropping every model's user-field → datastore-field
        // mapping at once.
        model2cachedCreatedFld = new HashMap();
    }

    /**
     * Add a field a datastore model cache where user fields are
     * mapped to datastore fields.
     * @param model datastore model.
     * @param userField field	 
     * @param dsField datastore field
     */
    private void addCachedCreatedField(DatastoreSchemaModel model, UserSchemaField userField,
                                       DatastoreSchemaFieldImpl dsField) {
        // A two-level map, model → (user field → datastore field); the inner map is created the
        // first time a model is used.
        HashMap userFld2dsFld = (HashMap)model2cachedCreatedFld.get(model);
        if (userFld2dsFld == null) {
            userFld2dsFld = new HashMap();
            model2cachedCreatedFld.put(model, userFld2dsFld);
        }
        userFld2dsFld.put(userField, dsField);
    }

    private DatastoreSchemaFieldImpl getCachedCreatedDatastoreField(DatastoreSchemaModel model,
                                                                    UserSchemaField userField) {
        // Returns null when the model has no map yet or the user field has not been created in
        // this batch.
        HashMap userFld2dsFld = (HashMap)model2cachedCreatedFld.get(model);
        if (userFld2dsFld == null) {
            return null;
        }
        return (DatastoreSchemaFieldImpl)userFld2dsFld.get(userField);
    }


    DatastoreSchemaFieldImpl createSchemaField(UserSchemaField userField, DatastoreSchemaModel model) {
        DatastoreSchemaFieldImpl field;
        DatastoreSchemaClassImpl baseFieldClass;
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "createSchemaField", userField);
        }
        // Status bit 256 marks an inherited field and 512 an atomic one. For example, an
        // inherited, non-atomic field starts with 256, and one that is both gets 768.
        int status = userField.isInherited() ? 256 : 0;
        status |= userField.isAtomic() ? 512 : 0;
        // A field already created in this batch is reused, but only if its status and qualified
        // name agree with the user field; otherwise a RuntimeException is thrown.
        field = getCachedCreatedDatastoreField(model, userField);
        if (field != null) {
            if (field.getStatus() != status) {
                throw new RuntimeException("unexpected status");
            }
            if (!field._qualifiedName.equals(userField._qualifiedName)) {
                throw new RuntimeException("unexpected qualified name");
            }
        } else {
            // A new field gets a fresh LOID from the datastore and is marked new, so flush writes
            // its attribute object.
            field = new DatastoreSchemaFieldImpl(userField.getName(),
                    _dm.getNewLoid(model.getDatastoreInfo()),
                    userField.getCardinality(),
                    userField.getMemoryLength(),
                    userField.getStorageLength(),
                    userField.getInitialValue(),
                    status,
                    userField.getAuxiliaryInfo(),
                    userField.getAuxiliaryObject());
            field.setNew();
            field._qualifiedName = userField._qualifiedName;
        }

        // An inherited field's origin is the field with the same qualified name in the datastore
        // class of the user origin's class; that class must already be built, which
        // createSchemaFields ensures by building superclasses first.
        if (userField._baseField != userField) {
            baseFieldClass = model.getSchemaClass(userField._baseField.getSchemaClass().getName());
            field._baseField = (AbstractSchemaField)baseFieldClass.getField(userField._baseField.getQualifiedName());
        } else {
            field._baseField = field;
        }
        // A user-class domain is replaced by the datastore class of the same name; other domains
        // are kept as they are.
        if (userField._domain instanceof UserSchemaClass) {
            field._domain = model.getSchemaClass(userField._domain.getName());
        } else {
            field._domain = userField._domain;
        }

        field._nullValueTreatment = userField._nullValueTreatment;

        // Synthetic and aggregate children are created recursively and attached before the
        // transcriber is chosen, because setTranscriberForField checks for the null synthetic
        // fields.
        for (int i = 0; i < userField._syntheticFields.length; i++) {
            if (userField._syntheticFields[i] != null) {
                DatastoreSchemaFieldImpl synthetic = createSchemaField((UserSchemaField)userField._syntheticFields[i], model);
                field.setSyntheticField(synthetic);
            }
        }

        if (!userField._aggregateFields.isEmpty()) {
            Iterator iter = userField._aggregateFields.iterator();
            while (iter.hasNext()) {
                DatastoreSchemaFieldImpl aggregate = createSchemaField((UserSchemaField)iter.next(), model);
                field.setAggregateField(aggregate);
            }
        }

        setTranscriberForField(field);
        model.add(field);
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "createSchemaField", field);
        }
        // The user field is linked to its datastore field for this datastore and cached, so a
        // later call in the same batch reuses it.
        userField.resolve(model.getDatastoreInfo(), field);
        addCachedCreatedField(model, userField, field);

        // The transcriber returned with the field is the user field's, set after
        // setTranscriberForField has run.
        field._transcriber = userField._transcriber;
        return field;
    }

    private DatastoreSchemaClass findClass(long loid, DatastoreSchemaModel model) {
        DatastoreObject obj;
        DatastoreSchemaClass cls = null;
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "findClass", PackageHelper.asString(loid));
        }
        // LOID 0 means no class and returns null without touching the datastore.
        if (loid != 0L) {
            cls = model.getSchemaClass(loid);
            if (cls == null) {
                // Lookup order: classes already built, then objects prefetched into the model,
                // then an IRLOCK read of the class object; a failed read yields null.
                obj = model.getCachedDatastoreObject(loid);
                if (obj != null) {
                    cls = createSchemaClass(obj, model);
                } else {
                    obj = new DatastoreObject(loid, SystemSchemaClass.CLASS, model.getDatastoreInfo());
                    if (_dm.readObject(obj, DataStoreLockMode.IRLOCK, (short) 1)) {
                        cls = createSchemaClass(obj, model);
                    }
                }
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "findClass", cls);
        }
        return cls;
    }

    private DatastoreSchemaFieldImpl findField(long loid, DatastoreSchemaModel model) {
        DatastoreObject obj;
        DatastoreSchemaFieldImpl field = null;
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "findField", PackageHelper.asString(loid));
        }
        // Same order as the private findClass, but for attribute objects read under RLOCK; there
        // is no special case for LOID 0.
        field = model.getSchemaField(loid);
        if (field == null) {
            obj = model.getCachedDatastoreObject(loid);
            if (obj != null) {
                field = createSchemaField(obj, model);
            } else {
                obj = new DatastoreObject(loid, SystemSchemaClass.ATTRIBUTE, model.getDatastoreInfo());
                if (_dm.readObject(obj, DataStoreLockMode.RLOCK, (short) 1)) {
                    field = createSchemaField(obj, model);
                }
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "findField", field);
        }
        return field;
    }

    public void loadSchema() {
        final DatastoreSchemaModel[] models = _repository.getAll();
        // The datastore infos are saved before the models are released, because the released
        // models are not used again.
        DatastoreInfo[] infos = new DatastoreInfo[models.length];
        for (int i = 0; i < models.length; i++) {
            infos[i] = models[i].getDatastoreInfo();
            _repository.releaseModel(models[i]);
        }
        // Each datastore gets a fresh model, which is then filled by the same prefetch that define
        // uses.
        for (int i = 0; i < infos.length; i++) {
            _repository.allocateModel(infos[i]);
        }
        DatastoreSchemaModel[] models2 = _repository.getAll();
        preFetchAllSchemaInfo(models2);
    }

    /**
     * <p>Reloads the given datastore class.</p>
     *
     * @param cls The datastore schema class to reload.
     * @return The reloaded datastore schema class.
     */
    public DatastoreSchemaClass reloadClass(DatastoreSchemaClass cls) {
        final DatastoreSchemaClassImpl clazz = (DatastoreSchemaClassImpl) cls;
        // The class object and all its field objects are released from the model's cache; the
        // class is then looked up again by LOID, and that result is returned.
        final List dsojs = new ArrayList();
        final DatastoreSchemaField[] fields = clazz.getAllFields();
        for (int i = 0; i < fields.length; i++) {
            final DatastoreObject o = ((DatastoreSchemaFieldImpl) fields[i]).toDatastoreObject();
            dsojs.add(o);
        }
        dsojs.add(clazz.toDatastoreObject());
        final DatastoreSchemaModel model = clazz.getSchemaModel();
        for (Iterator iterator = dsojs.iterator(); iterator.hasNext();) {
            model.releaseCached((DatastoreObject) iterator.next());
        }
        cls = findClass(clazz.getLOID(), model.getDatastoreInfo());
        return cls;
    }

    /**
     * <p>Refreshes the given datastore class.</p>
     *
     * @param cls The datastore schema class to refresh.
     * @return true if the refresh was succesful.
     */
    public boolean refreshClass(DatastoreSchemaClass cls) {

        final DatastoreSchemaClassImpl clazz = (DatastoreSchemaClassImpl) cls;
        // A non-locking refresh under IRLOCK; it does not add the class to the locked set, so a
        // later locking refresh still re-reads it.
        boolean result = refreshClass(clazz, false);
        if (result) {
            boolean refresh = true;
            // On success the index list is reloaded from the datastore, bypassing the cached
            // descriptions.
            clazz.setIndexes(findIndexes(clazz, clazz.getSchemaModel(), refresh));
        }
        return result;
    }

    /**
     * Reads the class object from the datastore again and re-syncs the cached class and its fields
     * from it. New classes are skipped because they do not exist in the datastore yet. Classes
     * already in _locked are skipped because they were re-read under a write lock in this
     * transaction. When lock is true, a WLOCK is taken and the class is remembered, so later
     * refreshes in the same transaction cost nothing. The method returns true only when the read
     * succeeds.
     */
    private boolean refreshClass(DatastoreSchemaClassImpl cls, boolean lock) {
        boolean result = false;
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "refreshClass", new Object[]{cls, new Boolean(lock)});
        }
        if (!cls.isNew() && !_locked.contains(cls)) {
            DatastoreObject obj = new DatastoreObject(cls.getLOID(), cls.getSchemaModel().getDatastoreInfo());
            // With lock the read takes WLOCK (short argument 0); without it, IRLOCK (argument 1);
            // a failed read leaves the result false.
            if (_dm.readObject(obj, lock ? DataStoreLockMode.WLOCK : DataStoreLockMode.IRLOCK, lock ? (short) 0 : (short) 1)) {
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "[{0}] defined in datastore", cls);
                }
                // The field LOIDs stored in the class object are read together without locks; a
                // non-null group result means some attribute could not be read and throws
                // FATAL_SCHEMA_INVALID.
                long[] loids = obj.readDynamicType(DatastoreSchemaClassConstants.INDEX_FIELDS).asLongArray();
                DatastoreObject[] fields;
                fields = new DatastoreObject[loids.length];
                if (loids.length > 0) {
                    if (LOGGING) {
                        LOGGER.log(Level.FINER, "[{0}] has [{1}] fields", new Object[]{cls, new Integer(loids.length)});
                    }
                    for (int i = 0; i < loids.length; i++) {
                        fields[i] = new DatastoreObject(loids[i], obj.getDatastoreInfo());
                    }
                    GroupOperationResult groupOperationResult = _dm.groupReadObjects(fields, DataStoreLockMode.NOLOCK, (short) 0);
                    if (groupOperationResult != null) {
                        throw PackageHelper.logException(LOGNAME,
                                "refreshClass",
                                new ModelException("FATAL_SCHEMA_INVALID", new Object[]{cls.toString(), "attr"}));
                    }
                }
                // The synchronizer brings the cached class and fields in line with the objects
                // just read; if it cannot, FATAL_SCHEMA_MISMATCH names the class and the
                // datastore.
                DatastoreSchemaSynchronizer synchronizer = new DatastoreSchemaSynchronizer(cls, obj, fields);
                if (!synchronizer.synchronize()) {
                    throw PackageHelper.logException(LOGNAME, "refreshClass", new ModelException("FATAL_SCHEMA_MISMATCH", new Object[]{cls.toString(), cls.getSchemaModel().getDatastoreInfo().toString()}));
                }
                if (lock) {
                    _locked.add(cls);
                }
                result = true;
            }
        } else {
            if (LOGGING) {
                LOGGER.log(Level.FINER, "Class [{0}] not refreshed", cls);
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "refreshClass", new Boolean(result));
        }
        return result;
    }

    private void createSchemaFields(DatastoreSchemaModel model, UserSchemaClass userClass, Set defined) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "createSchemaFields", userClass);
        }
        DatastoreSchemaFieldImpl field;
        DatastoreSchemaClassImpl datastoreClass = model.getSchemaClass(userClass.getName());
        // check if class is not defined and has not been defined in this request
        // otherwise the base field modifiers cannot be resolved
        if (!defined.contains(datastoreClass) && datastoreClass.isNew()) {
            if (!userClass._superClasses.isEmpty()) {
                DatastoreSchemaClassImpl[] superclasses;
                Iterator iter = userClass._superClasses.iterator();
                superclasses = new DatastoreSchemaClassImpl[userClass._superClasses.size()];
                UserSchemaClass userSuperClass;
                // Each superclass is locked, given this class's LOID as a subclass and queued if
                // it exists in the datastore; it is then built recursively, so its fields exist
                // before this class's inherited fields need them as origins.
                for (int j = 0; j < superclasses.length; j++) {
                    userSuperClass = (UserSchemaClass) iter.next();
                    superclasses[j] = model.getSchemaClass(userSuperClass.getName());
                    refreshClass(superclasses[j], true);
                    superclasses[j].addSubClass(datastoreClass.getLOID());
                    if (!superclasses[j].isNew()) {
                        _unflushedChanges.add(superclasses[j]);
                    }
                    // ensure that super class fields are first created
                    createSchemaFields(model, userSuperClass, defined);
                }
                datastoreClass.setSuperClasses(superclasses);
            }
            Iterator fields = userClass._fields.iterator();
            UserSchemaField appField;
            // The created-field cache spans the fields of this one class and is cleared before and
            // after.
            clearCachedCreatedFields();
            while (fields.hasNext()) {
                appField = (UserSchemaField) fields.next();
                // Synthetic and aggregate fields are skipped at this level because
                // createSchemaField creates them as children of their owning field.
                if (!appField.isAggregateField() && !appField.isSyntheticField()) {
                    field = createSchemaField(appField, model);
                    datastoreClass.addField(field);
                }
            }
            clearCachedCreatedFields();
            // The class is marked built, queued for flush and linked to the user class as
            // synchronized, so later comparisons skip it.
            defined.add(datastoreClass);
            _unflushedChanges.add(datastoreClass);
            userClass.setSynchronized(datastoreClass);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "createSchemaFields");
        }
    }

    private DatastoreSchemaClassImpl createSchemaClass(DatastoreObject obj, DatastoreSchemaModel model) {
        DatastoreSchemaClassImpl cls;
        DatastoreSchemaFieldImpl[] fields;
        DatastoreSchemaClassImpl[] superclasses;
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "createSchemaClass", PackageHelper.asString(obj.getLOID()));
        }
        // The list of methods is read but not kept. An empty default value and empty auxiliary
        // info are stored as null.
        long[] superclassLOIDs = obj.readDynamicType(DatastoreSchemaClassConstants.INDEX_SUPER_CLASSES).asLongArray();
        long[] fieldLOIDs = obj.readDynamicType(DatastoreSchemaClassConstants.INDEX_FIELDS).asLongArray();
        obj.readDynamicType(DatastoreSchemaClassConstants.INDEX_METHODS).asLongArray();
        final byte[] defaultValue = obj.readDynamicType(DatastoreSchemaClassConstants.INDEX_DEFAULT_VALUE).asByteArray();
        final String auxInfo = obj.readString(DatastoreSchemaClassConstants.INDEX_AUX_INFO, false, true);
        cls = new DatastoreSchemaClassImpl(obj.readString(DatastoreSchemaClassConstants.INDEX_NAME, false, true),
                obj.getSmLoid(),
                defaultValue.length != 0 ? defaultValue : null,
                obj.readInt(DatastoreSchemaClassConstants.INDEX_MEM_LENGTH),
                obj.readInt(DatastoreSchemaClassConstants.INDEX_STORAGE_LENGTH),
                obj.readInt(DatastoreSchemaClassConstants.INDEX_STATUS),
                obj.readInt(DatastoreSchemaClassConstants.INDEX_STORAGE_SEGMENT),
                obj.readInt(DatastoreSchemaClassConstants.INDEX_STORAGE_CLASS),
                auxInfo == null || auxInfo.length() == 0 ? null : auxInfo,
                obj.readLOID(DatastoreSchemaClassConstants.INDEX_AUX_OBJECT),
                obj.readDynamicType(DatastoreSchemaClassConstants.INDEX_SUB_CLASSES).asLongArray());
        // The class is added to the model before superclasses and fields are resolved, so a field
        // whose owning class is this LOID finds it instead of building the class again.
        model.add(cls);
        if (superclassLOIDs.length > 0) {
            superclasses = new DatastoreSchemaClassImpl[superclassLOIDs.length];
            for (int i = 0; i < superclassLOIDs.length; i++) {
                // Every superclass and field must load; the first one that does not throws
                // FATAL_SCHEMA_INVALID with its array position.
                superclasses[i] = (DatastoreSchemaClassImpl) findClass(superclassLOIDs[i], model);
                if (superclasses[i] == null) {
                    throw PackageHelper.logException(LOGNAME, "createSchemaClass", new ModelException("FATAL_SCHEMA_INVALID", new Object[]{"superclses[" + i + "]", cls.toString()}));
                }
            }
            cls.setSuperClasses(superclasses);
        }
        if (fieldLOIDs.length > 0) {
            fields = new DatastoreSchemaFieldImpl[fieldLOIDs.length];
            for (int i = 0; i < fieldLOIDs.length; i++) {
                fields[i] = findField(fieldLOIDs[i], model);
                if (fields[i] == null) {
                    throw PackageHelper.logException(LOGNAME, "createSchemaClass", new ModelException("FATAL_SCHEMA_INVALID", new Object[]{"attrs[" + i + "]", cls.toString()}));
                }
            }
            cls.setFields(fields);
        }

        // Indexes are loaded last because index descriptions are matched against the class's
        // fields.
        List indexes = findIndexes(cls, model);
        cls.setIndexes(indexes);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "createSchemaClass", cls);
        }
        return cls;
    }

    private DatastoreSchemaFieldImpl createSchemaField(DatastoreObject obj, DatastoreSchemaModel model) {
        DatastoreSchemaFieldImpl field;
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "createSchemaField", PackageHelper.asString(obj.getLOID()));
        }
        final byte[] initialValue = obj.readDynamicType(DatastoreSchemaFieldConstants.INDEX_INIT_VALUE).asByteArray();
        final String auxInfo = obj.readString(DatastoreSchemaFieldConstants.INDEX_AUX_INFO, false, true);
        field = new DatastoreSchemaFieldImpl(
                obj.readString(DatastoreSchemaFieldConstants.INDEX_FIELD_NAME, false, true),
                obj.getSmLoid(),
                obj.readInt(DatastoreSchemaFieldConstants.INDEX_CARDINALITY),
                obj.readInt(DatastoreSchemaFieldConstants.INDEX_MEMORY_LENGTH),
                obj.readInt(DatastoreSchemaFieldConstants.INDEX_STORAGE_LENGTH),
                initialValue.length != 0 ? initialValue : null,
                obj.readInt(DatastoreSchemaFieldConstants.INDEX_STATUS),
                auxInfo == null || auxInfo.length() == 0 ? null : auxInfo,
                obj.readLOID(DatastoreSchemaFieldConstants.INDEX_AUX_OBJ)
        );
        // The field is added to the model before its owner, origin and domain are resolved, so a
        // field that is its own origin, the usual case for a declared field, is found by findField
        // in the model.
        field.setMemoryOffset(obj.readInt(DatastoreSchemaFieldConstants.INDEX_OFFSET));
        model.add(field);
        field.setSchemaClass((AbstractSchemaClass) findClass(obj.readLOID(DatastoreSchemaFieldConstants.INDEX_SCHEMA_CLASS), model));
        if (field.getSchemaClass() == null) {
            throw PackageHelper.logException(LOGNAME, "createSchemaField", new ModelException("FATAL_SCHEMA_INVALID", new Object[]{"classid", field.toString()}));
        }
        field._baseField = findField(obj.readLOID(DatastoreSchemaFieldConstants.INDEX_ORIGINAL_ATTRIBUTE), model);
        if (field.getBaseField() == null) {
            throw PackageHelper.logException(LOGNAME, "createSchemaField", new ModelException("FATAL_SCHEMA_INVALID", new Object[]{"attrid", field.toString()}));
        }
        // Domain LOID 0 means no domain and maps to NULL_DOMAIN; any other LOID must load.
        long domainLOID = obj.readLOID(DatastoreSchemaFieldConstants.INDEX_DOMAIN);
        if (domainLOID == 0L) {
            field.setDomain(SystemSchemaClass.NULL_DOMAIN);
        } else {
            DatastoreSchemaClass domain = findClass(domainLOID, model);
            if (domain == null) {
                throw PackageHelper.logException(LOGNAME, "createSchemaField", new ModelException("FATAL_SCHEMA_INVALID", new Object[]{"domain", field.toString()}));
            }
            field.setDomain(domain);
        }
        // A synthetic field's auxiliary object is its owning field, which gets the synthetic link.
        // If the field is also an aggregate and the owner has its own auxiliary object, that
        // object gets this field as an aggregate. The owner's transcriber is rebuilt because it
        // depends on which synthetic fields exist.
        if (field.isSyntheticField()) {
            DatastoreSchemaFieldImpl owner = findField(field.getAuxiliaryObject(), model);
            if (owner == null) {
                throw PackageHelper.logException(LOGNAME, "createSchemaField", new ModelException("FATAL_SCHEMA_INVALID", new Object[]{"auxobj", field.toString()}));
            }
            owner.setSyntheticField(field);
            if (field.isAggregateField() && owner.getAuxiliaryObject() != 0L) {
                DatastoreSchemaFieldImpl aggregate = findField(owner.getAuxiliaryObject(), model);
                if (aggregate == null) {
                    throw PackageHelper.logException(LOGNAME, "createSchemaField", new ModelException("FATAL_SCHEMA_INVALID", new Object[]{"auxobj", owner.toString()}));
                }
                aggregate.setAggregateField(field);
            }
            setTranscriberForField(owner);
        } else if (field.isAggregateField()) {
            // A non-synthetic aggregate with an auxiliary object links to that owner; the owner's
            // transcriber is rebuilt unless this field already carries an AggregateTranscriber.
            if (field.getAuxiliaryObject() != 0L) {
                DatastoreSchemaFieldImpl owner = findField(field.getAuxiliaryObject(), model);
                if (owner == null) {
                    throw PackageHelper.logException(LOGNAME, "createSchemaField", new ModelException("FATAL_SCHEMA_INVALID", new Object[]{"auxobj", field.toString()}));
                }
                owner.setAggregateField(field);
                if (!(field._transcriber instanceof AggregateTranscriber)) {
                    setTranscriberForField(owner);
                }
            }
        }
        setTranscriberForField(field);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "createSchemaField", field);
        }
        return field;
    }

    void setTranscriberForField(DatastoreSchemaFieldImpl field) {
        // Three cases: an aggregation gets an AggregateTranscriber; a primitive domain gets its
        // system adapter's transcriber for the cardinality; anything else gets the association
        // adapter with NULL_DOMAIN. The null and null-elements flags come from which synthetic
        // fields are attached, so those must be set first.
        if (field.isAggregation()) {
            field._transcriber = new AggregateTranscriber(field.getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD) != null, true);
        } else if (field.getDomain().isPrimitive()) {
            field._transcriber = TranscriberAdapterFactory.getSystemAdapter((PrimitiveSchemaClass) field.getDomain()).newTranscriber((PrimitiveSchemaClass) field.getDomain(), field._cardinality, field.getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD) != null, field.getSyntheticField(SchemaFieldConstants.NULL_ELEMENTS_SYNTHETIC_FIELD) != null, true);
        } else {
            field._transcriber = AssociationAdapter.getAdapter().newTranscriber(SystemSchemaClass.NULL_DOMAIN, field._cardinality, field.getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD) != null, field.getSyntheticField(SchemaFieldConstants.NULL_ELEMENTS_SYNTHETIC_FIELD) != null, true);
        }
    }

    private DatastoreSchemaFieldImpl createSchemaField(DatastoreSchemaFieldImpl field, DatastoreSchemaModel model, boolean inherited) {
        DatastoreSchemaFieldImpl datastoreField;
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "createSchemaField", field);
        }
        // The same inherited bit as in the user-field variant: 0x100 is set for inherited copies
        // and cleared otherwise. For example, status 0x0204 copied as inherited becomes 0x0304,
        // and 0x0304 copied as non-inherited becomes 0x0204.
        int status = field.getStatus();
        if (inherited) {
            status |= 0x100;
        } else {
            status &= ~0x100;
        }
        // Every copy gets a fresh LOID and is marked new; this variant does not use the
        // created-field cache, so each call creates new objects.
        datastoreField = new DatastoreSchemaFieldImpl(field.getName(),
                _dm.getNewLoid(model.getDatastoreInfo()),
                field.getCardinality(),
                field.getMemoryLength(),
                field.getStorageLength(),
                field.getInitialValue(),
                status,
                field.getAuxiliaryInfo(),
                field.getAuxiliaryObject());
        datastoreField.setMemoryOffset(field.getMemoryOffset());
        datastoreField.setNew();

        // An inherited copy keeps the source field's origin; a non-inherited copy is its own
        // origin.
        datastoreField._baseField = inherited ? field.getBaseField() : datastoreField;
        datastoreField._qualifiedName = field._qualifiedName;
        datastoreField._domain = field._domain;
        datastoreField._nullValueTreatment = field._nullValueTreatment;
        datastoreField._transcriber = field._transcriber;

        // Synthetic and aggregate children are copied with the same inherited flag, and their
        // auxiliary object is reset to 0 on the copy.
        for (int i = 0; i < field._syntheticFields.length; i++) {
            if (field._syntheticFields[i] != null) {
                DatastoreSchemaFieldImpl synthetic = createSchemaField((DatastoreSchemaFieldImpl) field._syntheticFields[i], model, inherited);
                synthetic._auxiliaryObject = 0L;
                datastoreField.setSyntheticField(synthetic);
            }
        }

        if (!field._aggregateFields.isEmpty()) {
            Iterator iter = field._aggregateFields.iterator();
            while (iter.hasNext()) {
                DatastoreSchemaFieldImpl aggregate = createSchemaField((DatastoreSchemaFieldImpl) iter.next(), model, inherited);
                aggregate._auxiliaryObject = 0L;
                datastoreField.setAggregateField(aggregate);
            }
        }

        model.add(datastoreField);
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "createSchemaField", datastoreField);
        }
        return datastoreField;
    }

    private void visitSubClasses(DatastoreSchemaClassImpl cls, VisitorFunction visitor) {
        // Postfix traversal by default, in which the visitor's return value does not stop descent.
        visitSubClasses(cls, visitor, false);
    }

    /**
     * Prefix mode visits (parent, child) before descending and descends only when visit returns
     * true; an unresolvable subclass LOID throws CLASS_NOT_FOUND. Postfix mode descends first and
     * visits afterwards. For A→B→C, prefix gives (A,B),(B,C) and postfix (B,C),(A,B); a class
     * reachable through two parents is visited once for each.
     */
    private void visitSubClasses(DatastoreSchemaClassImpl cls, VisitorFunction visitor, boolean prefix) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "visitSubClasses", new Object[]{cls});
        }
        long[] subclasses = null;
        DatastoreSchemaModel model = null;

        if (cls != null) {
            subclasses = cls.getSubClasses();
        }
        if (LOGGING) {
            LOGGER.log(Level.FINEST, "Subclasses [{0}]", PackageHelper.asString(subclasses));
        }

        if (cls != null) {
            model = cls.getSchemaModel();
        }
        if (subclasses != null) {
            DatastoreSchemaClassImpl subclass;
            boolean doDescend;
            for (int i = 0; i < subclasses.length; i++) {
                subclass = (DatastoreSchemaClassImpl) findClass(subclasses[i], model);
                doDescend = true;
                if (prefix) {
                    if (subclass != null) {
                        doDescend = visitor.visit(cls, subclass);
                    } else {
                        throw PackageHelper.logException(LOGNAME, "define", new ModelException("CLASS_NOT_FOUND", new Object[]{PackageHelper.asString(subclasses[i])}));
                    }
                }
                if (doDescend) {
                    visitSubClasses(subclass, visitor, prefix);
                }
                // In postfix mode an unresolvable subclass is skipped: the recursive call with
                // null returns at once and no visit happens.
                if (!prefix && cls != null && subclass != null) {
                    visitor.visit(cls, subclass);
                }
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "visitSubClasses");
        }
    }

    private final class EditorDatastoreListener implements DatastoreListener {
        public void actionPerformed(DatastoreEvent event) {
            // Only event type 1 starts a flush; every other event type is ignored.
            switch (event.getEventType()) {
                case 1:
                    flush();
                    break;
            }
        }
    }

    private void flush() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "flush");
        }

        // A call made while a flush is running returns without work; the flag is reset in finally
        // even when a datastore call fails.
        if (!_inFlushMethod && (_unflushedChanges.size() > 0 || _indexesToBeCreated.size() > 0 || _indexesToBeRemoved.size() > 0)) {
            try {

                // set flag to indicate we are in one of the transaction calls 
                _inFlushMethod = true;

                // Pending index removals go to the datastore first, before any class or field
                // object is written.
                if (_indexesToBeRemoved.size() > 0) {
                    final Iterator iter = _indexesToBeRemoved.iterator();
                    while (iter.hasNext()) {
                        final DatastoreSchemaIndexImpl indexRemove = (DatastoreSchemaIndexImpl) iter.next();
                        DatastoreSchemaModel model = ((DatastoreSchemaClassImpl) indexRemove.getIndexedSchemaClass()).getSchemaModel();
                        _dm.removeClassIndex(
                                indexRemove.toIndexDescription(),
                                model.getDatastoreInfo());
                    }
                    _indexesToBeRemoved.clear();
                }

                if (_unflushedChanges.size() > 0) {
                    DatastoreSchemaField[] flds;
                    DatastoreSchemaFieldImpl fld;
                    List objs = new ArrayList();
                    Iterator fields;
                    DatastoreSchemaFieldImpl field;
                    DatastoreSchemaClassImpl cls;
                    Iterator iter = _unflushedChanges.iterator();
                    while (iter.hasNext()) {
                        cls = (DatastoreSchemaClassImpl) iter.next();
                        // On a model marked non-UTF-8, "utf-8" auxiliary info is removed from
                        // dynamic- and list-cardinality CHAR fields before they are written, the
                        // same kind of field that prefetching checks.
                        if (!(cls).getSchemaModel().isUTF8Database()) {
                            flds = (cls).getAllFields();
                            for (int i = 0; i < flds.length; i++) {
                                fld = (DatastoreSchemaFieldImpl) flds[i];
                                if ((fld.getDomain() == PrimitiveSchemaClass.CHAR) && (fld.getCardinality() == SchemaFieldConstants.DYNAMIC_CARDINALITY || fld.getCardinality() == SchemaFieldConstants.LIST_CARDINALITY) && "utf-8".equals(fld.getAuxiliaryInfo())) {
                                    fld.setAuxiliaryInfo(null);
                                }
                            }
                        }
                        // A new class writes all its field objects and then its class object; an
                        // evolved class writes its class object plus new or evolved fields; a
                        // deleted class writes only its class object; any other class writes only
                        // new or evolved fields. Every case except new classes is remembered for
                        // commit.
                        if (cls.isNew()) {
                            if (LOGGING) {
                                LOGGER.log(Level.FINER, "Flushing new class [{0}] to datastore [{1}]", new Object[]{cls, cls.getSchemaModel().getDatastoreInfo()});
                            }
                            fields = cls._fields.iterator();
                            while (fields.hasNext()) {
                                field = (DatastoreSchemaFieldImpl) fields.next();
                                objs.add(field.toDatastoreObject());
                            }
                            objs.add(cls.toDatastoreObject());
                        } else if (cls.isEvolved()) {
                            if (LOGGING) {
                                LOGGER.log(Level.FINER, "Flushing evolved class [{0}] to datastore [{1}]", new Object[]{cls, cls.getSchemaModel().getDatastoreInfo()});
                            }
                            objs.add(cls.toDatastoreObject());
                            fields = cls._fields.iterator();
                            while (fields.hasNext()) {
                                field = (DatastoreSchemaFieldImpl) fields.next();
                                if (field.isNew() || field.isEvolved()) {
                                    objs.add(field.toDatastoreObject());
                                }
                            }
                            _evolvedChanges.add(cls);
                        } else if (cls.isDeleted()) {
                            if (LOGGING) {
                                LOGGER.log(Level.FINER, "Deleting class [{0}] from datastore [{1}]", new Object[]{cls, cls.getSchemaModel().getDatastoreInfo()});
                            }
                            objs.add(cls.toDatastoreObject());
                            _evolvedChanges.add(cls);
                        } else {
                            fields = cls._fields.iterator();
                            while (fields.hasNext()) {
                                field = (DatastoreSchemaFieldImpl) fields.next();
                                if (field.isNew() || field.isEvolved()) {
                                    objs.add(field.toDatastoreObject());
                                }
                            }
                            _evolvedChanges.add(cls);
                        }
                    }
                    // The queue moves to the uncommitted set before the write, so if the write
                    // fails the classes are still evicted on rollback.
                    _uncommittedChanges.addAll(_unflushedChanges);
                    _unflushedChanges.clear();
                    if (LOGGING) {
                        LOGGER.log(Level.FINE, "[{0}] schema objects to flush", new Integer(objs.size()));
                    }
                    if (objs.size() > 0) {
                        final DatastoreObject[] loids = (DatastoreObject[]) objs.toArray(new DatastoreObject[objs.size()]);
                        // All collected objects go to the datastore in one group write.
                        _dm.groupWriteObjects(loids, (short) 0);
                    }
                }

                // Index creation comes after the class and field objects are written; the LOID the
                // datastore returns replaces the placeholder 0.
                if (_indexesToBeCreated.size() > 0) {
                    final Iterator iter = _indexesToBeCreated.iterator();
                    long indexLoid;
                    while (iter.hasNext()) {
                        final DatastoreSchemaIndexImpl index = (DatastoreSchemaIndexImpl) iter.next();
                        DatastoreSchemaModel model = ((DatastoreSchemaClassImpl) index.getIndexedSchemaClass()).getSchemaModel();
                        indexLoid = _dm.createClassIndex(index.toIndexDescription(), model.getDatastoreInfo());
                        index.setLoid(indexLoid);
                    }
                    _indexesToBeCreated.clear();
                }

            } finally {
                _inFlushMethod = false;
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "flush");
        }
    }

    private final class EditorTransactionListener implements TransactionListener {
        public void beforeCompletion() {
            // Whatever is still queued is written before the transaction completes.
            SchemaEditor.this.flush();
        }

        public void afterCompletion(int status) {
            if (LOGGING) {
                LOGGER.entering(EditorTransactionListener.class.getName(), "afterCompletion", new Integer(status));
            }
            Iterator iter;

            // 2: rolled back
            if (status == 2) {
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "Changes rolled back");
                }
                _uncommittedChanges.addAll(_unflushedChanges);
                _unflushedChanges.clear();
                iter = _uncommittedChanges.iterator();
                DatastoreSchemaClassImpl cls;
                while (iter.hasNext()) {
                    cls = (DatastoreSchemaClassImpl) iter.next();
                    if (LOGGING) {
                        LOGGER.log(Level.FINER, "Undoing changes to [{0}] in [{1}]", new Object[]{cls, cls.getSchemaModel().getDatastoreInfo()});
                    }
                    cls.triggerListeners(1);
                    synchronized (cls.getSchemaModel()) {
                        cls.getSchemaModel().remove(cls);
                    }
                }

                // Index changes are undone in memory: indexes queued for creation leave their
                // class, and those queued for removal are added back.
                iter = _indexesToBeCreated.iterator();
                while (iter.hasNext()) {
                    DatastoreSchemaIndex index = (DatastoreSchemaIndex) iter.next();
                    DatastoreSchemaClassImpl cls2 = (DatastoreSchemaClassImpl) index.getIndexedSchemaClass();
                    cls2.removeIndex(index);
                }

                iter = _indexesToBeRemoved.iterator();
                while (iter.hasNext()) {
                    DatastoreSchemaIndex index = (DatastoreSchemaIndex) iter.next();
                    DatastoreSchemaClassImpl cls2 = (DatastoreSchemaClassImpl) index.getIndexedSchemaClass();
                    cls2.addIndex(index);
                }

            // 1: committed
            } else if (status == 1) {
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "Changes commited");
                }
                DatastoreSchemaClassImpl cls;
                iter = _evolvedChanges.iterator();
                while (iter.hasNext()) {

                    cls = (DatastoreSchemaClassImpl) iter.next();
                    if (cls.isDeleted()) {
                        if (LOGGING) {
                            LOGGER.log(Level.FINER, "Class [{0}] in [{1}] has been deleted", new Object[]{cls, cls.getSchemaModel().getDatastoreInfo()});
                        }
                        if (cls.getSchemaModel() != null) {
                            cls.triggerListeners(1);
                            synchronized (cls.getSchemaModel()) {
                                cls.getSchemaModel().remove(cls);
                            }
                        }
                    } else {
                        cls.triggerListeners(2);
                    }
                }
            }

            // Whatever the status, every queue and the per-transaction lock set are cleared and
            // both listeners are removed, so the next change registers them again before the
            // schema version numbers are updated.
            _unflushedChanges.clear();
            _indexesToBeCreated.clear();
            _indexesToBeRemoved.clear();
            _uncommittedChanges.clear();
            _evolvedChanges.clear();
            _locked.clear();
            _dm.removeTransactionListener(_transactionListener);
            _dm.removeListener(_datastoreListener);
            _listenersRegistered = false;

            _dm.updateSchemaVersionNumbers();
            if (LOGGING) {
                LOGGER.exiting(EditorTransactionListener.class.getName(), "afterCompletion");
            }
        }
    }

    /**
     * The boolean result controls descent only in prefix mode; postfix traversal ignores it.
     */
    private interface VisitorFunction {
        boolean visit(DatastoreSchemaClassImpl superClass, DatastoreSchemaClassImpl subClass);
    }

    public void dumpSchema(PrintWriter to) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getAllModels");
        }
        DatastoreSchemaModel[] models = _repository.getAll();
        // Prefetching first makes sure every class of each model is loaded before the class names
        // are listed.
        preFetchAllSchemaInfo(models);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getAllModels");
        }
        to.println("<database backend='bralevo' url='" + _dm.getPrimaryDatastoreInfo().getDatabase().getNormalizedURL() +
            "' models='" + models.length + "'>");
        for (int m = 0; m < models.length; m++) {
            to.println("  <model num='" + m + "'>");
            String[] names = models[m].getClassNames();
            for (int i = 0; i < names.length; i++) {
                DatastoreSchemaClass clz = models[m].getSchemaClass(names[i]); 
                // Classes that are not DatastoreSchemaClassImpl are always printed; an
                // implementation class is printed only when status bit 0x800 is set.
                if (!(clz instanceof DatastoreSchemaClassImpl) || 
                    (((DatastoreSchemaClassImpl)clz).getStatus() & 0x800) != 0) 
                {
                    DatastoreSchemaClass[] supi = clz.getSuperClasses();
                    DatastoreSchemaField[] decl = clz.getDeclaredFields();
                    to.print("    <class name='" + names[i] + 
                        "' super='" + supi.length + "' fields='" + decl.length + "'");
                    // A class LOID whose top 16 bits are zero is marked system='true'.
                    if (clz.getLOID() >> 48 == 0) {
                        to.print(" system='true'");
                    }
                    if (clz.getAuxiliaryInfo() != null) { 
                        to.print(" auxiliary='" + clz.getAuxiliaryInfo() + "'");
                    }
                    to.println(">");
                    for (int s = 0; s < supi.length; s++) {
                        to.println("      <super name='" + supi[s].getName() + "'/>");
                    }
                    for (int d = 0; d < decl.length; d++) {
                        to.print("        <field name='" + decl[d].getName() + "'");
                        // Primitive domains print as domain=, class domains as type=; a field
                        // whose declaring class is another class also prints inherited= with that
                        // class's name.
                        if (decl[d].getDomain().isPrimitive()) {
                            to.print(" domain='" + decl[d].getDomain().getName() + "'");
                        } else {
                            to.print(" type='" + decl[d].getDomain().getName() + "'");
                        }
                        if (decl[d].getDeclaringSchemaClass() != clz) {
                            to.print(" inherited='" + decl[d].getDeclaringSchemaClass().getName() + "'");
                        }
                        String card;
                        // Cardinality -2 prints "list", -1 "dynamic", 1 "single", and any other
                        // value prints as the number itself.
                        switch (decl[d].getCardinality()) {
                            case -2 :
                                card = "list";
                                break;
                            case -1 :
                                card = "dynamic";
                                break;
                            case 1 :
                                card = "single";
                                break;
                            default :
                                card = Integer.toString(decl[d].getCardinality());
                        }
                        to.print(" cardinality='" + card + "'");
                        if (decl[d].isTimestampField()) {
                            to.print(" timestamp='true'");
                        }
                        if (decl[d].isSyntheticField()) {
                            to.print(" synthetic='true'");
                        }
                        // Bit 1 of the null-value treatment prints nullable and bit 2 prints
                        // null-elements; for example, a value of 3 prints both.
                        int nv = decl[d].getNullValueTreatment();
                        if ((nv & 1) == 1) {
                            to.print(" nullable='true'");                            
                        }
                        if ((nv & 2) == 2) {
                            to.print(" null-elements='true'");                            
                        }
                        if (decl[d].isIndexed()) { 
                            to.print(" indexed='true'");
                        }
                        if (decl[d].getAuxiliaryInfo() != null) {
                            to.print(" auxiliary='" + decl[d].getAuxiliaryInfo() + "'");
                        }
                        to.println("/>");
                    }
                    to.println("    </class>");
                }
            }
            to.println("  </model>");
        }
        to.println("</database>");
    }

    private String generateIndexName(DatastoreSchemaClass cls) {
        String indexName = null;
        Set existingIndexNames = new HashSet();
        // Collects the names of this class's named indexes; unnamed ones are ignored, and other
        // classes' index names are not considered.
        Iterator iter = ((DatastoreSchemaClassImpl) cls).getClassIndexes().iterator();
        DatastoreSchemaIndex index;
        while (iter.hasNext()) {
            index = (DatastoreSchemaIndex) iter.next();
            if (index.getIndexName() != null) {
                existingIndexNames.add(index.getIndexName());
            }
        }
        boolean collision = true;
        // Tries Index_0, Index_1, ... and returns the first unused name; for example, with Index_0
        // and Index_2 taken it returns Index_1.
        for (int i = 0; collision; i++) {
            indexName = "Index_" + i;
            collision = existingIndexNames.contains(indexName);
        }
        return indexName;
    }
}
