/*
 * Scans stored instances of persistent classes for references to objects that no longer exist in
 * the datastore, then removes those references or, in read-only mode, only reports them. main
 * reads the flags, run loads the configuration and the include and batch settings, and main then
 * builds a storage manager factory, defines the user schema and parses the include list before
 * calling checkClasses. For each included class that has a ref fetch group, queryForDSOS gathers
 * every instance id. processBatch then reads those ids in slices of bSize, one transaction per
 * slice, and hands each object to readPrimaryFieldsFromDSO. The field checkers test referenced ids
 * with group reads, write-lock the owner, rewrite the field without the missing ids and add the
 * owner to a dirty set that processBatch writes and commits, or rolls back. The includes map
 * filters both classes and fields throughout.
 */
package com.bralevo.core.vds.tools.jdo;

import com.bralevo.core.common.BindingSupportImpl;
import com.bralevo.core.common.MapEntries;
import com.bralevo.core.common.OID;
import com.bralevo.core.common.config.ConfigInfo;
import com.bralevo.core.common.config.ConfigParser;
import com.bralevo.core.metadata.ClassMetaData;
import com.bralevo.core.metadata.FieldMetaData;
import com.bralevo.core.metadata.MDStaticUtils;
import com.bralevo.core.metadata.ModelMetaData;
import com.bralevo.core.storagemanager.StorageManagerFactoryBuilder;
import com.bralevo.core.vds.TimestampedData;
import com.bralevo.core.vds.VdsConnection;
import com.bralevo.core.vds.VdsStorageManagerFactory;
import com.bralevo.core.vds.metadata.VdsField;
import com.bralevo.core.vds.tools.CommandLineParser;
import com.bralevo.core.vds.tools.Flag;
import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.GroupOperationResult;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaModel;
import com.bralevo.odbms.query.DatastoreQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Per-run state (loader, config, include filter, batch size) is filled in by run and main before
 * checkClasses runs.
 */
public class FixBrokenRefs {

    /**
     * Shared zero-length result that queryForDSOS returns for a class with no instances, so no new
     * array is built for each empty class.
     */
    private static final DatastoreObject[] EMPTY_DSOS = new DatastoreObject[0];

    /**
     * Names used by run to look up flags; each is one of the aliases that main registers for its
     * flag.
     */
    private static final String ARG_INCLUDE = "-include";
    private static final String ARG_PROPS = "-properties";
    private static final String ARG_CP = "-classpath";
    private static final String ARG_BATCH_SIZE = "-batchsize";

    /**
     * Options for the batch group read in processBatch; the reads of referenced objects pass their
     * own literal zero.
     */
    private final short readObjectOptions = 0;

    /**
     * The loader used to load the domain classes.
     */
    private ClassLoader classLoader;

    /**
     * Maps each {@link ClassMetaData} to the {@link Set} of {@link FieldMetaData} to include.
     * An empty map includes all classes, an empty set includes all fields of its class.
     */
    private Map includes;

    /**
     * Built in run from the loaded properties, then handed by main to the storage manager factory
     * builder.
     */
    private ConfigInfo config;

    /**
     * {@link String} holding q-names (fully qualified names) on classes and fields in the form:<br>
     * <code>&lt;fq classname&gt;:&lt;field name&gt;:...</code><br>
     * e.g:<br>
     * <code>com.mypackage.MyClass:fld1:fld2,otherpackage.Class:fld</code><br>
     * Processing can be limited by defining which classes and/or fields to process.
     */
    private String includesString;

    private static final int BATCH_SIZE_DEFAULT = 100;

    /**
     * Instances handled per transaction in processBatch; run replaces it with the -batchsize value
     * and rejects values below 1, because a step of 0 would stop the batch loop in checkClasses
     * from ever advancing.
     */
    private int bSize = BATCH_SIZE_DEFAULT;

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public FixBrokenRefs() {
        classLoader = ClassLoader.getSystemClassLoader();
    }

    /**
     * The loader in place before the call is passed to the new loader, so repeated calls chain
     * each new loader onto the previous one.
     */
    public void setClassLoader(String[] classpaths)
            throws MalformedURLException {
        classLoader = new FileURLClassLoader(classpaths, classLoader);
    }

    public void setClassLoader(String classpath)
            throws MalformedURLException {
        classLoader = new FileURLClassLoader(classpath, classLoader);
    }

    /**
     * Splits the list on commas; a token without ':' maps its class to an empty set (all fields),
     * and "p.B:x:y" adds fields x and y to B's set. Order matters for a repeated class:
     * "p.B,p.B:f" ends as {B→{f}}, because the second token reuses the empty set, while
     * "p.B:f,p.B" ends as {B→{}}. An unknown class or field throws a RuntimeException.
     */
    private static Map parseClassNames(String list, ModelMetaData jmd) {
        Map cTf = new HashMap();
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int fieldIndex = token.indexOf(':');
            if (fieldIndex == -1) {
                ClassMetaData cmd = jmd.getClassMetaData(token);
                if (cmd == null) {
                    throw new RuntimeException("Class '" + token + "' not found in model");
                }
                // put replaces any set an earlier token made for this class, so a bare class name
                // later in the list widens it back to all fields.
                cTf.put(cmd, new HashSet());
            } else {
                String cName = token.substring(0, fieldIndex);
                ClassMetaData cmd = jmd.getClassMetaData(cName);
                if (cmd == null) {
                    throw new RuntimeException("Class '" + token + "' not found in model");
                }
                String fNames = token.substring(fieldIndex + 1);
                StringTokenizer ft = new StringTokenizer(fNames, ":");
                while (ft.hasMoreTokens()) {
                    String fN = ft.nextToken();
                    FieldMetaData fmd = cmd.getFieldMetaData(fN);
                    if (fmd == null) {
                        throw new RuntimeException("Field '" + fN + "' not found on class '" + cName + "'");
                    }
                    // Reuses the set from an earlier token for the same class, so "p.A:x,p.A:y"
                    // yields {x, y}.
                    Set fSet = (Set) cTf.get(cmd);
                    if (fSet == null) {
                        fSet = new HashSet();
                        cTf.put(cmd, fSet);
                    }
                    fSet.add(fmd);
                }
            }
        }
        return cTf;
    }

    /**
     * Skips classes that have no ClassMetaData user object, classes left out by includes, and
     * classes whose refFetchGroup is null. Ids are gathered once per class, then the loop steps by
     * bSize; for example, 250 instances with bSize 100 call processBatch at starts 0, 100 and 200,
     * and the last call handles 50.
     */
    public void checkClasses(UserSchemaModel userModel, boolean readOnly, DatastoreManager dm) {

        DatastoreInfo info = dm.getPrimaryDatastoreInfo();

        dm.getSchemaEditor();
        new DatastoreSchemaModel(info);

        int currentIndex;
        UserSchemaClass[] classes = userModel.getClasses();

        if (readOnly) {
            System.out.println("\n\n\nProcessing in 'read-only' mode\n\n\n");
        }

        for (int i = 0; i < classes.length; i++) {
            UserSchemaClass aClass = classes[i];
            if (aClass.getUserObject() != null) {
                ClassMetaData cmd = (ClassMetaData) aClass.getUserObject();
                if (toCheckClass(cmd)) {

                    if (cmd.refFetchGroup != null) {
                        DatastoreObject[] mdsos = queryForDSOS(aClass, info, dm);

                        // i is zero-based, so the first class prints as "0 of n".
                        System.out.println("\nProcessing " + mdsos.length + " instance of " + aClass + " as " + i + " of " + classes.length + " classes");

                        for (currentIndex = 0; currentIndex < mdsos.length; currentIndex = currentIndex + bSize) {
                            processBatch(dm, mdsos, readOnly, currentIndex, bSize);
                        }

                    }
                }
            }
        }
    }

    /**
     * Subclasses are excluded, so each instance is handled once, when its own exact schema class
     * comes up in checkClasses. The query runs without locks, and each returned DatastoreLoid is
     * wrapped in an unread DatastoreObject handle that processBatch fills with a group read.
     */
    private DatastoreObject[] queryForDSOS(UserSchemaClass aClass, DatastoreInfo info, DatastoreManager dm) {
        DataStoreLockMode noLock = DataStoreLockMode.NOLOCK;

        DatastoreQuery classQuery = new DatastoreQuery(aClass.getName());
        classQuery.setSubClasses(false);
        classQuery.setDatastores(info);

        Object[] objs = dm.executeQuery(classQuery, noLock, noLock, 0);

        if (objs.length == 0) {
            return EMPTY_DSOS;
        } else {
            DatastoreObject[] mdsos = new DatastoreObject[objs.length];

            for (int i = 0; i < objs.length; i++) {
                mdsos[i] = new DatastoreObject((DatastoreLoid) objs[i]);
            }
            return mdsos;
        }
    }

    /**
     * Copies the slice starting at startIndex, at most batchAmount long: with 250 objects, start
     * 200 and batch 100, amountLeft is 50 and actualAmount is 50. The slice is read with read
     * locks in one group call, and each object is checked; the checkers may take write locks and
     * add owners to dirtyDso.
     */
    private void processBatch(DatastoreManager dm, DatastoreObject[] objs, boolean readOnly, int startIndex, int batchAmount) {
        // A transaction is begun only if none is active; both normal exits below end it, so each
        // batch normally starts its own.
        if (!dm.isTransactionActive()) {
            dm.beginTransaction();
        }

        int amountLeft = objs.length - startIndex;
        int actualAmount = (amountLeft < batchAmount) ? amountLeft : batchAmount;

        DatastoreObject[] mdsos = new DatastoreObject[actualAmount];

        System.arraycopy(objs, startIndex, mdsos, 0, mdsos.length);

        // A set, so an owner with several broken fields is written only once.
        Set dirtyDso = new HashSet();

        long st = System.currentTimeMillis();

        dm.groupReadObjects(mdsos, DataStoreLockMode.RLOCK, readObjectOptions);

        for (int j = 0; j < mdsos.length; j++) {
            DatastoreObject datastoreObject = mdsos[j];
            readPrimaryFieldsFromDSO(dm, datastoreObject, getClassMetaData(datastoreObject), dirtyDso);
        }

        // In read-only mode the checkers still run and may change objects in memory and take write
        // locks, but the rollback discards those changes.
        if (readOnly || dirtyDso.isEmpty()) {
            dm.rollbackTransaction();
        } else {
            DatastoreObject[] dirtyDsos = new DatastoreObject[dirtyDso.size()];
            dirtyDso.toArray(dirtyDsos);

            for (int j = 0; j < dirtyDsos.length; j++) {
                DatastoreObject dso = dirtyDsos[j];
                // Raises the timestamp of each object to be written by one, e.g. 7 becomes 8,
                // before the group write.
                dso.setTimestamp(dso.getTimestamp() + 1);
            }

            dm.groupWriteObjects(dirtyDsos, (short) 0);
            dm.commitTransaction();
        }

        // Every handle in the slice is released after commit or rollback, whether it was changed
        // or not.
        for (int j = 0; j < mdsos.length; j++) {
            mdsos[j].release();
        }
        // Integer division truncates, so a batch that takes less than a second prints 0.
        System.out.println("processed in " + ((System.currentTimeMillis() - st) / 1000) + " seconds");

    }

    /**
     * A null or empty includes map accepts every class; otherwise only the classes that are map
     * keys are accepted.
     */
    private boolean toCheckClass(ClassMetaData cmd) {
        if (includes == null || includes.isEmpty()) return true;
        else if (includes.containsKey(cmd)) return true;

        return false;
    }

    /**
     * A field passes when its class passes and either includes is null, the class has no set or an
     * empty one, or the set holds the field. With {C→{f}}, field g of C fails, and every field of
     * a class D fails because D is not a key.
     */
    private boolean toCheckField(FieldMetaData fmd) {
        if (toCheckClass(fmd.classMetaData)) {
            if (includes == null) return true;
            else {
                Set fields = (Set) includes.get(fmd.classMetaData);
                if (fields == null || fields.isEmpty()) {
                    return true;
                } else return fields.contains(fmd);
            }
        }
        return false;
    }

    /**
     * A null cmd returns quietly. A secondary field stores the loid of a separate object, read
     * through the schema field of its loid field, and that loid goes to checkSecondaryField. Other
     * fields are handled by category: 4 and 10 are skipped, 5 and 6 hold one reference, 7 and 8
     * hold OID arrays, 9 holds map entries, and any other category throws.
     */
    public void readPrimaryFieldsFromDSO(DatastoreManager dsi, DatastoreObject dso, ClassMetaData cmd, Set dirtyDso) {
        if (cmd == null) return;

        for (int i = 0; i < cmd.fields.length; i++) {
            FieldMetaData fmd = cmd.fields[i];
            if (toCheckField(fmd)) {
                if (fmd.secondaryField) {
                    Object val = dso.readObject(((VdsField) ((VdsField) fmd.storeField).getLoidField().storeField).schemaField);
                    if (val != null) {
                        // The stored value is cast to Long; a loid of 0 is ignored inside
                        // checkSecondaryField.
                        long loid0 = ((Long) val).longValue();
                        checkSecondaryField(loid0, fmd, dsi, dso, dirtyDso);
                    }
                } else {
                    switch (fmd.category) {
                        case 4:
                        case 10:
                            break;

                        case 5:
                        case 6:
                            // A loid of 0 means no reference is stored, so there is nothing to
                            // check.
                            long loid0 = dso.readLOID(((VdsField) fmd.storeField).schemaField);
                            if (loid0 != 0) {
                                DatastoreObject refDso = new DatastoreObject(loid0);
                                // A failed no-lock read of the target counts as a broken
                                // reference, and the field is set to null.
                                if (!dsi.readObject(refDso, DataStoreLockMode.NOLOCK, (short) 0)) {
                                    System.out.println("# Found broken field: " + fmd.storeField + " " + DatastoreLoid.asString(loid0) + " on instance " + DatastoreLoid.asString(dso.getLOID()));
                                    // If the owner cannot be write-locked, this return skips all
                                    // remaining fields of the object, whereas the collection and
                                    // secondary cases skip only the current field.
                                    if (!getWriteLock(dso, dsi)) {
                                        return;
                                    }
                                    // A handle that is not writeable is allocated before writing;
                                    // every writer in this class follows the same pattern.
                                    if (!dso.isWriteable()) {
                                        dso.allocate();
                                    }
                                    dso.writeObject(((VdsField) fmd.storeField).schemaField, null);
                                    dirtyDso.add(dso);
                                    refDso.release();
                                }
                            }
                            break;

                        case 7:
                        case 8:
                            // If the element type is not persistent, the array holds no ids to
                            // check.
                            if (!fmd.isElementTypePC()) break;
                            Object data = ((VdsField) fmd.storeField).readEmbeddedField(dso);
                            OID[] oids = (OID[]) (OID[]) data;
                            if (oids == null) break;
                            checkOIDs(oids, dsi, dso, fmd, dirtyDso);
                            break;

                        case 9:
                            MapEntries me = (MapEntries) ((VdsField) fmd.storeField).readEmbeddedField(dso);
                            if (me == null) break;
                            // The checker is chosen by which side holds persistent ids: both sides
                            // use the paired checkOIDs, key only uses checkKeyOIDs, value only
                            // uses checkValueOIDs, and when neither side does, nothing is checked.
                            if (fmd.isElementTypePC() && fmd.isKeyTypePC()) {
                                checkOIDs((OID[]) (OID[]) me.keys, (OID[]) (OID[]) me.values, dsi, dso, fmd, dirtyDso);
                            } else if (fmd.isKeyTypePC()) {
                                checkKeyOIDs((OID[]) (OID[]) me.keys, me.values, dsi, dso, fmd, dirtyDso);
                            } else if (fmd.isElementTypePC()) {
                                checkValueOIDs(me.keys, (OID[]) (OID[]) me.values, dsi, dso, fmd, dirtyDso);
                            }
                            break;

                        default:
                            throw BindingSupportImpl.getInstance().internal("Unhandled category " + MDStaticUtils.toCategoryString(fmd.category)).Throw();
                    }
                }
            }
        }
    }

    /**
     * The secondary object is read with a read lock. If it exists, its collection or map data is
     * checked with secDso as the owner, so pruning rewrites and dirties the secondary object. If
     * it is missing, the primary field on dso is set to null instead. Categories 4, 5 and 6 do
     * nothing here, and a loid of 0 returns at once.
     */
    private void checkSecondaryField(long loid0, FieldMetaData fmd, DatastoreManager dsi, DatastoreObject dso, Set dirtyDso) {
        DatastoreObject secDso;
        TimestampedData tData;
        if (loid0 == 0) return;

        switch (fmd.category) {
            case 4:
                break;

            case 5:
            case 6:
                break;

            case 7:
            case 8:
                if (!fmd.isElementTypePC()) break;
                secDso = new DatastoreObject(loid0);
                if (dsi.readObject(secDso, DataStoreLockMode.RLOCK, (short) 0)) {
                    TimestampedData data = ((VdsField) fmd.storeField).readFromDSO(secDso);
                    // A null array in the read data is treated as an empty collection.
                    OID[] oids = (OID[]) (OID[]) data.data;
                    if (oids == null) break;
                    checkOIDs(oids, dsi, secDso, fmd, dirtyDso);
                } else {
                    // A failed lock skips only this field; the caller goes on to the next field.
                    if (!getWriteLock(dso, dsi)) break;
                    System.out.println("# Found broken field: " + fmd.storeField + " " + DatastoreLoid.asString(loid0) + " on instance " + DatastoreLoid.asString(dso.getLOID()));
                    if (!dso.isWriteable()) {
                        dso.allocate();
                    }
                    dso.writeObject(((VdsField) fmd.storeField).schemaField, null);
                    dirtyDso.add(dso);
                    secDso.release();
                }
                break;

            case 9:
                secDso = new DatastoreObject(loid0);
                if (dsi.readObject(secDso, DataStoreLockMode.RLOCK, (short) 0)) {
                    tData = ((VdsField) fmd.storeField).readFromDSO(secDso);
                    // A null read result is treated as a map with no entries.
                    MapEntries me = (MapEntries) (tData != null ? tData.data : null);
                    if (me == null) break;
                    if (fmd.isElementTypePC() && fmd.isKeyTypePC()) {
                        checkOIDs((OID[]) (OID[]) me.keys, (OID[]) (OID[]) me.values, dsi, secDso, fmd, dirtyDso);
                    } else if (fmd.isKeyTypePC()) {
                        checkKeyOIDs((OID[]) (OID[]) me.keys, me.values, dsi, secDso, fmd, dirtyDso);
                    } else if (fmd.isElementTypePC()) {
                        checkValueOIDs(me.keys, (OID[]) (OID[]) me.values, dsi, secDso, fmd, dirtyDso);
                    }
                } else {
                    if (!getWriteLock(dso, dsi)) break;
                    System.out.println("# Found broken field: " + fmd.storeField + " " + DatastoreLoid.asString(loid0) + " on instance " + DatastoreLoid.asString(dso.getLOID()));
                    if (!dso.isWriteable()) {
                        dso.allocate();
                    }
                    dso.writeObject(((VdsField) fmd.storeField).schemaField, null);
                    dirtyDso.add(dso);
                    secDso.release();
                }
                break;

            default:
                throw BindingSupportImpl.getInstance().internal("Unhandled category " + MDStaticUtils.toCategoryString(fmd.category)).Throw();
        }
    }

    /**
     * Keys and values are read in two group reads, and an entry is kept only if neither its key id
     * nor its value id is reported missing. values must be non-null and parallel to oids. With
     * keys [k1,k2,k3], values [v1,v2,v3] and k2 missing, it writes [k1,k3] and [v1,v3]. A null
     * value leaves its loid at 0, which was never read, so that entry is kept.
     */
    private void checkOIDs(OID[] oids, OID[] values, DatastoreManager dsi, DatastoreObject owner, FieldMetaData fmd, Set dirtyDso) {
        if (oids == null || oids.length == 0) return;

        long[] loids = new long[oids.length];

        for (int j = 0; j < loids.length; j++) {
            loids[j] = oids[j].getLongPrimaryKey();
        }
        DatastoreObject[] dsos = new DatastoreObject[oids.length];

        for (int j = 0; j < loids.length; j++) {
            dsos[j] = new DatastoreObject(loids[j]);
        }

        GroupOperationResult gops = dsi.groupReadObjects(dsos, DataStoreLockMode.RLOCK, (short) 0);
        // check for values

        long[] valueLoids = new long[values.length];
        List valueDataStoreObjs = new ArrayList();
        for (int i = 0; i < values.length; i++) {
            OID value = values[i];
            if (value != null) {
                valueLoids[i] = value.getLongPrimaryKey();
                valueDataStoreObjs.add(new DatastoreObject(valueLoids[i]));
            }
        }
        DatastoreObject[] valueDsOA = new DatastoreObject[valueDataStoreObjs.size()];
        valueDataStoreObjs.toArray(valueDsOA);

        GroupOperationResult gVops = dsi.groupReadObjects(valueDsOA, DataStoreLockMode.RLOCK, (short) 0);

        // When both reads give no result, nothing is reported missing, so the field is left
        // untouched without taking a lock.
        if (gops == null && gVops == null) return;

        // A lock failure returns and leaves the field unchanged.
        if (!getWriteLock(owner, dsi)) return;

        Set missing = getMissing(gops, fmd, owner, "key");
        Set missingValues = getMissing(gVops, fmd, owner, "value");

        List fixDsos = new ArrayList();
        List fixdVals = new ArrayList();

        // Index l pairs oids[l] with values[l] and valueLoids[l], so the kept keys and values stay
        // aligned.
        for (int l = 0; l < dsos.length; l++) {
            if (!missing.contains(new Long(oids[l].getLongPrimaryKey())) &&
                    !missingValues.contains(new Long(valueLoids[l]))) {
                fixdVals.add(values[l]);
                fixDsos.add(oids[l]);
            }
        }
        OID[] toWriteOIDS = new OID[fixDsos.size()];
        fixDsos.toArray(toWriteOIDS);
        OID[] toWriteValueOIDS = new OID[toWriteOIDS.length];
        fixdVals.toArray(toWriteValueOIDS);
        // The field is rewritten and the owner marked dirty whenever either read gave a result,
        // even if that result names no missing ids.
        writeMapField(fmd, owner, toWriteOIDS, toWriteValueOIDS);
        dirtyDso.add(owner);

        for (int i = 0; i < dsos.length; i++) {
            DatastoreObject dso = dsos[i];
            if (dso != null) {
                dso.release();
            }
        }

        for (int i = 0; i < valueDataStoreObjs.size(); i++) {
            DatastoreObject datastoreObject = (DatastoreObject) valueDataStoreObjs.get(i);
            if (datastoreObject != null) {
                datastoreObject.release();
            }
        }

    }

    /**
     * Only the values are checked; each surviving value keeps its original key. The loop is
     * bounded by keys.length, so values must be at least that long.
     */
    private void checkValueOIDs(Object[] keys, OID[] values, DatastoreManager dsi, DatastoreObject owner, FieldMetaData fmd, Set dirtyDsos) {
        if (keys == null || keys.length == 0) return;

        // check for values

        long[] valueLoids = new long[values.length];
        List valueDataStoreObjs = new ArrayList();
        for (int i = 0; i < values.length; i++) {
            OID value = values[i];
            if (value != null) {
                valueLoids[i] = value.getLongPrimaryKey();
                valueDataStoreObjs.add(new DatastoreObject(valueLoids[i]));
            }
        }
        DatastoreObject[] valueDsOA = new DatastoreObject[valueDataStoreObjs.size()];
        valueDataStoreObjs.toArray(valueDsOA);

        GroupOperationResult gVops = dsi.groupReadObjects(valueDsOA, DataStoreLockMode.RLOCK, (short) 0);

        if (gVops == null) {
            return;
        }

        if (!getWriteLock(owner, dsi)) return;

        Set missingValues = getMissing(gVops, fmd, owner, "value");

        List fixedKeys = new ArrayList();
        List fixedValues = new ArrayList();

        for (int l = 0; l < keys.length; l++) {
            if (!missingValues.contains(new Long(valueLoids[l]))) {
                fixedValues.add(values[l]);
                fixedKeys.add(keys[l]);
            }
        }
        OID[] toWriteValues = new OID[fixedValues.size()];
        fixedValues.toArray(toWriteValues);
        writeMapField(fmd, owner, fixedKeys.toArray(), toWriteValues);
        dirtyDsos.add(owner);

        for (int i = 0; i < valueDsOA.length; i++) {
            DatastoreObject dso = valueDsOA[i];
            if (dso != null) {
                dso.release();
            }
        }
    }

    /**
     * Keys and values go to the fields at application indexes 0 and 1 of the map field's domain
     * class; callers build the two arrays in parallel order.
     */
    private void writeMapField(FieldMetaData fmd, DatastoreObject owner, Object[] fixedKeys, Object[] values) {
        if (!owner.isWriteable()) {
            owner.allocate();
        }
        UserSchemaField keyField = ((UserSchemaClass) ((VdsField) fmd.storeField).schemaField.getDomain()).getFieldByApplicationIndex(0);
        UserSchemaField valueField = ((UserSchemaClass) ((VdsField) fmd.storeField).schemaField.getDomain()).getFieldByApplicationIndex(1);


        owner.writeObject(keyField, fixedKeys);
        owner.writeObject(valueField, values);
    }

    /**
     * Only the keys are checked; the value at the same index is kept with each surviving key, so
     * values must be at least as long as oids.
     */
    private void checkKeyOIDs(OID[] oids, Object[] values, DatastoreManager dsi, DatastoreObject owner, FieldMetaData fmd, Set dirtyDso) {
        if (oids == null || oids.length == 0) return;

        long[] loids = new long[oids.length];

        for (int j = 0; j < loids.length; j++) {
            loids[j] = oids[j].getLongPrimaryKey();
        }
        DatastoreObject[] dsos = new DatastoreObject[oids.length];

        for (int j = 0; j < loids.length; j++) {
            dsos[j] = new DatastoreObject(loids[j]);
        }

        GroupOperationResult gops = dsi.groupReadObjects(dsos, DataStoreLockMode.RLOCK, (short) 0);

        if (gops == null) return;

        if (!getWriteLock(owner, dsi)) return;

        Set missing = getMissing(gops, fmd, owner, "key");

        List fixDsos = new ArrayList();
        List fixdVals = new ArrayList();
        for (int l = 0; l < dsos.length; l++) {
            if (!missing.contains(new Long(oids[l].getLongPrimaryKey()))) {
                fixDsos.add(oids[l]);
                fixdVals.add(values[l]);
            }
        }
        OID[] toWriteOIDS = new OID[fixDsos.size()];
        fixDsos.toArray(toWriteOIDS);

        writeMapField(fmd, owner, toWriteOIDS, fixdVals.toArray());
        dirtyDso.add(owner);

        for (int i = 0; i < dsos.length; i++) {
            DatastoreObject dso = dsos[i];
            dso.release();
        }
    }

    /**
     * Turns objectsNotFound into a set of Long for the membership tests of the callers, and prints
     * one line listing those ids, with "key" or "value" naming the side. A null result gives an
     * empty set and prints nothing.
     */
    private static Set getMissing(GroupOperationResult gVops, FieldMetaData fmd, DatastoreObject owner, String token) {
        Set missingValues = new HashSet();
        if (gVops != null) {
            StringBuffer sb = new StringBuffer("# Found broken " + token + "(s) in : " + fmd.getQName() + " : [");

            for (int l = 0; l < gVops.objectsNotFound.length; l++) {
                missingValues.add(new Long(gVops.objectsNotFound[l]));
                sb.append(DatastoreLoid.asString(gVops.objectsNotFound[l])).append(", ");
            }
            sb.append("]");
            sb.append(" on instance ").append(DatastoreLoid.asString(owner.getLOID()));

            System.out.println(sb.toString());
        }
        return missingValues;
    }


    /**
     * Null entries are dropped before the read: [a, null, b] gives loids for a and b only, and any
     * rewrite stores just the surviving non-null ids. If every entry is null, no read happens,
     * gops stays null and nothing is written.
     */
    private void checkOIDs(OID[] oids, DatastoreManager dsi, DatastoreObject owner, FieldMetaData fmd, Set dirtyDso) {
        if (oids == null || oids.length == 0) return;
        int size = 0;
        for (int i = 0; i < oids.length; i++) {
            if (oids[i] != null) {
                size++;
            }
        }

        long[] loids = new long[size];
        OID[] oidsToProces = new OID[size];
        int pos = 0;
        for (int j = 0; j < oids.length; j++) {
            if (oids[j] != null) {
                loids[pos] = oids[j].getLongPrimaryKey();
                oidsToProces[pos] = oids[j];
                pos++;
            }
        }
        DatastoreObject[] dsos = new DatastoreObject[oidsToProces.length];

        for (int j = 0; j < oidsToProces.length; j++) {
            dsos[j] = new DatastoreObject(loids[j]);
        }

        GroupOperationResult gops = null;
        // A group read of zero objects is skipped, which leaves gops null.
        if (dsos.length > 0) {
            gops = dsi.groupReadObjects(dsos, DataStoreLockMode.RLOCK, (short) 0);
        }

        if (gops != null) {
            if (!getWriteLock(owner, dsi)) return;

            StringBuffer sb = new StringBuffer("# Found broken ref(s) in : " + fmd.storeField + " : [");

            Set missing = new HashSet();
            for (int l = 0; l < gops.objectsNotFound.length; l++) {
                missing.add(new Long(gops.objectsNotFound[l]));
                sb.append(DatastoreLoid.asString(gops.objectsNotFound[l])).append(", ");
            }

            sb.append("]");
            sb.append(" on instance ").append(DatastoreLoid.asString(owner.getLOID()));
            System.out.println(sb.toString());

            List fixDsos = new ArrayList();
            for (int l = 0; l < dsos.length; l++) {
                if (!missing.contains(new Long(loids[l]))) {
                    fixDsos.add(oidsToProces[l]);
                }
            }

            if (!owner.isWriteable()) {
                owner.allocate();
            }
            OID[] toWriteOIDS = new OID[fixDsos.size()];
            fixDsos.toArray(toWriteOIDS);

            // An array field is stored in the first field of its domain class, whereas map fields
            // use the application indexes 0 and 1 in writeMapField.
            owner.writeObject(((UserSchemaClass) ((VdsField) fmd.storeField).schemaField.getDomain()).getFields()[0], toWriteOIDS);
            dirtyDso.add(owner);
        }

        for (int i = 0; i < dsos.length; i++) {
            DatastoreObject dso = dsos[i];
            dso.release();
        }
    }

    /**
     * Asks for a write lock only when the owner does not already hold one. A DatastoreException
     * yields false, which makes callers skip the write; other exceptions pass through.
     */
    private boolean getWriteLock(DatastoreObject owner, DatastoreManager dsi) {
        try {
            if (owner.getLockMode() != DataStoreLockMode.WLOCK) {
                dsi.lockObject(owner, DataStoreLockMode.WLOCK, (short) 2);
            }
            return true;
        } catch (DatastoreException e) {
            return false;
        }
    }

    /**
     * Follows two user objects: the schema class's user object is cast to UserSchemaClass, and
     * that class's own user object is the ClassMetaData.
     */
    private static ClassMetaData getClassMetaData(DatastoreObject dso) {
        UserSchemaClass us = (UserSchemaClass) dso.getSchemaClass().getUserObject();
        ClassMetaData cmd = (ClassMetaData) us.getUserObject();
        return cmd;
    }

    /**
     * A path on the file system is tried first, then a resource of the given loader. If neither
     * exists, the exception lists the JVM class path, one entry per line. System properties are
     * then applied on top.
     */
    private static Properties loadProperties(String propertiesFileName, ClassLoader cl) throws IOException {
        Properties p = new Properties();

        File file = new File(propertiesFileName);
        String fileName = propertiesFileName;

        if (file.exists()) {
            fileName = file.getAbsolutePath();
            p.load(new FileInputStream(propertiesFileName));
        } else {
            InputStream is = cl.getResourceAsStream(propertiesFileName);
            if (is == null) {
                throw new RuntimeException(propertiesFileName + " not available in current classpath\r\n" + splitString(System.getProperty("java.class.path"), File.pathSeparator));
            }
            p.load(is);
        }

        overrideBySystemProperty(p);

        return p;

    }

    /**
     * Only keys already in the file can be overridden, and blank keys are skipped: a file with a=1
     * and -Da=2 gives a=2, while -Db=3 is ignored.
     */
    private static void overrideBySystemProperty(Properties p) {
        for (Enumeration names = p.propertyNames(); names.hasMoreElements();) {
            String key = (String) names.nextElement();
            if (key != null && key.trim().length() != 0) {
                if (System.getProperty(key) != null) {
                    p.setProperty(key, System.getProperty(key));
                }
            }
        }
    }

    /**
     * split takes a regular expression; the platform path separator, ':' or ';', has no special
     * meaning there, so it splits literally.
     */
    private static String splitString(String s, String separator) {
        String[] parts = s.split(separator);
        StringBuffer tmp = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            tmp.append(part).append("\r\n");
        }

        return tmp.toString();
    }

    /**
     * The class loader must be set first, because loadProperties looks up resources through it.
     * The include list is stored raw and parsed later in main, once model metadata exists. A batch
     * size that is not a number throws NumberFormatException.
     */
    public void run(CommandLineParser clp) throws Exception {
        if (clp.getFlag(ARG_CP).isSet()) {
            setClassLoader(clp.getFlag(ARG_CP).getValue());
        }

        String propertiesFileName = clp.getFlag(ARG_PROPS).getValue();

        Properties pConfig = loadProperties(propertiesFileName, getClassLoader());
        config = new ConfigParser().parse(pConfig);

        Flag incFlag = clp.getFlag(ARG_INCLUDE);
        if (incFlag != null) {
            includesString = incFlag.getValue();
        }

        Flag batchSizeFlag = clp.getFlag(ARG_BATCH_SIZE);
        if (batchSizeFlag != null && batchSizeFlag.getValue() != null) {
            bSize = Integer.parseInt(batchSizeFlag.getValue());
            if (bSize <= 0) {
                throw new RuntimeException("The '" + ARG_BATCH_SIZE + "' param value must be greater than '0'");
            }
        }
    }

    /**
     * Read-only mode comes from "-n" in the parsed parameters. After run, the storage manager
     * factory is built from the parsed config and the loader, a pooled connection supplies the
     * DatastoreManager, the user model is defined through the schema editor, and includes is
     * filled before checkClasses. Any Exception is printed to standard output, and the process
     * exits with status 1.
     */
    public static void main(String[] args) {
        CommandLineParser clp = new CommandLineParser();
        // Each flag lists its aliases; run looks flags up by their long names.
        Flag[] flags = {new Flag(new String[]{"-n"}, true, 2, false, null, null, "Run without fixing the data"),
                new Flag(new String[]{"-cp", "-classpath"}, true, 0, false, null, null, "Specifies classpath to load domain classes"),
                new Flag(new String[]{"-p", "-properties"}, false, 0, true, null, "bralevo.properties", "Specifies jdo configuration file"),
                new Flag(new String[]{"-i", "-include"}, true, 0, true, null, null, "Specifies classes to include in the process list"),
                new Flag(new String[]{"-h", "-?", "-help"}, true, 2, false, null, null, "Prints this help message"),
                new Flag(new String[]{"-b", "-batchsize"}, true, 0, false, null, null, "The amount of instance of a specific type to process in a tx.")
        };
        clp.setFlags(flags);
        clp.setIgnoreCase(true);
        clp.setUsageCommand("Usage: " + FixBrokenRefs.class.getName() + " [options]");
        clp.setMinimumParamaterCount(1);
        clp.parse(args);

        boolean readOnly = false;
        if (clp.getParameters().contains("-n")) {
            readOnly = true;
        }

        try {
            FixBrokenRefs fb = new FixBrokenRefs();
            fb.run(clp);


            StorageManagerFactoryBuilder b = new StorageManagerFactoryBuilder();
            b.setConfig(fb.config);
            b.setLoader(fb.getClassLoader());
            b.setFullInit(false);
            b.setIgnoreConFactoryProperties(true);
            // The inner factory is cast to VdsStorageManagerFactory; any other type raises a
            // ClassCastException, which the catch below handles.
            VdsStorageManagerFactory smf = (VdsStorageManagerFactory) b.createStorageManagerFactory().getInnerStorageManagerFactory();

            ModelMetaData jmd = smf.getModelMetaData();
            UserSchemaModel userModel = (UserSchemaModel) jmd.vdsModel;

            userModel.getClasses();
            VdsConnection pooledConnection = smf.getPool().getConnection(false);
            DatastoreManager dm = pooledConnection.getCon();
            dm.getPrimaryDatastoreInfo();

            SchemaEditor editor = dm.getSchemaEditor();
            editor.define(userModel, false, 0);

            // Parsed here rather than in run, because class and field names are resolved against
            // the model metadata of the new factory; an empty map makes every class and field
            // included.
            if (fb.includesString != null) {
                fb.includes = parseClassNames(fb.includesString, jmd);
            } else {
                fb.includes = new HashMap();
            }
            fb.checkClasses(userModel, readOnly, dm);

        } catch (Exception e) {
            e.printStackTrace(System.out);
            System.exit(1);
        }
    }
}
