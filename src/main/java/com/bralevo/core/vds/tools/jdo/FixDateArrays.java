/*
 * Command-line tool that rewrites the Date array values of mapped classes back into their
 * datastore objects. main parses flags, then run loads configuration from a properties file or
 * classpath resource, with system properties overriding keys the file already has. A storage
 * manager factory is built from that configuration, the user schema model is defined in the
 * datastore, and checkClasses queries every class that has Date array fields of category 7 or 8.
 * Instances are handled in batches of 100, each in its own transaction: group-read under read
 * locks, dates rewritten under write locks, dirty objects written with a raised timestamp and
 * committed. In read-only mode, or when nothing changed, the batch is rolled back instead.
 */
package com.bralevo.core.vds.tools.jdo;

import com.bralevo.core.common.config.ConfigInfo;
import com.bralevo.core.common.config.ConfigParser;
import com.bralevo.core.metadata.ClassMetaData;
import com.bralevo.core.metadata.FieldMetaData;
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
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaModel;
import com.bralevo.odbms.query.DatastoreQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/** Tool for rewriting the Date array data of all mapped classes.
 * With the '-n' command line argument the data is only read, not fixed.
 */
public class FixDateArrays {

    /**
     * Shared result for classes with no instances, so no new array is built per empty query.
     */
    private static final DatastoreObject[] EMPTY_DSOS = new DatastoreObject[0];

    private final static String ARG_PROPS = "-properties";
    private final static String ARG_CP = "-classpath";
    /**
     * Passed to both the group read and the group write.
     */
    private final short readObjectOptions = 0;
    /**
     * Starts as the system loader; each setClassLoader call wraps the current loader as parent, so
     * repeated calls chain.
     */
    private ClassLoader classLoader = ClassLoader.getSystemClassLoader();
    /**
     * Filled by run; main reads it when building the factory, so run must come first.
     */
    private ConfigInfo config;

    /** Processing amount of data in one transaction. */
    private final int BATCH_SIZE = 100;

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(String[] classpaths) throws MalformedURLException {
        classLoader = new FileURLClassLoader(classpaths, classLoader);
    }

    public void setClassLoader(String classpath) throws MalformedURLException {
        classLoader = new FileURLClassLoader(classpath, classLoader);
    }

    /**
     * Classes without attached metadata or without any qualifying Date array field are skipped
     * before any query is made.
     */
    public void checkClasses(UserSchemaModel userModel, boolean readOnly, DatastoreManager dm) {
        DatastoreInfo info = dm.getPrimaryDatastoreInfo();
        dm.getSchemaEditor();
        new DatastoreSchemaModel(info);
        UserSchemaClass[] classes = userModel.getClasses();
        if (readOnly) {
            System.out.println("\n\n\nProcessing in 'read-only' mode\n\n\n");
        }
        for (int i = 0; i < classes.length; i++) {
            UserSchemaClass aClass = classes[i];
            if (aClass.getUserObject() == null) {
                continue;
            }
            List dateFmds = getDateTypeFields(aClass);
            if (dateFmds == null) {
                continue;
            }
            DatastoreObject[] mdsos = queryForDSOS(aClass, info, dm);
            // The index is zero-based, so the first of 5 classes prints as "0 of 5".
            System.out.println("\nProcessing " + mdsos.length + " instance of " + aClass + " as " + i + " of " + classes.length + " classes");
            // For example, 250 instances give batches starting at 0, 100 and 200, the last holding
            // 50.
            for (int currentIndex = 0; currentIndex < mdsos.length; currentIndex += BATCH_SIZE) {
                processBatch(dm, mdsos, readOnly, currentIndex, BATCH_SIZE, dateFmds);
            }
        }
    }

    /**
     * Collects the fields of category 7 or 8 whose element type is Date, returning null rather
     * than an empty list when none match; checkClasses tests for that null.
     */
    private List getDateTypeFields(UserSchemaClass aClass) {
        ClassMetaData cmd = (ClassMetaData) aClass.getUserObject();
        FieldMetaData fmd;
        List dateFmds = null;
        FieldMetaData[] fmds = cmd.fields;
        for (int j = 0; j < fmds.length; j++) {
            fmd = fmds[j];
            switch (fmd.category) {
                case 7:
                case 8:
                    // Matching fields fall through into the empty default, which has no effect.
                    if (Date.class.equals(fmd.elementType) == false) {
                        continue;
                    } else {
                        if (dateFmds == null) {
                            dateFmds = new ArrayList();
                        }
                        dateFmds.add(fmd);
                    }
                default:
                // skip non array entries
            }
        }
        return dateFmds;
    }

    /**
     * Queries the given UserSchemaClass object for DatastoreObjects
     */
    private DatastoreObject[] queryForDSOS(UserSchemaClass aClass, DatastoreInfo info, DatastoreManager dm) {
        DatastoreQuery classQuery = new DatastoreQuery(aClass.getName());
        // Only instances of exactly this class are returned; subclass instances are not included.
        classQuery.setSubClasses(false);
        classQuery.setDatastores(info);

        // No locks are taken here; each batch takes its own read locks later.
        Object[] results = dm.executeQuery(classQuery, DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0);

        if (results.length == 0) {
            return EMPTY_DSOS;
        }

        DatastoreObject[] mdsos = new DatastoreObject[results.length];
        for (int i = 0; i < results.length; i++) {
            // Each result is cast to a DatastoreLoid and wrapped in an object that is read later
            // in its batch.
            mdsos[i] = new DatastoreObject((DatastoreLoid) results[i]);
        }
        return mdsos;
    }

    /**
     * Opens a transaction if none is active and always ends it with a commit or rollback, so every
     * batch runs in a fresh transaction.
     */
    private void processBatch(DatastoreManager dm, DatastoreObject[] objs, boolean readOnly, int startIndex, int batchAmount, List fmds) {
        if (!dm.isTransactionActive()) {
            dm.beginTransaction();
        }

        // create a sub array if needed
        int amountLeft = objs.length - startIndex;
        // For 250 objects and startIndex 200: amountLeft is 50, so actualAmount is 50 rather than
        // 100.
        int actualAmount = amountLeft < batchAmount ? amountLeft : batchAmount;
        DatastoreObject[] mdsos = new DatastoreObject[actualAmount];
        System.arraycopy(objs, startIndex, mdsos, 0, mdsos.length);

        // A set, so an owner changed through several fields is written and timestamp-bumped only
        // once.
        Set dirtyDso = new HashSet();

        long startTime = System.currentTimeMillis();

        // All objects of the batch are read together under read locks before any field is
        // examined.
        dm.groupReadObjects(mdsos, DataStoreLockMode.RLOCK, readObjectOptions);

        for (int j = 0; j < mdsos.length; j++) {
            DatastoreObject datastoreObject = mdsos[j];
            readPrimaryFieldsFromDSO(dm, datastoreObject, getClassMetaData(datastoreObject), dirtyDso, fmds);
        }

        // Integer division, so a batch finishing in under a second prints 0.
        System.out.println("processed in " + (System.currentTimeMillis() - startTime) / 1000 + " seconds");

        // In read-only mode the changes made by checkDates stay in memory only and are discarded
        // by the rollback.
        if (!readOnly && !dirtyDso.isEmpty()) {

            DatastoreObject[] dirtyDsos = new DatastoreObject[dirtyDso.size()];
            dirtyDso.toArray(dirtyDsos);
            for (int j = 0; j < dirtyDsos.length; j++) {
                DatastoreObject dso = dirtyDsos[j];
                dso.setTimestamp(dso.getTimestamp() + 1);
            }
            // Objects are written only after every object in the batch has been examined.
            dm.groupWriteObjects(dirtyDsos, readObjectOptions);

            dm.commitTransaction();
        } else {

            dm.rollbackTransaction();
        }

        // try to release some memory
        for (int j = 0; j < mdsos.length; j++) {
            // Runs after the transaction ends, on both the commit and the rollback path.
            mdsos[j].release();
        }
    }

    /**
     * Objects whose class has no metadata are skipped. A secondary field stores a loid in the
     * owner that points to a separate object holding the array; other fields hold the array inside
     * the owner itself.
     */
    public void readPrimaryFieldsFromDSO(DatastoreManager dsi, DatastoreObject dso, ClassMetaData cmd, Set dirtyDsos, List fmds) {
        if (cmd == null) {
            return;
        }

        for (int i = 0; i < fmds.size(); i++) {
            FieldMetaData fmd = (FieldMetaData) fmds.get(i);
            if (fmd.secondaryField) {
                // The value is the loid of the secondary object, read through the field's loid
                // field; a null value skips the field.
                Object val = dso.readObject(((VdsField) ((VdsField) fmd.storeField).getLoidField().storeField).schemaField);
                if (val != null) {
                    checkSecondaryField(((Long) val).longValue(), fmd, dsi, dso, dirtyDsos);
                }
            } else {
                switch (fmd.category) {
                    case 7:
                    case 8:
                        if (Date.class.equals(fmd.elementType) == false) {
                            // This continue and the next one move to the next field in the for
                            // loop.
                            continue;
                        }
                        // The embedded array is read from the owner and, if non-empty, written
                        // back into that same owner.
                        checkDates((Date[]) ((VdsField) fmd.storeField).readEmbeddedField(dso), dsi, dso, fmd, dirtyDsos);
                        continue;
                    default:
                    // skip non array entries
                }
            }
        }
    }

    private void checkSecondaryField(long loid, FieldMetaData fmd, DatastoreManager dsi, DatastoreObject dso, Set dirtyDsos) {
        // A loid of 0 means there is no secondary object to check.
        if (loid == 0) {
            return;
        }
        DatastoreObject secDso;
        switch (fmd.category) {
            case 7:
            case 8:
                if (Date.class.equals(fmd.elementType) == false) {
                    break;
                } else {
                    secDso = new DatastoreObject(loid);
                    // If the secondary object cannot be read, the field is skipped without error.
                    if (!dsi.readObject(secDso, DataStoreLockMode.RLOCK, readObjectOptions)) {
                        break;
                    }
                    TimestampedData tData = ((VdsField) fmd.storeField).readFromDSO(secDso);
                    // Missing timestamped data yields null, which checkDates ignores.
                    Date[] data = tData != null ? (Date[]) tData.data : null;
                    checkDates(data, dsi, secDso, fmd, dirtyDsos);
                }
                break;
            default:
                // skip non array entries
        }
    }

    /**
     * Writes the same dates back into the first field of the schema field's domain class and marks
     * the owner dirty. Null or empty arrays, or a failed write lock, leave the owner untouched and
     * out of the dirty set.
     */
    private void checkDates(Date[] dates, DatastoreManager dsi, DatastoreObject owner, FieldMetaData fmd, Set dirtyDso) {
        if (dates == null || dates.length == 0) {
            return;
        }
        if (!getWriteLock(owner, dsi)) {
            return;
        }
        if (!owner.isWriteable()) {
            // The owner is allocated for writing when it is not already writeable.
            owner.allocate();
        }
        owner.writeObject(
                ((UserSchemaClass) ((VdsField) fmd.storeField).schemaField.getDomain()).getFields()[0],
                dates
        );
        dirtyDso.add(owner);
    }

    private boolean getWriteLock(DatastoreObject owner, DatastoreManager dsi) {
        try {
            // The lock request is skipped when the object is already write-locked, so one owner
            // reached through several fields is locked only once.
            if (owner.getLockMode() != DataStoreLockMode.WLOCK)
                dsi.lockObject(owner, DataStoreLockMode.WLOCK, (short) 2);
            return true;
        } catch (DatastoreException e) {
            // A lock failure is reported as false, so that single owner is skipped rather than the
            // whole batch failing.
            return false;
        }
    }

    /**
     * Follows two user-object links: the schema class's user object is a UserSchemaClass whose own
     * user object is the metadata, which may be null.
     */
    private static ClassMetaData getClassMetaData(DatastoreObject dso) {
        UserSchemaClass userClass = (UserSchemaClass) dso.getSchemaClass().getUserObject();
        return ((ClassMetaData) userClass.getUserObject());
    }

    /**
     * An existing file path takes precedence over a classpath resource of the same name; if
     * neither is found, the exception lists each classpath entry on its own line.
     */
    private static Properties loadProperties(String propertiesFileName, ClassLoader loader) throws IOException {
        Properties props = new Properties();
        File file = new File(propertiesFileName);
        String fileName = propertiesFileName;
        if (file.exists()) {
            fileName = file.getAbsolutePath();
            props.load(new FileInputStream(propertiesFileName));
        } else {
            InputStream input = loader.getResourceAsStream(propertiesFileName);
            if (input == null) {
                throw new RuntimeException(propertiesFileName + " not available in current classpath\r\n"
                        + splitString(System.getProperty("java.class.path"), File.pathSeparator));
            }
            props.load(input);
        }

        overrideBySystemProperty(props);

        return props;
    }

    /**
     * Only keys already present in the file are overridden; system properties with other names are
     * not added, and blank keys are ignored.
     */
    private static void overrideBySystemProperty(Properties props) {
        Enumeration names = props.propertyNames();
        while (names.hasMoreElements()) {
            String key = (String) names.nextElement();
            if (key == null
                    || key.trim().length() == 0
                    || System.getProperty(key) == null) {
                continue;
            }
            props.setProperty(key, System.getProperty(key));
        }
    }

    /**
     * For example, "a.jar:b.jar" with separator ":" gives "a.jar\r\nb.jar\r\n".
     */
    private static String splitString(String text, String separator) {
        String[] parts = text.split(separator);
        StringBuffer tmp = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            tmp.append(parts[i]).append("\r\n");
        }
        return tmp.toString();
    }

    /**
     * The classpath flag is applied before the properties are loaded, so a properties resource is
     * looked up through the extended loader.
     */
    public void run(CommandLineParser clp) throws Exception {
        if (clp.getFlag(ARG_CP).isSet()) {
            setClassLoader(clp.getFlag(ARG_CP).getValue());
        }

        // Falls back to the flag's default file name when the option is not given.
        String propertiesFileName = clp.getFlag(ARG_PROPS).getValue();
        Properties pConfig = loadProperties(propertiesFileName, getClassLoader());

        config = new ConfigParser().parse(pConfig);

    }

    public static void main(String[] args) {
        CommandLineParser clp = new CommandLineParser();
        Flag[] flags = new Flag[] {
                new Flag(new String[]{"-n"},true,2,false,null, null,
                        "Run without fixing the data"),
                new Flag(new String[]{"-cp","-classpath"},true,0,false,null,null,
                        "Specifies classpath to load domain classes"),
                new Flag(new String[]{"-p","-properties"},false,0,true,null,"bralevo.properties",
                        "Specifies jdo configuration file"),
                new Flag(new String[]{"-h","-?","-help"},true,2,false,null,null,
                        "Prints this help message")
        };
        clp.setFlags(flags);
        clp.setIgnoreCase(true);
        clp.setUsageCommand("Usage: " + FixDateArrays.class.getName() + " [options]");
        clp.setMinimumParamaterCount(1);
        // parse the command line arguments
        clp.parse(args);
        boolean readOnly = false;
        // Read-only mode is triggered only by the literal "-n" among the parsed parameters.
        if (clp.getParameters().contains("-n")) {
            readOnly = true;
        }
        try {
            FixDateArrays fb = new FixDateArrays();
            fb.run(clp);

            StorageManagerFactoryBuilder builder = new StorageManagerFactoryBuilder();
            builder.setConfig(fb.config);
            builder.setLoader(fb.getClassLoader());
            builder.setFullInit(false);
            builder.setIgnoreConFactoryProperties(true);
            VdsStorageManagerFactory smf =
                    (VdsStorageManagerFactory) builder.createStorageManagerFactory().getInnerStorageManagerFactory();
            ModelMetaData jmd = smf.getModelMetaData();
            UserSchemaModel userModel = (UserSchemaModel) jmd.vdsModel;
            userModel.getClasses();

            VdsConnection pooledConnection = smf.getPool().getConnection(false);
            DatastoreManager dm = pooledConnection.getCon();

            // update the global model with the new jdo definitions
            dm.getPrimaryDatastoreInfo();
            SchemaEditor editor = dm.getSchemaEditor();
            // checkClasses runs after this define step, so its queries and reads use the schema
            // that define has just applied.
            editor.define(userModel, false, 0);

            fb.checkClasses(userModel, readOnly, dm);

        } catch (Exception e) {
            e.printStackTrace(System.out);
            System.exit(1);
        }
    }
}
