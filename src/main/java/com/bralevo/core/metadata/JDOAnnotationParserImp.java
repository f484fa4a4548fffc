/*
 * Builds JDO mapping metadata for one persistent class by reading its JDO annotations through
 * reflection. createMapping reads annotations in three passes: the class, then its declared
 * fields, then its declared methods. Each pass sorts the annotations and calls the matching
 * protected add overload through reflection. Those overloads write into a name-keyed JdoField map
 * and a shared element set, and the annotation carrying PersistenceCapable also creates the
 * JdoClass and pulls in the remaining class-level annotations. getJdoClass then copies the
 * collected elements into the JdoClass. Every pass reads and writes the same instance fields, so
 * one instance serves one class; fieldMap and jdoElements are never cleared.
 */
package com.bralevo.core.metadata;

import com.bralevo.core.common.BindingSupportImpl;
import com.bralevo.core.metadata.annotation.VODIndex;
import com.bralevo.core.metadata.annotation.VODIndices;
import com.bralevo.core.metadata.parser.JdoClass;
import com.bralevo.core.metadata.parser.JdoElement;
import com.bralevo.core.metadata.parser.JdoExtension;
import com.bralevo.core.metadata.parser.JdoFetchGroup;
import com.bralevo.core.metadata.parser.JdoFetchGroupField;
import com.bralevo.core.metadata.parser.JdoField;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.Columns;
import javax.jdo.annotations.DatastoreIdentity;
import javax.jdo.annotations.Discriminator;
import javax.jdo.annotations.DiscriminatorStrategy;
import javax.jdo.annotations.Element;
import javax.jdo.annotations.Embedded;
import javax.jdo.annotations.EmbeddedOnly;
import javax.jdo.annotations.Extension;
import javax.jdo.annotations.FetchGroups;
import javax.jdo.annotations.ForeignKey;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.Index;
import javax.jdo.annotations.Indices;
import javax.jdo.annotations.Inheritance;
import javax.jdo.annotations.InheritanceStrategy;
import javax.jdo.annotations.Key;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceAware;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.Serialized;
import javax.jdo.annotations.Transactional;
import javax.jdo.annotations.Value;
import javax.jdo.annotations.Version;
import javax.jdo.annotations.VersionStrategy;

/**
 * Holds per-class parsing state in instance fields, so createMapping should be called once per
 * instance, before getJdoClass.
 */
public class JDOAnnotationParserImp implements JDOAnnotationParser {
    /**
     * Value stored under extension key 33 whenever a member or embedded member is marked
     * serialized.
     */
    private final String SERIALIZED = "SERIALIZED";
    /**
     * Suffix stripped from method names before a property name is derived from them.
     */
    private final String GENERATED_SUFFIX = "_Gen";
    private Class cls;
    /**
     * Annotations of the member in the current pass; getAnnotation searches this array.
     */
    private Annotation[] annotations;
    private AnnotationComparator annotationComparator = new AnnotationComparator();
    /**
     * Annotations already handled in the current pass, including ones getAnnotation consumed, so
     * the dispatch loop skips them.
     */
    private Set<Annotation> done = new HashSet<Annotation>();
    private Class type;
    /**
     * Name of the current field or derived property; getJdoField() uses it as the fieldMap key.
     */
    private String attribute;
    private String method;
    /**
     * Maps a member name to its single JdoField, so annotations from the class's members list,
     * from the field and from its getter all add to one object.
     */
    private Map<String, JdoField> fieldMap = new HashMap<String, JdoField>();
    /**
     * Top-level fields and extensions; getJdoClass copies them into the JdoClass.
     */
    private Set<JdoElement> jdoElements = new HashSet<JdoElement>();
    /**
     * Stays null unless the class carries PersistenceCapable.
     */
    private JdoClass jdoClass;

    enum State {Mapping, OneToOne, OneToMany, ManyToMany, Embedded, Other};

    /**
     * Starts at Mapping; add(Annotation[]) sets it to Other at the end of every pass.
     */
    State state = State.Mapping;

    /**
     * The order matters: the class pass must run first, because it sets cls and creates jdoClass
     * and fieldMap entries that the field and method passes then extend.
     */
    public JDOAnnotationParser createMapping(Class aClass) {
        this.cls = aClass;
        addClassAnnotations(aClass);
        addFieldAnnotations(aClass);
        addPropertyAnnotations(aClass);
        return this;
    }

    /**
     * Rebuilds the element array on every call. Its order follows HashSet iteration, not the order
     * in which elements were added. Returns null when no PersistenceCapable annotation was seen.
     */
    public JdoClass getJdoClass() {
        if (jdoClass == null) return null;
        int size = jdoElements.size();
        jdoClass.elements = new JdoElement[size];
        jdoElements.toArray(jdoClass.elements);
        return jdoClass;
    }

    private void addClassAnnotations(Class cls) {
        annotations = cls.getDeclaredAnnotations();
        // An unannotated class skips dispatch, so jdoClass stays null.
        if (annotations == null || annotations.length == 0) {
            return;
        }
        add(annotations);
    }

    /**
     * Every declared field is visited, including unannotated ones, which just produce an empty
     * pass.
     */
    private void addFieldAnnotations(Class cls) {
        for (Field f : cls.getDeclaredFields()) {
            type = f.getType();
            attribute = f.getName();
            annotations = f.getAnnotations();
            add(annotations);
        }
    }

    /**
     * Methods are mapped to property names so their annotations land on the same JdoField as the
     * matching field.
     */
    private void addPropertyAnnotations(Class cls) {
        for (Method m : cls.getDeclaredMethods()) {
            method = m.getName();
            type = m.getReturnType();
            // strip the generated method suffix
            if (method.endsWith(GENERATED_SUFFIX))
                method = method.substring(0, method.length() - GENERATED_SUFFIX.length());
            // The ':' marks where the property name ends. For example, "getName" becomes
            // "Name:getName", then "name:getName", then "name". "isActive" ends as "active", and
            // "getName_Gen" also gives "name". Other methods, such as "setName", keep their whole
            // name with a lowercase first letter.
            attribute = method + ":";
            if (method.startsWith("get"))
                attribute = attribute.substring(3) + method;
            else if (method.startsWith("is"))
                attribute = attribute.substring(2) + method;
            attribute = attribute.substring(0, 1).toLowerCase() + attribute.substring(1);
            attribute = attribute.substring(0, attribute.indexOf(":"));
            annotations = m.getAnnotations();
            add(annotations);
        }
    }

    /**
     * The array is sorted in place, so when called from addClassAnnotations the field annotations
     * is reordered as well.
     */
    private void add(Annotation[] annotations) {
        // sort in correct order...
        Arrays.sort(annotations, annotationComparator);
        // Clearing done first matters, because getAnnotation only adds to it while dispatch is
        // running.
        done.clear();
        for (Annotation annotation : annotations) {
            // A class-level annotation already consumed by add(PersistenceCapable) is skipped
            // here, so add(Index), for example, does not also run for a class-level Index.
            if (done.contains(annotation)) continue;
            // getDeclaredMethod needs an exact parameter match, so only an overload whose
            // parameter type is exactly this annotation type is found. Types without an overload
            // throw NoSuchMethodException and are silently skipped.
            final Class[] param = {annotation.annotationType()};
            try {
                final Method m = getClass().getDeclaredMethod("add", param);
                m.invoke(this, annotation);
                done.add(annotation);
            } catch (java.lang.NoSuchMethodException nsme) {
                // ignore
            } catch (java.lang.IllegalAccessException e) {
                // The stack trace goes to System.out and the loop continues with the next
                // annotation.
                e.printStackTrace(System.out);
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper, so a failure inside an add overload, such as an
                // unsupported option, reaches the caller with its original cause.
                throw new RuntimeException(e.getMessage(), e.getCause());
            }
        }
        state = State.Other;
        done.clear();
    }

    /**
     * Sorted ahead of every other annotation, so it runs first in the class pass and consumes the
     * class-level annotations handled by the do* methods below.
     */
    protected void add(PersistenceCapable a) {
        final PersistenceCapable annotation = a;

        // Only an empty requiresExtent string leaves the JdoClass default in place. Any other text
        // is parsed, and anything other than "true" gives false.
        jdoClass = new JdoClass();
        jdoClass.javaClass = cls;
        jdoClass.name = cls.getName();
        if (isValid(annotation.requiresExtent()))
            jdoClass.requiresExtent = Boolean.parseBoolean(annotation.requiresExtent());
        // The table name goes into a top-level extension with key 126, not onto jdoClass.
        if (isValid(annotation.table())) {
            jdoElements.add(
                    createExtension(126,
                            annotation.table(), null));
        }
        // void.class is the annotation's default and means no id class was given.
        if (annotation.objectIdClass() == null || void.class.equals(annotation.objectIdClass())) {
            // nothing
        } else {
            jdoClass.objectIdClass = annotation.objectIdClass().getName();
        }
        // The annotation's values map to 1, 2 and 3. Any other value, such as UNSPECIFIED, leaves
        // identityType untouched.
        switch (annotation.identityType()) {
            case APPLICATION: {
                jdoClass.identityType = 1;
            }
            break;
            case DATASTORE: {
                jdoClass.identityType = 2;
            }
            break;
            case NONDURABLE: {
                jdoClass.identityType = 3;
            }
            break;
            default:
                break;
        }

        // These JdoFields are added to jdoElements directly, and doPersistentField registers them
        // in fieldMap. A repeated member name therefore leaves two elements, with only the later
        // one in the map.
        if (annotation.members() != null && annotation.members().length > 0) {
            for (Persistent persistent : annotation.members()) {
                JdoField jdoField = new JdoField();
                jdoField.name = persistent.name();
                jdoElements.add(jdoField);
                doPersistentField(persistent, jdoField);
            }
        }
        // handle class level annotations
        doInheritance();
        // These run after the identity switch, so doDatastoreIdentity can override identityType
        // with 2.
        doDiscriminator();
        doFetchGroups();
        doDatastoreIdentity();
        doVersion();
        doIndex();
        doIndices();
        doVdsIndex();
        doVdsIndices();
        // extensions - also class level
        for (Extension extension : annotation.extensions()) {
            // Only "bralevo" extensions are read. jdbc-key-generator uses key 115, the same key
            // addKeyGen writes.
            if ("bralevo".equals(extension.vendorName())) {
                if ("jdbc-key-generator".equals(extension.key())) {
                    jdoElements.add(createExtension(115, extension.value(), null));
                }
                if ("cache-strategy".equals(extension.key())) {
                    jdoElements.add(createExtension(12, extension.value(), null));
                }
            }
        }

    }

    /**
     * Handles the class-level VODIndex, which names its field in members, unlike the field-level
     * add(VODIndex).
     */
    private void doVdsIndex() {
        final VODIndex vdsIndex = getAnnotation(VODIndex.class);
        if (vdsIndex == null)
            return;
        doVdsIndexImp(vdsIndex);
    }

    private void doVdsIndexImp(VODIndex vdsIndex) {
        // A null or empty members array, or one with two or more names, throws.
        if (vdsIndex.members() == null || vdsIndex.members().length != 1)
            throw new RuntimeException("Currently only single field indices is supported");
        doVdsIndex(vdsIndex, getJdoField(vdsIndex.members()[0]));
    }

    private void doVdsIndices() {
        final VODIndices vdsIndex = getAnnotation(VODIndices.class);
        if (vdsIndex == null)
            return;
        for (VODIndex index : vdsIndex.indices())
            doVdsIndexImp(index);
    }

    /**
     * Maps to 2 for "true" in any letter case and to 1 for anything else. For example, "false" and
     * "yes" both give 1.
     */
    private int getMDBooleanValue(String attVal) {
        return Boolean.parseBoolean(attVal) ? 2 : 1;
    }

    /**
     * Shared by class-level members and the field-level Persistent annotation. It ends by
     * registering the field in fieldMap under its name.
     */
    private void doPersistentField(Persistent persistent, JdoField jdoField) {
        if (isValid(persistent.defaultFetchGroup()))
            jdoField.defaultFetchGroup = getMDBooleanValue(persistent.defaultFetchGroup());
        if (isValid(persistent.embedded()))
            jdoField.embedded = getMDBooleanValue(persistent.embedded());
        if (isValid(persistent.dependent()))
            jdoField.dependent = getMDBooleanValue(persistent.dependent());
        // A key generator is added only for a field that declares itself a primary key. The
        // default UNSPECIFIED value strategy adds nothing.
        if (isValid(persistent.primaryKey())) {
            jdoField.primaryKey = Boolean.parseBoolean(persistent.primaryKey());
            if (jdoField.primaryKey)
                addKeyGen(persistent.valueStrategy());
        }
        // Uses the same codes as add(Transactional) (2) and add(NotPersistent) (3). UNSPECIFIED
        // leaves the current value.
        switch (persistent.persistenceModifier()) {
            case NONE: {
                jdoField.persistenceModifier = 3;
            }
            break;
            case PERSISTENT: {
                jdoField.persistenceModifier = 1;
            }
            break;
            case TRANSACTIONAL: {
                jdoField.persistenceModifier = 2;
            }
            break;
            default:
                break;
        }
        // Any other nullValue leaves the field's current setting.
        switch (persistent.nullValue()) {
            case EXCEPTION: {
                jdoField.nullValue = 1;
            }
            break;
            case DEFAULT: {
                jdoField.nullValue = 2;
            }
            break;
            case NONE: {
                jdoField.nullValue = 3;
            }
            break;
            default:
                break;
        }
        // serialized is a String. Boolean.valueOf treats only "true", in any letter case, as set.
        if (Boolean.valueOf(persistent.serialized())) {
            jdoField.findCreate(33, SERIALIZED, true);
        }
        if (isValid(persistent.column())) {
            setFieldColName(persistent.column(), jdoField);
        }
        // A column with targetMember is nested as a key 104 child under a key 110 extension for
        // that member. Any other column gets its own key 104 extension directly on the field.
        if (persistent.columns() != null && persistent.columns().length > 0) {
            for (Column column : persistent.columns()) {
                if (isValid(column.targetMember())) {
                    // need to add a target-member extension to the current jdoField
                    final JdoExtension refExt = jdoField.add(110, column.targetMember());
                    addColumn(column, refExt.addExtension(104, null));
                } else {
                    addColumn(column, jdoField.add(104, null));
                }
            }
        }
        // indexed passes its value unchanged to processIndex, the same call the Index and VODIndex
        // paths use.
        for (Extension ext : persistent.extensions()) {
            if ("bralevo".equals(ext.vendorName())) {
                if ("null-if-not-found".equals(ext.key())) {
                    jdoField.add(17, ext.value());
                }
                if ("indexed".equals(ext.key())) {
                    jdoField.processIndex(ext.value());
                }
            }
        }

        fieldMap.put(jdoField.name, jdoField);
    }

    /**
     * Each contained Index goes through the single-member check in addClassLevelIndex.
     */
    private void doIndices() {
        final Indices is = getAnnotation(Indices.class);
        if (is != null)
            for (Index index : is.value())
                addClassLevelIndex(index);
    }

    private void doIndex() {
        final Index index = getAnnotation(Index.class);
        if (index != null)
            addClassLevelIndex(index);
    }

    /**
     * Same unique/true mapping as add(Index), but the field comes from members instead of the
     * current attribute. More or fewer than one member throws.
     */
    private void addClassLevelIndex(Index annotation) {
        if (annotation.members() == null || annotation.members().length != 1)
            throw new RuntimeException("Only single field indexes are allowed");
        final JdoField jdoField = getJdoField(annotation.members()[0]);
        if (Boolean.parseBoolean(annotation.unique())) {
            jdoField.processIndex("unique");
        } else {
            jdoField.processIndex("true");
        }

    }

    /**
     * Field-level entry point, keyed by the current field or derived property name.
     */
    protected void add(Persistent p) {
        final Persistent annotation = p;
        JdoField jdoField = getJdoField();
        // getJdoField stores each field under its own name, so this check confirms that the entry
        // found belongs to the current member.
        if (!jdoField.name.equals(attribute))
            throw new RuntimeException("Field mismatch");
        doPersistentField(annotation, jdoField);
    }

    /**
     * Reuses or creates the field's key 104 extension and sets its key 105 child to the name.
     */
    private void setFieldColName(String name, JdoField jdoField) {
        final JdoExtension colExt = jdoField.findCreate(104, null, false);
        add(colExt, 105, name);
    }

    /**
     * A single Column shares the field's one key 104 extension, which Persistent.column may
     * already have created.
     */
    protected void add(Column c) {
        final Column annotation = c;
        final JdoField jdoField = getJdoField();
        addColumn(annotation, jdoField.findCreate(104, null, false));
    }

    /**
     * Unlike add(Column), each column in Columns gets a fresh key 104 extension through
     * jdoField.add.
     */
    protected void add(Columns c) {
        final Columns annotation = c;
        final JdoField jdoField = getJdoField();
        for (Column column : annotation.value()) {
            // getColumnTypeKey returns 104 for every column.
            addColumn(column, jdoField.add(getColumnTypeKey(column), null));
        }

    }

    /**
     * keyType is set only when exactly one type is listed. Zero or several types leave it unset.
     */
    protected void add(Key k) {
        final Key annotation = k;
        final JdoField jdoField = getJdoField();
        if (annotation.types() != null && annotation.types().length == 1)
            jdoField.getMap().keyType = annotation.types()[0].getName();
        // dependent is stored as raw text under key 10; Value uses key 9.
        if (isValid(annotation.dependent()))
            jdoField.add(10, annotation.dependent());
    }

    protected void add(Value v) {
        final Value annotation = v;
        final JdoField jdoField = getJdoField();
        if (annotation.types() != null && annotation.types().length == 1)
            jdoField.getMap().valueType = annotation.types()[0].getName();
        if (isValid(annotation.dependent()))
            jdoField.add(9, annotation.dependent());
    }

    /**
     * Element settings go partly on the field and partly on its collection descriptor, returned by
     * getCollection().
     */
    protected void add(Element e) {
        final Element annotation = e;
        final JdoField jdoField = getJdoField();
        // The length test is always true once types is non-null. Each listed type overwrites
        // elementType, so the last one wins.
        if (annotation.types() != null && annotation.types().length >= 0) {
            for (Class aClass : annotation.types()) {
                jdoField.getCollection().elementType = aClass.getName();
            }
        }
        if (Boolean.valueOf(annotation.serialized())) {
            jdoField.findCreate(33, SERIALIZED, true);
        }
        // The collection's key 149 extension is created here, so the {auto} branch below can read
        // jdoField.collection directly.
        if (isValid(annotation.mappedBy())) {
            jdoField.getCollection().findCreate(149, annotation.mappedBy(), false);
        }
        if (isValid(annotation.dependent())) {
            jdoField.findCreate(9, annotation.dependent(), false);
        }
        // With mappedBy "{auto}", the column goes to a key 110 child of the collection's key 149
        // extension. Otherwise it becomes the field's own column name.
        if (isValid(annotation.column())) {
            if ("{auto}".equals(annotation.mappedBy())) {
                // need to redirect to member contained on mappedBy ["{auto}"]
                final JdoExtension invExt = jdoField.collection.findCreate(149, annotation.mappedBy(), false);
                final JdoExtension colExt = invExt.findCreate(110, null, false);
                add(colExt, 105, annotation.column());
            } else
                setFieldColName(annotation.column(), jdoField);
        }
        for (Extension extension : annotation.extensions()) {
            if ("bralevo".equals(extension.vendorName())) {
                if ("ordering".equals(extension.key()))
                    jdoField.getCollection().findCreate(15, extension.value(), false);
                // A "managed" extension is rejected with an unsupported-operation error, which
                // add(Annotation[]) passes on unwrapped.
                if ("managed".equals(extension.key())) {
                    throw BindingSupportImpl.getInstance().
                            unsupported("'managed' collections are no longer supported as of VOD 8.0; see release notes for information how to adjust your code accordingly.")
                            .Throw();
                }
            }
        }
    }

    /**
     * Sets embedded to 2, the same code getMDBooleanValue gives for "true", and adds one key 37
     * extension per embedded member.
     */
    protected void add(Embedded e) {
        final Embedded annotation = e;
        final JdoField jdoField = getJdoField();
        jdoField.embedded = 2;
        for (Persistent persistent : annotation.members()) {
            final JdoExtension fieldExt = jdoField.add(37, persistent.name());
            if (Boolean.valueOf(persistent.serialized())) {
                fieldExt.addExtension(33, SERIALIZED);
            }
        }
    }

    /**
     * Only a null name is skipped. An empty name still creates a key 106 extension with an empty
     * value.
     */
    protected void add(ForeignKey f) {
        final ForeignKey annotation = f;
        final JdoField jdoField = getJdoField();
        if (jdoField != null) {
            final String fkName = annotation.name();
            if (fkName != null)
                jdoField.findCreate(106, fkName, true);
        }
    }

    protected void add(VODIndex a) {
        final VODIndex annotation = a;
        doVdsIndex(annotation, getJdoField());
    }

    /**
     * Types with no case here, such as a plain index, keep "true". create=false overrides any type
     * with "false".
     */
    private void doVdsIndex(VODIndex annotation, JdoField jdoField) {
        String sType = "true";
        switch (annotation.type()) {
            case Hash:
                sType = "hash";
                break;
            case HashUnique:
                sType = "hash-unique";
                break;
            case Unique:
                sType = "unique";
                break;
        }
        if (!annotation.create())
            sType = "false";
        jdoField.processIndex(sType);
    }

    /**
     * A unique value of "true", in any letter case, gives "unique". Anything else, including an
     * empty string, gives "true".
     */
    protected void add(Index a) {
        final Index annotation = a;
        final JdoField jdoField = getJdoField();
        if (Boolean.parseBoolean(annotation.unique())) {
            jdoField.processIndex("unique");
        } else {
            jdoField.processIndex("true");
        }
    }

    /**
     * Each Index goes to the current member through add(Index), with no member-count check.
     */
    protected void add(Indices i) {
        final Indices indices = i;
        for (Index index : indices.value())
            add(index);
    }

    /**
     * Same code, 2, as PersistenceModifier.TRANSACTIONAL in doPersistentField.
     */
    protected void add(Transactional t) {
        final JdoField jdoField = getJdoField();
        jdoField.persistenceModifier = 2;
    }

    /**
     * Same code, 3, as PersistenceModifier.NONE in doPersistentField.
     */
    protected void add(NotPersistent n) {
        final JdoField jdoField = getJdoField();
        jdoField.persistenceModifier = 3;
    }

    protected void add(Serialized s) {
        final JdoField jdoField = getJdoField();
        jdoField.findCreate(33, SERIALIZED, true);
    }

    /**
     * Depends on attribute holding the member of the current pass.
     */
    private JdoField getJdoField() {
        return getJdoField(attribute);
    }

    /**
     * Looks up a field by name, or creates and registers a new one, so several annotations on the
     * same member all add to one JdoField. The class-level members path puts into fieldMap and
     * adds to jdoElements itself.
     */
    private JdoField getJdoField(String field) {
        JdoField jdoField = fieldMap.get(field);
        if (jdoField == null) {
            jdoField = new JdoField();
            jdoField.name = field;
            jdoElements.add(jdoField);
            fieldMap.put(field, jdoField);
        }
        return jdoField;
    }

    /**
     * Sets identityType to 2 even if PersistenceCapable named another identity type, because it
     * runs after that switch.
     */
    private void doDatastoreIdentity() {
        final DatastoreIdentity dsi = getAnnotation(DatastoreIdentity.class);
        if (dsi == null)
            return;
        // This also adds a class-level key generator from the strategy.
        jdoClass.identityType = 2;
        addKeyGen(dsi.strategy());
    }

    private void addKeyGen(IdGeneratorStrategy strategy) {
        String value = null;
        // INCREMENT and NATIVE give "HIGHLOW"; IDENTITY and SEQUENCE give "AUTOINC". The UUID
        // strategies throw. Any other strategy leaves value null, so nothing is added.
        switch (strategy) {
            case IDENTITY:
                value = "AUTOINC";
                break;
            case INCREMENT:
                value = "HIGHLOW";
                break;
            case NATIVE:
                value = "HIGHLOW";
                break;
            case SEQUENCE:
                value = "AUTOINC";
                break;
            case UUIDHEX:
                throw new RuntimeException("not supported yet");
            case UUIDSTRING:
                throw new RuntimeException("not supported yet");
        }
        // The generator becomes a top-level key 115 extension, even when it comes from a
        // primary-key field.
        if (value != null) {
            JdoExtension keygen = createExtension(115, value, null);
            jdoElements.add(keygen);
        }
    }

    private void doInheritance() {
        final Inheritance inheritance = getAnnotation(Inheritance.class);
        if (inheritance != null) {
            final InheritanceStrategy strategy = inheritance.strategy();
            // A strategy not listed below leaves value as the constructor set it, and the
            // extension is still added.
            final JdoExtension inhExt = new JdoExtension(139);
            switch (strategy) {
                case NEW_TABLE: {
                    inhExt.value = "vertical";
                }
                break;
                case SUBCLASS_TABLE: {
                    inhExt.value = "horizontal";
                }
                break;
                case SUPERCLASS_TABLE: {
                    inhExt.value = "flat";
                }
                break;
                default:
                    break;
            }
            jdoElements.add(inhExt);
        }
    }

    private void doDiscriminator() {
        final Discriminator disc = getAnnotation(Discriminator.class);
        if (disc != null) {
            final DiscriminatorStrategy strategy = disc.strategy();
            String strat = null;
            // CLASS_NAME and NONE use fixed markers. UNSPECIFIED and VALUE_MAP take the
            // annotation's value, or null when it is empty.
            switch (strategy) {
                case CLASS_NAME: {
                    strat = "{name}";
                }
                break;
                case NONE: {
                    strat = "{no}";
                }
                break;
                case UNSPECIFIED: {
                    if (isValid(disc.value()))
                        strat = disc.value();
                }
                break;
                case VALUE_MAP: {
                    if (isValid(disc.value()))
                        strat = disc.value();
                }
                break;
            }
            // A single column becomes the only nested child, with its name under key 105. Each
            // entry in columns is added through addExtension.
            final JdoExtension discExt = createExtension(135, strat, null);
            if (isValid(disc.column())) {
                final JdoExtension column = createExtension(104, null, null);
                column.findCreate(105, disc.column(), true);
                discExt.nested = new JdoExtension[]{column};
            }
            if (disc.columns() != null && disc.columns().length > 0) {
                for (Column column : disc.columns()) {
                    addColumn(column, discExt.addExtension(getColumnTypeKey(column), null));
                }
            }
            jdoElements.add(discExt);
        }
    }

    /**
     * Takes the column but always returns 104, so every column gets the same extension key.
     */
    private int getColumnTypeKey(Column column) {
        return 104;
    }

    /**
     * A FetchGroups container and a single FetchGroup can both be present. Each group found is
     * added.
     */
    private void doFetchGroups() {
        final FetchGroups fgs = getAnnotation(FetchGroups.class);
        if (fgs != null)
            for (javax.jdo.annotations.FetchGroup fg : fgs.value())
                doFetchGroup(fg);
        // single fetch group
        final javax.jdo.annotations.FetchGroup fg = getAnnotation(javax.jdo.annotations.FetchGroup.class);
        if (fg != null)
            doFetchGroup(fg);

    }

    /**
     * Builds one group: it includes other named groups and lists members with their recursion
     * depth. The group is attached straight to jdoClass, not to jdoElements.
     */
    private void doFetchGroup(javax.jdo.annotations.FetchGroup fg) {
        final JdoFetchGroup jdoFG = new JdoFetchGroup(jdoClass);
        jdoFG.name = fg.name();
        for (String s : fg.fetchGroups()) {
            jdoFG.includeFG(s);
        }
        for (Persistent persistent : fg.members()) {
            final JdoFetchGroupField fgField = new JdoFetchGroupField(jdoFG);
            fgField.name = persistent.name();
            fgField.recFetchDepth = persistent.recursionDepth();
            jdoFG.add(fgField);
        }
        jdoClass.addJdoFetchGroup(jdoFG);
    }

    private void doVersion() {
        final Version version = getAnnotation(Version.class);
        if (version == null) return;
        String versionType = null;
        final VersionStrategy vs = version.strategy();
        // UNSPECIFIED gives an empty type string. A strategy with no case here leaves it null.
        switch (vs) {
            case DATE_TIME: {
                versionType = "timestamp";
            }
            break;
            case NONE: {
                versionType = "none";
            }
            break;
            case STATE_IMAGE: {
                versionType = "changed";
            }
            break;
            case UNSPECIFIED: {
                versionType = "";
            }
            break;
            case VERSION_NUMBER: {
                versionType = "version";
            }
            break;
        }
        final JdoExtension versionExt = createExtension(120, versionType, null);

        // column and columns share one key 104 child, through findCreate, so their settings merge
        // into a single column extension.
        if (isValid(version.column())) {
            final JdoExtension colExt = versionExt.findCreate(104, null, false);
            add(colExt, 105, version.column());
        }
        for (Column column : version.columns()) {
            addColumn(column, versionExt.findCreate(104, null, false));
        }
        final Extension[] extensions = version.extensions();
        if (extensions != null && extensions.length > 0) {
            for (Extension extension : extensions) {
                if ("bralevo".equals(extension.vendorName())) {
                    if ("field-name".equals(extension.key())) {
                        // field-name cannot be combined with a column. The throw happens before
                        // versionExt is added, so no version entry is left behind.
                        if (isValid(version.column()) || (version.columns() != null && version.columns().length > 0)) {
                            throw new RuntimeException("Invalid option to supply field-name extension toghether with a column(s) annotation.\n" +
                                    "Please use the field/property level annotation on the field itself.");
                        }
                        // The key comes from parsing the extension's key name, not from a fixed
                        // number.
                        add(versionExt, JdoExtension.parseKey(extension.key()), extension.value());
                        // create a field for this extension to relate to
                        final JdoField jdoField = new JdoField();
                        // Builds a separate non-persistent JdoField (modifier 3) named by the
                        // extension value. It goes only into jdoElements, not fieldMap.
                        jdoField.parent = jdoClass;
                        jdoField.name = extension.value();
                        jdoField.persistenceModifier = 3;
                        jdoElements.add(jdoField);
                    }
                }
            }
        }

        jdoElements.add(versionExt);
    }

    /**
     * Each attribute is written only when set. length and scale use -1, the annotation default, to
     * mean unset, and empty strings are skipped.
     */
    private void addColumn(Column column, JdoExtension colExt) {
        // allowsNull gives true only for "true". The value is used only when allowsNull is
        // non-empty, so it is stored as "true" or "false".
        Boolean nullable = Boolean.parseBoolean(column.allowsNull());
        int length = column.length();
        int scale = column.scale();
        String jdbcType = column.jdbcType();
        String sqlType = column.sqlType();
        if (isValid(column.name())) {
            add(colExt, 105, column.name());
        }
        if (scale != -1) {
            add(colExt, 136, scale);
        }
        if (length != -1) {
            add(colExt, 117, length);
        }
        if (isValid(column.allowsNull())) {
            add(colExt, 137, nullable);
        }
        if (isValid(sqlType)) {
            add(colExt, 142, sqlType);
        }
        if (isValid(jdbcType)) {
            add(colExt, 127, jdbcType);
        }

    }

    /**
     * Returns null for a null or empty string. Otherwise "TRUE" gives true and "abc" gives false.
     */
    private Boolean getBoolean(String value) {
        if (! isValid(value))
            return null;
        return Boolean.valueOf(value);
    }


    /**
     * Whitespace counts as valid; only null and "" do not.
     */
    private boolean isValid(String value) {
        return value != null && value.length() != 0;
    }

    /**
     * Searches the field annotations, so it only finds class-level annotations while the class
     * pass is running, which is when add(PersistenceCapable) calls it.
     */
    private <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
        for (Annotation annotation : annotations) {
            // Annotation interfaces cannot be extended, so in practice this compares the two types
            // for equality. The first match is returned.
            if (annotation.annotationType().isAssignableFrom(annotationClass)) {
                // Marking the annotation done stops the dispatch loop from calling its field-level
                // add overload with a stale attribute.
                done.add(annotation);
                return (T) annotation;
            }
        }
        return null;
    }

    /**
     * Null values are dropped. Other values are stored as text, so a length of 255 is written as
     * "255".
     */
    private void add(JdoExtension ext, int key, Object o) {
        if (o == null) return;
        ext.findCreate(key, o.toString(), true);
    }

    /**
     * Every call here passes a null parent.
     */
    private JdoExtension createExtension(int key, String value, JdoElement parent) {
        JdoExtension extension = new JdoExtension();
        extension.key = key;
        extension.value = value;
        extension.parent = parent;
        return extension;
    }

    /**
     * Ranks PersistenceCapable, PersistenceAware and EmbeddedOnly ahead of all other annotations.
     * Arrays.sort on objects is stable, so other annotations keep their declared order.
     */
    private class AnnotationComparator implements Comparator<Annotation> {
        Integer low = 0, mid = 1, high = 2;
        Map<Class, Integer> order = new HashMap<Class, Integer>();

        public int compare(Annotation first, Annotation second) {
            return ord(first) - ord(second);
        }

        /**
         * Unlisted types rank 1 and listed types 0. For example, Index against PersistenceCapable
         * compares as 1 - 0 = 1, so PersistenceCapable sorts first.
         */
        private int ord(Annotation annotation) {
            Class c = annotation.annotationType();
            return !order.containsKey(c) ? mid : order.get(c);
        }

        protected AnnotationComparator() {
            order.put(PersistenceCapable.class, low);
            order.put(PersistenceAware.class, low);
            order.put(EmbeddedOnly.class, low);
        }


    }
}
