/*
 * Opens a JPA persistence unit on a Bralevo object database and hands out entity managers for it.
 * The constructor reads META-INF/persistence.xml. Then it takes one of two paths. In generic
 * access mode it connects first and builds metadata from the schema stored in the database.
 * Otherwise it builds metadata from the enhanced entity classes, turns it into a UserSchemaModel,
 * and then connects and reconciles that model with the database. Once built, the metadata,
 * configuration and DatastoreManagerFactory are shared by every entity manager created here, and
 * the factory tracks the open managers so close() can shut them all.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.Database;
import com.bralevo.jpa.BralevoEntityManagerFactory;
import com.bralevo.jpa.core.exceptions.RuntimeEnhancerException;
import com.bralevo.jpa.core.generic.GenericMetaDataBuilder;
import com.bralevo.jpa.core.metadata.AttributeMetaData;
import com.bralevo.jpa.core.metadata.ClassMetaData;
import com.bralevo.jpa.core.metadata.IndexMetaData;
import com.bralevo.jpa.core.metadata.MetaData;
import com.bralevo.jpa.core.metadata.MetaDataUtils;
import com.bralevo.jpa.enhancer.asm.EntityReflector;
import com.bralevo.jpa.enhancer.xml.NullEntityMetaDataFactory;
import com.bralevo.jpa.enhancer.xml.PersistenceXmlParser;
import com.bralevo.jpa.util.SerializationUtil;
import com.bralevo.odbms.ConnectionInfo;
import com.bralevo.odbms.ConnectionProperties;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.DatastoreManagerFactory;
import com.bralevo.odbms.model.SchemaClass;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.SchemaFieldConstants;
import com.bralevo.odbms.model.SchemaIndexType;
import com.bralevo.odbms.model.SystemSchemaClass;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaModel;
import com.bralevo.odbms.model.schema.SchemaEdit;
import com.bralevo.odbms.model.schema.SchemaEditCollection;
import com.bralevo.odbms.model.transcriber.Enum2ObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.Enum2Transcriber;
import com.bralevo.odbms.model.transcriber.EnumObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.OrdinalEnum;
import com.bralevo.odbms.model.transcriber.StringEnum;
import com.bralevo.odbms.model.transcriber.TranscriberAdapterFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.Cache;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.PersistenceException;
import javax.persistence.PersistenceUnitUtil;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.metamodel.Metamodel;

public class BralevoEntityManagerFactoryImpl implements BralevoEntityManagerFactory {

    /**
     * Message for the IllegalStateException thrown by close() and each accessor once the factory
     * is closed.
     */
    static final String CLOSED_MSG = "EntityManagerFactory is already closed.";

    final Configuration config;

    final MetaData metaData;

    final DatastoreManagerFactory dmf;

    final PersistenceUnitUtil persistenceUnitUtil;
    
    /**
     * Set once by close() and never cleared; read without the monitor by the state checks.
     */
    boolean closed = false;

    /**
     * Entity managers created here and not yet closed; every access goes through synchronized
     * (this), so creation, individual closing and factory closing can run on different threads.
     */
    HashSet<BralevoEntityManagerImpl> openedEntityManagers = new HashSet();

    BralevoEntityManagerFactoryImpl(String persistenceUnitName, ClassLoader classLoader, Map<String, String> propsOverride) {
        // A null loader falls back to the loader that loaded this class, so the persistence.xml
        // lookup and the JDO probe below always have a loader to use.
        if (classLoader == null) {
            classLoader = BralevoEntityManagerFactoryImpl.class.getClassLoader();
        }
        // Runs before anything is parsed, so a classpath that also holds the JDO API fails fast
        // with its own message.
        throwIfJdoIsInClasspath(classLoader);
        InputStream is = classLoader.getResourceAsStream("META-INF/persistence.xml");
        try {

            // The anonymous subclass makes parseIndexesDefinitionFile return true, so the parser
            // also reads the index definitions that buildMetaData later attaches to each class.
            PersistenceXmlParser<ClassMetaData> parser = new PersistenceXmlParser(
                    is, persistenceUnitName, propsOverride, new NullEntityMetaDataFactory()) {
                @Override
                public boolean parseIndexesDefinitionFile() {
                    return true;
                }
            };
            config = parser.getConfiguration();

            // Generic access needs the stored schema before metadata can be built from it, so the
            // connection comes first; the class-based path builds metadata first and connects only
            // to verify the schema.
            if (config.isGenericAccess()) {
                dmf = createDatastoreManagerFactory();
                loadSchema(dmf);
                metaData = GenericMetaDataBuilder.buildGenericMetaData(dmf, config, this);
            } else {
                metaData = buildMetaData(parser);
                // Annotations are checked before the schema model is built, so a rejected
                // annotation stops startup before any connection is opened.
                AnnotationChecker.check(metaData);

                UserSchemaModel userSchemaModel = buildUserSchemaModel(metaData, config);

                dmf = createDatastoreManagerFactory();
                verifyOrUpdateSchema(dmf, config, userSchemaModel);
            }
            persistenceUnitUtil = new BralevoPersistenceUnitUtil(metaData);

        } catch (Exception exc) {
            // PersistenceExceptions pass through unchanged so their messages reach the caller;
            // every other checked or runtime failure is wrapped.
            if (exc instanceof PersistenceException) throw (PersistenceException) exc;
            throw new PersistenceException(exc);
        }
    }

    private void throwIfJdoIsInClasspath(ClassLoader classLoader) {
        try {
            // Passing false for initialize only loads the class without running its static
            // initializers; finding it at all is treated as the error.
            Class.forName("com.bralevo.core.jdo.BralevoQueryPlan", false, classLoader);
        } catch (ClassNotFoundException exc) {
            return;
        }
        throw new PersistenceException("Bralevo JDO (Java Data Objects) API detected in the classpath! "
                + "Bralevo JPA (Java Persistence API) does not allow parallel use of Bralevo JDO. "
                + "To solve this problem remove 'vodjdo.jar' from the classpath.");
    }

    /**
     * Two checks in order: first a stored enhancer failure, which gives the most specific cause,
     * then whether the class implements PersistenceCapable at all.
     */
    private static void throwIfNotPersistenceCapable(Class<?> candidate) throws IOException, ClassNotFoundException, IllegalAccessException, InvocationTargetException {
        Exception enhancerException = getSerializedException(candidate);
        if (enhancerException != null) {
            throw new RuntimeEnhancerException("Class '" + candidate.getName() + "' has not been enhanced",
                    enhancerException);
        }
        //detect manually transformed code, or not transformed code with annotation
        if (!PersistenceCapable.class.isAssignableFrom(candidate)) {
            throw new RuntimeEnhancerException("Class '" + candidate.getName() + "' has not been enhanced, "
                    + "detailed diagnostics is not available - make sure, that the @Entity annotation is used "
                    + "and the class is listed in persistence.xml (for J2SE environments) "
                    + "and that the enhancer agent is enabled in the JVM args", null);
        }
    }

    /**
     * tries to find the enhancer exception, which was serialized as a string and stored into the class
     *
     * @return null if not found, some cause otherwise
     */
    public static Exception getSerializedException(Class<?> enhancedClass) {
        try {
            // The lookup uses getDeclaredMethod, so the method must be declared on this class
            // itself, and invoke(null) calls it as a static method; any failure along the way,
            // including a missing method or a non-Exception result, yields null.
            Method method = enhancedClass.getDeclaredMethod(EntityReflector.GET_SERIALIZED_EXCEPTION);
            return (Exception) SerializationUtil.deserializeFromString((String) method.invoke(null));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads the stored schema into the editor inside a transaction that is never committed,
     * because the finally block rolls back whatever is still active.
     */
    private static void loadSchema(DatastoreManagerFactory dmf) {
        DatastoreManager dsi = null;
        try {
            dsi = dmf.getDatastoreManager();
            dsi.beginTransaction();

            SchemaEditor editor = dsi.getSchemaEditor();
            editor.loadSchema();

        } finally {
            // Rollback errors are swallowed so that close() still runs and the original exception,
            // if any, is the one that propagates.
            if (dsi != null && dsi.isTransactionActive()) {
                try {
                    dsi.rollbackTransaction();
                } catch (Exception ignore) {
                }
            }
            if (dsi != null) dsi.close();
        }
    }

    /**
     * Compares the user model with the database and applies, refuses or ignores the differences.
     * Two flags decide which: bralevo.schemaDefine covers new classes and bralevo.schemaEvolve
     * covers changed ones. Index changes are applied under every combination, but only when no
     * refused change is pending.
     */
    private static void verifyOrUpdateSchema(DatastoreManagerFactory dmf, Configuration config, UserSchemaModel userSchemaModel) {
        DatastoreManager dsi = null;
        try {
            dsi = dmf.getDatastoreManager();
            dsi.beginTransaction();

            SchemaEditor editor = dsi.getSchemaEditor();
            // The returned array holds one SchemaEditCollection per connected database, and the
            // loop below walks it by index.
            SchemaEditCollection[] edits = editor.define(userSchemaModel,
                    false, 0);

            // Entries with neither evolution nor index changes stay null, so filteredEdits keeps
            // the same positions as edits when passed to evolve.
            SchemaEditCollection[] filteredEdits = new SchemaEditCollection[edits.length];

            boolean allowsDefinition = config.isDynamicSchemaDefinition();
            boolean allowsEvolution = config.isDynamicSchemaEvolution();

            boolean needsDefinition = false;
            boolean needsEvolution = false;
            boolean needsIndexUpdate = false;

            // Each flag is OR-ed over all databases, so one database needing a new class sets
            // needsDefinition for the whole unit.
            for (int i = 0; i < edits.length; i++) {
                needsDefinition |= edits[i].getUndefinedClasses().length > 0;
                needsEvolution |= edits[i].isEvolutionRequired();
                needsIndexUpdate |= edits[i].hasModifiedIndexes();
                if (edits[i].isEvolutionRequired() || edits[i].hasModifiedIndexes()) {
                    filteredEdits[i] = edits[i];
                }
            }

            // With both allowed: evolve whenever evolution is needed; if only new classes are
            // pending, nothing is evolved, and a pure index change is applied only when no new
            // class is pending. The transaction is committed in every outcome.
            if (allowsDefinition && allowsEvolution) {
                if (needsEvolution) {
                    editor.evolve(userSchemaModel, filteredEdits);
                } else if (!needsDefinition && needsIndexUpdate) {
                    editor.evolve(userSchemaModel, filteredEdits);
                }
                dsi.commitTransaction();
            } else if (allowsDefinition && !allowsEvolution) {
                if (needsEvolution) {
                    dsi.rollbackTransaction();
                    throw new PersistenceException(prepareSchemaDefinitionErrorMessage(userSchemaModel, edits,
                            allowsDefinition, allowsEvolution));
                } else if (!needsDefinition && needsIndexUpdate) {
                    editor.evolve(userSchemaModel, filteredEdits);
                }
                dsi.commitTransaction();
            } else if (!allowsDefinition && allowsEvolution) {
                if (needsDefinition) {
                    //no meaning to check for evolution when definition is needed
                    dsi.rollbackTransaction();
                    throw new PersistenceException(prepareSchemaDefinitionErrorMessage(userSchemaModel, edits, allowsDefinition, allowsEvolution));
                } else if (needsEvolution || needsIndexUpdate) {
                    editor.evolve(userSchemaModel, filteredEdits);
                }
                dsi.commitTransaction();
            } else if (!allowsDefinition && !allowsEvolution) {
                if (needsDefinition || needsEvolution) {
                    dsi.rollbackTransaction();
                    throw new PersistenceException(prepareSchemaDefinitionErrorMessage(userSchemaModel, edits, allowsDefinition, allowsEvolution));
                } else if (needsIndexUpdate) {
                    editor.evolve(userSchemaModel, filteredEdits);
                }
                dsi.commitTransaction();
            }

            // Validation runs only when nothing was evolved, that is, when the model was found to
            // match the stored schema as it was.
            if (!needsEvolution && !needsIndexUpdate) {
                userSchemaModel.validate();
            }

        } catch (Exception x) {
            // The PersistenceExceptions thrown by the refusal branches are caught here as well, so
            // they reach the caller as the cause of a new PersistenceException.
            throw new PersistenceException(x);
        } finally {
            // Covers the paths that never reached a commit or rollback, such as a failing evolve,
            // so the transaction is not left open when the manager is closed.
            if (dsi != null && dsi.isTransactionActive()) {
                try {
                    dsi.rollbackTransaction();
                } catch (Exception ignore) {}
            }
            if (dsi != null) dsi.close();
        }
    }

    /**
     * Builds one section per database. Each section repeats the configuration sentence and then
     * lists new classes, dropped classes and ordered schema edits, each line ending in CRLF. For
     * example, with definition refused, evolution allowed and one undefined class Person, a
     * section reads "Current configuration allows schema evolution but not definition", then "New
     * class(es) to be defined:", then a tab and Person.
     */
    private static String prepareSchemaDefinitionErrorMessage(UserSchemaModel userModel, SchemaEditCollection[] edits,
            boolean allowsDefinition, boolean allowsEvolution) {
        StringBuilder tmp = new StringBuilder("Schema Definition Error\r\n");
        // Headings are written only when their list is non-empty, but the configuration line and
        // the closing advice appear in every section.
        for (int k = 0; k < edits.length; k++) {
            SchemaEdit[] orderedEdits = edits[k].getOrderedEdits(userModel);
            String[] undefinedClassNames = edits[k].getUndefinedClasses();
            String[] droppedClassNames = edits[k].getDroppedClasses();
            if (allowsDefinition && allowsEvolution) {
                tmp.append("Current configuration allows schema definition and evolution");
            } else if (allowsDefinition && !allowsEvolution) {
                tmp.append("Current configuration allows schema definition but not evolution");
            } else if (!allowsDefinition && allowsEvolution) {
                tmp.append("Current configuration allows schema evolution but not definition");
            } else {
                tmp.append("Current configuration neither allows schema definition nor evolution");
            }
            tmp.append("\r\nHowever following updates are required\r\n");
            if (undefinedClassNames.length > 0) {
                tmp.append("New class(es) to be defined:\r\n");
            }
            for (int i = 0; i < undefinedClassNames.length; i++) {
                tmp.append("\t" + undefinedClassNames[i] + "\r\n");
            }
            if (droppedClassNames.length > 0) {
                tmp.append("Class(es) to be deleted:\r\n");
            }
            for (int i = 0; i < droppedClassNames.length; i++) {
                tmp.append("\t" + droppedClassNames[i] + "\r\n");
            }
            if (orderedEdits.length > 0) {
                tmp.append("Schema change(s) required:\r\n");
            }
            for (int i = 0; i < orderedEdits.length; i++) {
                tmp.append("\t" + orderedEdits[i] + "\r\n");
            }
            tmp.append("\r\nChange bralevo.schemaDefine and/or bralevo.schemaEvolve\r\n");
            tmp.append("or use Ant tasks to define the schema\r\n");
        }

        return tmp.toString();
    }

    /**
     * Three passes over the sorted classes: first create every schema class, then every field,
     * then every index. Fields may refer to any class, and indexes need the fields, so each pass
     * relies on the pass before it being complete.
     */
    private static UserSchemaModel buildUserSchemaModel(MetaData metaData, Configuration config) {
        UserSchemaModel userSchemaModel = new UserSchemaModel();
        List<ClassMetaData> allCmds = metaData.getAllClassesSorted();
        for (int i = 0; i < allCmds.size(); i++) {
            ClassMetaData cmd = allCmds.get(i);
            UserSchemaClass userSchemaClass;
            // A class with a persistent superclass looks up that superclass by entity name, so the
            // sorted order must list a superclass before its subclasses for the lookup to find it.
            if (cmd.getPersistentSuperClass() == null) {
                userSchemaClass = new UserSchemaClass(cmd.getEntityName(), new UserSchemaClass[0], userSchemaModel);
            } else {
                userSchemaClass = new UserSchemaClass(cmd.getEntityName(), new UserSchemaClass[]{userSchemaModel.getSchemaClass(cmd.getPersistentSuperClass().getEntityName())}, userSchemaModel);
            }
            // The auxiliary info records the Java qualified name behind the entity name, which can
            // be only the simple name under the short naming policy.
            userSchemaClass.setAuxiliaryInfo("JPA:" + cmd.getQualifiedName());
            // Each ClassMetaData keeps its schema class, so later code can reach it without
            // another lookup by name.
            cmd.setUserSchemaClass(userSchemaClass);
        }

        for (int i = 0; i < allCmds.size(); i++) {
            ClassMetaData cmd = allCmds.get(i);
            UserSchemaClass userSchemaClass = userSchemaModel.getSchemaClass(cmd.getEntityName());
            for (AttributeMetaData amd : cmd.getAttributeValues()) {
                // Every field starts with the flags value 3; String and the date and time types
                // additionally get USE_DEFAULT_VALUE_AS_NULL. Other types keep just 3.
                int nullFlags = 3;
                if (amd.getType() == String.class) {
                    nullFlags |= SchemaFieldConstants.USE_DEFAULT_VALUE_AS_NULL;
                } else if (amd.getType() == Date.class) {
                    nullFlags |= SchemaFieldConstants.USE_DEFAULT_VALUE_AS_NULL;
                } else if (amd.getType() == java.sql.Date.class) {
                    nullFlags |= SchemaFieldConstants.USE_DEFAULT_VALUE_AS_NULL;
                } else if (amd.getType() == Time.class) {
                    nullFlags |= SchemaFieldConstants.USE_DEFAULT_VALUE_AS_NULL;
                } else if (amd.getType() == Timestamp.class) {
                    nullFlags |= SchemaFieldConstants.USE_DEFAULT_VALUE_AS_NULL;
                }
                UserSchemaField userSchemaField;
                UserSchemaField valuesUserSchemaField = null;
                // Collections and arrays become a single array field named after the attribute.
                if ((amd.getCategory() == AttributeMetaData.Category.COLLECTION_REFERENCES)
                        || (amd.getCategory() == AttributeMetaData.Category.COLLECTION_PRIMITIVES)
                        || (amd.getCategory() == AttributeMetaData.Category.ARRAY_PRIMITIVES)
                        || (amd.getCategory() == AttributeMetaData.Category.ARRAY_REFERENCES)) {
                    // An enum element type maps to the StringEnum or OrdinalEnum marker class, and
                    // the transcriber created for the field is then told the real enum class.
                    boolean stringEnum = amd.getValueEnumType() == EnumType.STRING;
                    boolean orginalEnum = amd.getValueEnumType() == EnumType.ORDINAL;

                    Class<?> valueType = stringEnum ? StringEnum.class : (orginalEnum ? OrdinalEnum.class : (Class<?>) amd.getValueOrKeyType());

                    SchemaClass valueTypeDomain;
                    // The domain is looked up by the element's entity name; an element that is not
                    // an entity is looked up by its fully qualified class name.
                    valueTypeDomain = userSchemaModel.getSchemaClass(getEntityName((Class<?>) amd.getValueOrKeyType(), config));
                    userSchemaField = createNewArrayField(userSchemaClass, amd.getName(), valueType, valueTypeDomain,
                            nullFlags);

                    if (stringEnum) {
                        ((EnumObjectArrayTranscriber) userSchemaField.getTranscriber()).init((Class<?>) amd.getValueOrKeyType());
                    } else if (orginalEnum) {
                        ((Enum2ObjectArrayTranscriber) userSchemaField.getTranscriber()).init((Class<?>) amd.getValueOrKeyType());
                    }

                } else if ((amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_PRIMITIVE)
                        || (amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE)
                        || (amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE)
                        || (amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_REFERENCE)) {
                    boolean stringEnumKey = amd.getKeyEnumType() == EnumType.STRING;
                    boolean ordinalEnumKey = amd.getKeyEnumType() == EnumType.ORDINAL;

                    // The key side takes its type from getValueOrKeyType and its enum mapping from
                    // getKeyEnumType; the value side below uses getValueType and getValueEnumType.
                    Class<?> keyType = stringEnumKey ? StringEnum.class : (ordinalEnumKey ? OrdinalEnum.class : (Class<?>) amd.getValueOrKeyType());

                    SchemaClass keyTypeDomain;
                    keyTypeDomain = userSchemaModel.getSchemaClass(getEntityName((Class<?>) amd.getValueOrKeyType(), config));
                    userSchemaField = createNewArrayField(userSchemaClass, amd.getName() + "$keys", keyType, keyTypeDomain,
                            nullFlags);

                    if (stringEnumKey) {
                        ((EnumObjectArrayTranscriber) userSchemaField.getTranscriber()).init((Class<?>) amd.getValueOrKeyType());
                    } else if (ordinalEnumKey) {
                        ((Enum2ObjectArrayTranscriber) userSchemaField.getTranscriber()).init((Class<?>) amd.getValueOrKeyType());
                    }


                    boolean stringEnumValue = amd.getValueEnumType() == EnumType.STRING;
                    boolean ordinalEnumValue = amd.getValueEnumType() == EnumType.ORDINAL;

                    Class<?> valueType = stringEnumValue ? StringEnum.class : (ordinalEnumValue ? OrdinalEnum.class : (Class<?>) amd.getValueType());

                    SchemaClass valueTypeDomain;
                    valueTypeDomain = userSchemaModel.getSchemaClass(getEntityName((Class<?>) amd.getValueType(), config));
                    valuesUserSchemaField = createNewArrayField(userSchemaClass, amd.getName() + "$values", valueType, valueTypeDomain,
                            nullFlags);

                    if (stringEnumValue) {
                        ((EnumObjectArrayTranscriber) valuesUserSchemaField.getTranscriber()).init((Class<?>) amd.getValueType());
                    } else if (ordinalEnumValue) {
                        ((Enum2ObjectArrayTranscriber) valuesUserSchemaField.getTranscriber()).init((Class<?>) amd.getValueType());
                    }

                } else {
                    // A scalar attribute whose type resolves to a schema class becomes a reference
                    // field. Object or interface types with no schema class get NULL_DOMAIN
                    // instead, so they too are stored as references.
                    SchemaClass fieldDomain = userSchemaModel.getSchemaClass(getEntityName((Class<?>) amd.getType(), config));
                    if (fieldDomain == null && ((amd.getType() == Object.class) || (((Class<?>) amd.getType()).isInterface()))) {
                        fieldDomain = SystemSchemaClass.NULL_DOMAIN;
                    }
                    // With no domain the attribute is stored as a value. An ORDINAL enum is stored
                    // as OrdinalEnum with its Enum2Transcriber bound to the real enum type; any
                    // other type is used as is.
                    if (fieldDomain == null) {
                        if (amd.getValueEnumType() == EnumType.ORDINAL) {
                            userSchemaField = userSchemaClass.newField(amd.getName(), OrdinalEnum.class, nullFlags);
                            ((Enum2Transcriber) userSchemaField.getTranscriber()).init((Class<?>) amd.getType());
                        } else {
                            userSchemaField = userSchemaClass.newField(amd.getName(), (Class<?>) amd.getType(), nullFlags);
                        }
                    } else {
                        // Reference fields are created without the nullFlags computed above.
                        userSchemaField = userSchemaClass.newField(amd.getName(), fieldDomain);
                    }
                }
                // Both calls run for every attribute, so non-map attributes have their values
                // field set to null.
                amd.setUserSchemaField(userSchemaField);
                amd.setValuesUserSchemaField(valuesUserSchemaField);
            }
        }

        // Indexes come last because they are built from the fields that the second pass stored on
        // each attribute.
        for (int i = 0; i < allCmds.size(); i++) {
            ClassMetaData cmd = allCmds.get(i);
            UserSchemaClass userSchemaClass = userSchemaModel.getSchemaClass(cmd.getEntityName());
            if (cmd.hasIndexes()) {
                for (IndexMetaData index : cmd.getIndexes()) {
                    String[] attributeNames = index.getAttributeNames();
                    // Field order follows the attribute order in the index definition, so a
                    // composite index on lastName and firstName is keyed by lastName first.
                    List<UserSchemaField> fields = new LinkedList();
                    for (int j = 0; j < attributeNames.length; j++) {
                        AttributeMetaData amd = cmd.getAttribute(attributeNames[j]);
                        fields.add(amd.getUserSchemaField());
                    }
                    UserSchemaField[] indexedFields = fields.toArray(new UserSchemaField[fields.size()]);
                    // Every index is created as a B-tree, and the inheritIndexes setting is passed
                    // along to control how it applies to subclasses.
                    userSchemaClass.newIndex(index.getName(), indexedFields, SchemaIndexType.BTREE_INDEX, config.inheritIndexes());

                }
            }
        }

        return userSchemaModel;
    }

    private static String getEntityName(Class<?> clz, Configuration config) {
        if (clz == null) {
            return Object.class.getName();
        }
        Entity e = clz.getAnnotation(Entity.class);
        if (e == null) {
            return clz.getName();
        } else {
            if (e.name() != null && e.name().trim().length() > 0) {
                return e.name().trim();
            }
            return config.getNamingPolicy() == Configuration.NamingPolicy.FULLY_QUALIFIED ? clz.getName() :
                    clz.getSimpleName();
        }
    }

    /**
     * Builds the zero-length array class of the element type, so int gives int[].class. If the
     * transcriber factory supports that array type, the result is a static field of that type;
     * otherwise it is a dynamic field over the element domain, with NULL_DOMAIN standing in when
     * no domain was found.
     */
    public static UserSchemaField createNewArrayField(UserSchemaClass ownerClass, String fieldName,
            Class<?> elementType, SchemaClass elementTypeDomain, int nullity) {
        // Prepare the array field's type
        Class<?> arrayType = null;
        if (elementType != null) {
            arrayType = Array.newInstance(elementType, 0).getClass();
        }

        // Create a STATIC array field if possible, otherwise create a DYNAMIC array field
        UserSchemaField result;
        if (TranscriberAdapterFactory.getSupportedFieldTypes().contains(arrayType)) {
            // Create a static field
            result = ownerClass.newField(fieldName, arrayType, nullity);
        } else {
            // Create a dynamic field
            if (elementTypeDomain == null) {
                elementTypeDomain = SystemSchemaClass.NULL_DOMAIN;
            }
            result = ownerClass.newDynamicField(fieldName, elementTypeDomain, nullity);
        }

        return result;
    }

    /**
     * For each class listed in persistence.xml: load and initialize it through the thread context
     * loader, confirm it was enhanced, and attach an object factory. Then fill in its inherited,
     * cascade, collection, map, date and eager-fetch attributes, its named queries, the indexes
     * from the definition file and the enum mappings, the last two looked up by class name.
     */
    private static MetaData buildMetaData(PersistenceXmlParser<ClassMetaData> parser) throws ClassNotFoundException, IOException, IllegalAccessException, InvocationTargetException {
        final Configuration config = parser.getConfiguration();
        MetaData metaData = new MetaData(config) {
            @Override
            public void addClass(ClassMetaData cmd) {
                // Entities without an explicit name get one from the naming policy as they are
                // added, so every ClassMetaData has an entity name before buildUserSchemaModel
                // looks classes up by it.
                if (cmd.getEntityName() == null) {
                    Class<?> clazz = (Class<?>) cmd.getRuntimeClass();
                    cmd.setEntityName(config.getNamingPolicy() == Configuration.NamingPolicy.FULLY_QUALIFIED ? clazz.getName() :
                            clazz.getSimpleName());
                }
                super.addClass(cmd);
            }
        };

        for (String className : parser.getClassNames()) {
            Class<?> clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            // Runs before resolve, so metadata is never built for a class that was not enhanced.
            throwIfNotPersistenceCapable(clazz);
            ObjectFactory factory = new ObjectFactoryImpl(clazz);
            ClassMetaData cmd = metaData.resolve(clazz);
            cmd.setFactory(factory);

            MetaDataUtils.setInheritedAttributes(cmd);
            MetaDataUtils.setCascadeAttributes(cmd);
            MetaDataUtils.setCollectionMapAndDateAttributes(cmd);
            MetaDataUtils.setEagerFetchAttributes(cmd);
            MetaDataUtils.registerNamedQueries(cmd, config);

            MetaDataUtils.addIndexesFromIndexesDefinitionFile(cmd, parser.getIndexesMap().get(className),
                    parser.getIndexesDefinitionFile());
            MetaDataUtils.setEnumMappingTypes(cmd, parser.getEnumMappings().get(className));
        }

        return metaData;
    }

    /**
     * The first ConnectionInfo creates the factory and each further one is added with connect
     * using the same pool settings, so at least one database must be configured.
     */
    private DatastoreManagerFactory createDatastoreManagerFactory() {
        ConnectionProperties conProps = new ConnectionProperties();
        conProps.setMaxActive(config.getConnectionPoolSize());
        conProps.setThreadPoolSize(config.getThreadPoolSize());
        conProps.setSuppressSchemaModificationDetection(
                config.getSuppressSchemaModificationDetection());

        ConnectionInfo[] connectionInfos = createConnectionInfos();

        DatastoreManagerFactory dmf = new DatastoreManagerFactory(connectionInfos[0], conProps);
        for (int i = 1; i < connectionInfos.length; i++) {
            dmf.connect(connectionInfos[i], conProps);
        }

        return dmf;
    }

    private ConnectionInfo[] createConnectionInfos() {
        ArrayList<ConnectionInfo> conInfos = new ArrayList<ConnectionInfo>();
        Database[] databases = config.getDatabases();
        String[] usernames = config.getUsernames();
        String[] passwords = config.getPasswords();
        Database[] ftsDatabases = config.getFtsDatabases();
        String[] ftsUsernames = config.getFtsUsernames();
        String[] ftsPasswords = config.getFtsPasswords();

        // The six configuration arrays are read in parallel by the same index, so each must have
        // at least as many entries as getDatabases returns.
        for (int i = 0; i < databases.length; i++) {
            conInfos.add(createConnectionInfo(databases[i], usernames[i], passwords[i],
                    ftsDatabases[i], ftsUsernames[i], ftsPasswords[i]));
        }
        return conInfos.toArray(new ConnectionInfo[conInfos.size()]);
    }

    private ConnectionInfo createConnectionInfo(Database database, String username, String password,
            Database ftsDatabase, String ftsUsername, String ftsPassword) {
        // Per-database credentials are combined with the settings shared by all connections: OID
        // batch size, session name and client PID.
        return new ConnectionInfo(database, username, password, config.getOidBatchSize(),
                config.getSessionName(), ftsDatabase, ftsUsername, ftsPassword, config.getClientPID());
    }

    /**
     * A second call throws rather than doing nothing. Each open manager is told it is closed
     * through setClose, and the set is then emptied, so closeEntityManager calls that arrive later
     * find nothing to remove.
     */
    @Override
    public void close() {
        if (closed) {
            throw new IllegalStateException(CLOSED_MSG);
        }
        closed = true;
        synchronized (this) {
            Iterator<BralevoEntityManagerImpl> iter = openedEntityManagers.iterator();
            while (iter.hasNext()) {
                BralevoEntityManagerImpl em = iter.next();
                em.setClose();
            }
            openedEntityManagers.clear();
        }
    }

    /**
     * Drops the manager from the open set so close() no longer reaches it; removing one that is
     * not in the set has no effect.
     */
    public void closeEntityManager(BralevoEntityManagerImpl em) {
        synchronized (this) {
            openedEntityManagers.remove(em);
        }
    }

    @Override
    public EntityManager createEntityManager() {
        return createEntityManager(null);
    }

    @Override
    public EntityManager createEntityManager(Map map) {
        if (closed) {
            throw new IllegalStateException(CLOSED_MSG);
        }
        BralevoEntityManagerImpl em = new BralevoEntityManagerImpl(this, dmf.getDatastoreManager(), map);
        synchronized (this) {
            openedEntityManagers.add(em);
        }
        return em;
    }

    @Override
    public Cache getCache() {
        if (closed) {
            throw new IllegalStateException(CLOSED_MSG);
        }
        return null;
    }

    @Override
    public CriteriaBuilder getCriteriaBuilder() {
        if (closed) {
            throw new IllegalStateException(CLOSED_MSG);
        }
        return null;
    }

    @Override
    public Metamodel getMetamodel() {
        if (closed) {
            throw new IllegalStateException(CLOSED_MSG);
        }
        return null;
    }

    @Override
    public PersistenceUnitUtil getPersistenceUnitUtil() {
        if (closed) {
            throw new IllegalStateException(CLOSED_MSG);
        }
        return persistenceUnitUtil;
    }

    @Override
    public Map<String, Object> getProperties() {
        if (closed) {
            throw new IllegalStateException(CLOSED_MSG);
        }
        // Builds the property map from the configuration on each call.
        return ConfigurationParser.extractProperties(config);
    }

    @Override
    public boolean isOpen() {
        return !closed;
    }

    /**
     * Runs in its own short transaction on the primary datastore. The value is sent as its
     * toString() form, so a null value throws before anything is changed.
     */
    @Override
    public void setDbParameter(String paramName, Object paramValue, boolean effectiveImmediately) {
        DatastoreManager dm = dmf.getDatastoreManager();
        dm.beginTransaction();
        dm.setDbParameter(paramName, paramValue.toString(), effectiveImmediately, dm.getPrimaryDatastoreInfo());
        dm.commitTransaction();
        dm.close();
    }
    
    /**
     * The factory shared by every entity manager and by setDbParameter.
     */
    public DatastoreManagerFactory getDatastoreManagerFactory() {
        return dmf;
    }
    
    /**
     * The metadata built in the constructor, from the entity classes or, in generic access mode,
     * from the stored schema.
     */
    public MetaData getMetaData() {
        return metaData;
    }
    
    public Configuration getConfig() {
        return config;
    }

    /**
     * Returns the configured primary databases only; the full-text databases are not included.
     */
    @Override
    public Database[] getAllDatabases() {
        return config.getDatabases();
    }
}
