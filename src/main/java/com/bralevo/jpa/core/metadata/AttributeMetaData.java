package com.bralevo.jpa.core.metadata;

import com.bralevo.jpa.core.PersistenceCapable;
import com.bralevo.jpa.generic.DatabaseClass;
import com.bralevo.jpa.util.GenericTypeMetaData;
import com.bralevo.jpa.util.SerializationUtil;
import com.bralevo.jpa.util.TernaryBoolean;
import com.bralevo.odbms.model.UserSchemaField;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.FetchType;

/**
 * Meta data that describes one persistent attribute (field or property) of a class.
 * <p>
 * The enhancer builds it from the class file: the attribute's type is kept as the JVM descriptor
 * or generic signature, and the category is decided with the enhancer's knowledge of which classes
 * are entities. It reaches run time as a serialized copy (see preSerialize), where the Java types
 * are loaded from the descriptor on first use. Generic access builds it from Java types instead
 * (setType, setValueOrKeyType, setValueType, then init).
 */
public class AttributeMetaData implements Serializable {

    private static final long serialVersionUID = -2301739431360815246L;

    /**
     * How an attribute is stored. A "reference" is an entity (or a generic access class); a
     * "primitive" is anything stored by value: primitives, wrappers, strings, dates, enums.
     */
    public enum Category {
        /**
         * Arguments are (isReference, isSingleValued).
         */
        PRIMITIVE(false, true),
        SINGLE_REFERENCE(true, true),
        COLLECTION_PRIMITIVES(false, false),
        COLLECTION_REFERENCES(true, false),
        ARRAY_PRIMITIVES(false, false),
        ARRAY_REFERENCES(true, false),
        MAP_PRIMITIVE_PRIMITIVE(false, false),
        MAP_PRIMITIVE_REFERENCE(true, false),
        MAP_REFERENCE_PRIMITIVE(true, false),
        MAP_REFERENCE_REFERENCE(true, false);

        /**
         * True when the attribute holds entities: a single reference, or a collection, array or
         * map with entity elements, keys or values.
         */
        public final boolean isReference;
        /**
         * True only for PRIMITIVE and SINGLE_REFERENCE; always the opposite of isCollection.
         */
        public final boolean isSingleValued;
        /**
         * True for collections, arrays and maps.
         */
        public final boolean isCollection;

        private Category(boolean isReference, boolean isSingleValued) {
            this.isReference = isReference;
            this.isSingleValued = isSingleValued;
            this.isCollection = !isSingleValued;
        }

        /**
         * For example, String keys with entity values give MAP_PRIMITIVE_REFERENCE.
         */
        static Category ofMap(boolean keyIsReference, boolean valueIsReference) {
            if (keyIsReference) {
                return valueIsReference ? MAP_REFERENCE_REFERENCE : MAP_REFERENCE_PRIMITIVE;
            }
            return valueIsReference ? MAP_PRIMITIVE_REFERENCE : MAP_PRIMITIVE_PRIMITIVE;
        }
    }

    private String name;

    private ClassMetaData declaringClass;

    /**
     * JVM descriptor ("Ljava/util/List;") or generic signature ("Ljava/util/List<La/B;>;").
     */
    private String typeDescriptor;

    /**
     * Null until getCategory or init computes it; setTypeDescriptor clears it.
     */
    private Category category;

    private boolean id;

    private boolean version;

    private AccessType accessType;

    private boolean explicitAccessType;

    private AttributeMapping mapping;

    private EnumType valueEnumType;

    private EnumType keyEnumType;

    private Set<String> jpaAnnotations;

    /**
     * Position in ClassMetaData.getAllAttributes(); set at run time by MetaDataUtils.
     */
    private int absAttrNo;

    /**
     * Decided once (see isOptimizedInterception) and carried to run time with the copy.
     */
    protected TernaryBoolean interceptOptimized = TernaryBoolean.UNDEFINED;

    // Run time only

    private transient Type type;

    /**
     * Transient like type. The getters reload these from typeDescriptor when one is set; otherwise
     * only the setters fill them.
     */
    private transient Type valueOrKeyType;

    private transient Type valueType;

    /**
     * Transient, so not carried in the serialized copy; it must be set again at run time.
     */
    private transient UserSchemaField userSchemaField;

    /**
     * The values field of a map attribute.
     */
    private transient UserSchemaField valuesUserSchemaField;

    public AttributeMetaData(String name) {
        this.name = name;
    }

    /**
     * Copy that is serialized in place of the original (ClassMetaData.ClassMetaDataOutputStream),
     * so a subclass's enhancer state is left behind.
     */
    public AttributeMetaData(AttributeMetaData orig) {
        // A shallow copy: mapping and jpaAnnotations are shared with the original.
        this.name = orig.name;
        this.declaringClass = orig.declaringClass;
        this.typeDescriptor = orig.typeDescriptor;
        this.category = orig.category;
        this.id = orig.id;
        this.version = orig.version;
        this.accessType = orig.accessType;
        this.explicitAccessType = orig.explicitAccessType;
        this.mapping = orig.mapping;
        this.valueEnumType = orig.valueEnumType;
        this.keyEnumType = orig.keyEnumType;
        this.jpaAnnotations = orig.jpaAnnotations;
        this.absAttrNo = orig.absAttrNo;
        this.interceptOptimized = orig.interceptOptimized;
        // The transient fields are copied as well, though serialization then drops them.
        this.type = orig.type;
        this.valueOrKeyType = orig.valueOrKeyType;
        this.valueType = orig.valueType;
        this.userSchemaField = orig.userSchemaField;
        this.valuesUserSchemaField = orig.valuesUserSchemaField;
    }

    /**
     * Decides, while the enhancer's view of the classes is still at hand, what run time cannot
     * find out from the copy alone: the category and whether interception is optimized.
     */
    public void preSerialize() {
        // Both calls are made for their side effect: they fill category and interceptOptimized,
        // which travel with the copy.
        getCategory();
        isOptimizedInterception();
    }

    /**
     * Computes the category from the Java types set on this attribute (generic access).
     */
    public void init() {
        // Overwrites any computed category. Set the types first: without a descriptor a null type
        // gives PRIMITIVE.
        category = categoryFromTypes();
    }

    /**
     * Single references and arrays of references are loaded lazily, so their reads are
     * intercepted one by one; every other attribute is loaded with its object.
     */
    public void initInterceptOptimized() {
        Category c = getCategory();
        // For example, a collection of entities gives true and a single entity reference gives
        // false.
        interceptOptimized = TernaryBoolean.fromBoolean(c != Category.SINGLE_REFERENCE
                && c != Category.ARRAY_REFERENCES);
    }

    public boolean isOptimizedInterception() {
        // Decided only once; a value carried in the copy is kept as it is.
        if (interceptOptimized.notSure()) {
            initInterceptOptimized();
        }
        return interceptOptimized.definitelyTrue();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The name used in messages; EnhancerAttributeMetaData gives the getter's name for properties.
     */
    public String friendlyName() {
        return name;
    }

    public ClassMetaData getDeclaringClass() {
        return declaringClass;
    }

    public void setDeclaringClass(ClassMetaData declaringClass) {
        this.declaringClass = declaringClass;
    }

    /**
     * For example "com.acme.Order.items".
     */
    public String getFullyQualifiedName() {
        // "?" stands in when no declaring class is set.
        return (declaringClass == null ? "?" : declaringClass.getQualifiedName()) + "." + name;
    }

    public String getTypeDescriptor() {
        return typeDescriptor;
    }

    /**
     * Sets the type from a JVM descriptor or generic signature; the category and the Java types
     * are computed again from it.
     */
    public void setTypeDescriptor(String typeDescriptor) {
        this.typeDescriptor = typeDescriptor;
        // Any types given through the setters are dropped as well.
        this.category = null;
        this.type = null;
        this.valueOrKeyType = null;
        this.valueType = null;
    }

    // --- types ---

    /**
     * The attribute's class (for a collection or map its raw class), or a DatabaseClass under
     * generic access.
     */
    public Type getType() {
        // Loaded once and cached. Without a descriptor, only setType supplies it.
        if (type == null && typeDescriptor != null) {
            type = load(parsedType());
        }
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * The element type of a collection or array, or the key type of a map; null for single
     * values. A collection without type arguments gives Object.
     */
    public Type getValueOrKeyType() {
        if (valueOrKeyType == null && typeDescriptor != null) {
            // For "Ljava/util/Map<Ljava/lang/String;La/B;>;" this gives String. A single value
            // gives null, which is not cached, so the descriptor is parsed again on every call.
            valueOrKeyType = load(elementOrKey(parsedType()));
        }
        return valueOrKeyType;
    }

    public void setValueOrKeyType(Type valueOrKeyType) {
        this.valueOrKeyType = valueOrKeyType;
    }

    /**
     * The value type of a map; null for any other attribute.
     */
    public Type getValueType() {
        if (valueType == null && typeDescriptor != null) {
            // For the same map this gives a.B. A non-map gives null, which is again uncached.
            valueType = load(mapValue(parsedType()));
        }
        return valueType;
    }

    public void setValueType(Type valueType) {
        this.valueType = valueType;
    }

    /**
     * True when the value (single attributes), the elements (collections, arrays) or the keys
     * (maps) are dates (java.util.Date or a subclass).
     */
    public boolean isDate() {
        Category c = getCategory();
        // A single value tests the attribute's own type; collections, arrays and maps test the
        // element or key type.
        return isDateType(c.isSingleValued ? getType() : getValueOrKeyType());
    }

    /**
     * True when the values of a map are dates.
     */
    public boolean isMapValueDate() {
        return isDateType(getValueType());
    }

    private static boolean isDateType(Type t) {
        // A DatabaseClass or a null type is never a date.
        return t instanceof Class<?> && Date.class.isAssignableFrom((Class<?>) t);
    }

    // --- category ---

    public Category getCategory() {
        if (category == null) {
            // The descriptor wins when both a descriptor and Java types are set.
            category = typeDescriptor != null ? categoryFromDescriptor() : categoryFromTypes();
        }
        return category;
    }

    public boolean isReference() {
        return getCategory().isReference;
    }

    public boolean isCollection() {
        return getCategory().isCollection;
    }

    private Category categoryFromTypes() {
        Type t = getType();
        // A generic access class counts as a reference, and an array of one counts as an array of
        // references.
        if (t instanceof DatabaseClass) {
            return ((DatabaseClass) t).isArray() ? Category.ARRAY_REFERENCES : Category.SINGLE_REFERENCE;
        }
        // Null or any non-Class type counts as PRIMITIVE.
        if (!(t instanceof Class<?>)) {
            return Category.PRIMITIVE;
        }
        Class<?> c = (Class<?>) t;
        // Map is tested before Collection, so a class that is both counts as a map.
        if (Map.class.isAssignableFrom(c)) {
            return Category.ofMap(isReferenceType(getValueOrKeyType()), isReferenceType(getValueType()));
        }
        if (Collection.class.isAssignableFrom(c)) {
            return isReferenceType(getValueOrKeyType()) ? Category.COLLECTION_REFERENCES : Category.COLLECTION_PRIMITIVES;
        }
        if (c.isArray()) {
            Class<?> component = c.getComponentType();
            // Object[] counts as an array of references, as does an array of entities. An array of
            // arrays does not.
            return component == Object.class || isReferenceType(component) ? Category.ARRAY_REFERENCES : Category.ARRAY_PRIMITIVES;
        }
        return isReferenceType(c) ? Category.SINGLE_REFERENCE : Category.PRIMITIVE;
    }

    private static boolean isReferenceType(Type t) {
        if (t instanceof DatabaseClass) {
            return true;
        }
        if (t instanceof Class<?>) {
            Class<?> c = (Class<?>) t;
            // The class must be enhanced (PersistenceCapable) or carry @Entity.
            return PersistenceCapable.class.isAssignableFrom(c) || c.isAnnotationPresent(Entity.class);
        }
        return false;
    }

    /**
     * Decides the category from the descriptor without loading any class but the JDK's own
     * collection and map classes; whether a class is an entity is asked of the enhancer when the
     * declaring class comes from it, else of the loaded class.
     */
    private Category categoryFromDescriptor() {
        GenericTypeMetaData t = parsedType();
        if (t.isArray()) {
            GenericTypeMetaData component = t.getComponentType();
            // For example, "[La/B;" is ARRAY_REFERENCES when a.B is an entity. "[[La/B;" and "[I"
            // are ARRAY_PRIMITIVES.
            return !component.isArray() && !component.isPrimitive()
                    && (Object.class.getName().equals(component.getClassName()) || isEntity(component.getClassName()))
                    ? Category.ARRAY_REFERENCES : Category.ARRAY_PRIMITIVES;
        }
        if (t.isPrimitive()) {
            return Category.PRIMITIVE;
        }
        // Only java.* classes are loaded here. Other classes are left to isEntity.
        Class<?> jdkClass = jdkClass(t.getClassName());
        if (jdkClass != null && Map.class.isAssignableFrom(jdkClass)) {
            return Category.ofMap(isEntity(elementOrKey(t)), isEntity(mapValue(t)));
        }
        if (jdkClass != null && Collection.class.isAssignableFrom(jdkClass)) {
            return isEntity(elementOrKey(t)) ? Category.COLLECTION_REFERENCES : Category.COLLECTION_PRIMITIVES;
        }
        // A JDK class that is neither a map nor a collection, such as String, is PRIMITIVE.
        return jdkClass == null && isEntity(t.getClassName()) ? Category.SINGLE_REFERENCE : Category.PRIMITIVE;
    }

    private boolean isEntity(GenericTypeMetaData t) {
        // Null (no element or value type) counts as no entity.
        return t != null && !t.isArray() && !t.isPrimitive() && isEntity(t.getClassName());
    }

    private boolean isEntity(String className) {
        // java.* and javax.* classes are never entities and are not resolved.
        if (className.startsWith("java.") || className.startsWith("javax.")) {
            return false;
        }
        // At enhancement time the enhancer answers, so the class need not be loaded.
        if (declaringClass instanceof EnhancerClassMetaData
                && ((EnhancerClassMetaData) declaringClass).metaInfo() != null) {
            EnhancerClassMetaData ecmd = (EnhancerClassMetaData) declaringClass;
            try {
                // Only a definite yes counts; an undefined answer is treated as no.
                return ecmd.metaInfo().resolveClassMetaData(ecmd.getLoader(), className).isEntity().definitelyTrue();
            } catch (RuntimeException e) {
                // a class the enhancer cannot read is no entity
                return false;
            }
        }
        try {
            // Outside the enhancer, the class is loaded and tested as in categoryFromTypes.
            return isReferenceType(new GenericTypeMetaData(className).getRuntimeClass());
        } catch (ClassNotFoundException e) {
            return false;
        } catch (LinkageError e) {
            // A class that is found but fails to load or link also counts as no entity.
            return false;
        }
    }

    /**
     * The JDK class of that name (java.* only), or null.
     */
    private static Class<?> jdkClass(String className) {
        if (!className.startsWith("java.")) {
            return null;
        }
        try {
            // Passing false means the class is not initialized, so its static initializers do not
            // run.
            return Class.forName(className, false, AttributeMetaData.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Parses the signature; a signature this parser does not follow (wildcards, type variables)
     * falls back to the erased descriptor the enhancer keeps.
     */
    private GenericTypeMetaData parsedType() {
        try {
            return SerializationUtil.getGenericType(typeDescriptor);
        } catch (RuntimeException e) {
            if (this instanceof EnhancerAttributeMetaData
                    && ((EnhancerAttributeMetaData) this).getEnhancerType() != null) {
                // With the erased descriptor a List<T> stays a List, but its element becomes
                // Object.
                return SerializationUtil.getGenericType(((EnhancerAttributeMetaData) this).getEnhancerType().getDescriptor());
            }
            // As a last resort the attribute is treated as Object, which gives category PRIMITIVE.
            return new GenericTypeMetaData(Object.class.getName());
        }
    }

    private static GenericTypeMetaData elementOrKey(GenericTypeMetaData t) {
        if (t.isArray()) {
            return t.getComponentType();
        }
        if (t.isPrimitive()) {
            return null;
        }
        Class<?> jdkClass = jdkClass(t.getClassName());
        if (jdkClass == null || !(Map.class.isAssignableFrom(jdkClass) || Collection.class.isAssignableFrom(jdkClass))) {
            return null;
        }
        List<GenericTypeMetaData> args = t.getGenericArguments();
        // A raw collection or map gives Object as element or key, and isEntity rejects Object.
        return args.isEmpty() ? new GenericTypeMetaData(Object.class.getName()) : args.get(0);
    }

    private static GenericTypeMetaData mapValue(GenericTypeMetaData t) {
        if (t.isArray() || t.isPrimitive()) {
            return null;
        }
        Class<?> jdkClass = jdkClass(t.getClassName());
        if (jdkClass == null || !Map.class.isAssignableFrom(jdkClass)) {
            return null;
        }
        List<GenericTypeMetaData> args = t.getGenericArguments();
        // With fewer than two type arguments, the value type is Object.
        return args.size() < 2 ? new GenericTypeMetaData(Object.class.getName()) : args.get(1);
    }

    /**
     * Loads the class through the context class loader; a type that cannot be loaded gives Object.
     */
    private static Type load(GenericTypeMetaData t) {
        if (t == null) {
            return null;
        }
        try {
            return t.getRuntimeClass();
        } catch (ClassNotFoundException e) {
            // A missing class gives Object rather than null, so the getter caches it and does not
            // retry.
            return Object.class;
        }
    }

    // --- id, version, access ---

    public boolean isId() {
        return id;
    }

    public void setId(boolean id) {
        this.id = id;
    }

    public boolean isVersion() {
        return version;
    }

    public void setVersion(boolean version) {
        this.version = version;
    }

    /**
     * @param explicit true when the member itself carries @Access
     */
    public void setAccessType(AccessType accessType, boolean explicit) {
        this.accessType = accessType;
        this.explicitAccessType = explicit;
    }

    public AccessType getAccessType() {
        return accessType;
    }

    /**
     * True when the member declares the given access type itself.
     */
    public boolean isExplicityAccessType(AccessType accessType) {
        // False when the access type is only inherited from the class, even if it is equal.
        return explicitAccessType && this.accessType == accessType;
    }

    /**
     * Fields, and attributes of generic access, which have no accessors.
     */
    public boolean isField() {
        // A null access type, as under generic access, counts as a field.
        return accessType != AccessType.PROPERTY;
    }

    public boolean isProperty() {
        return accessType == AccessType.PROPERTY;
    }

    // --- mapping ---

    public AttributeMapping getMapping() {
        return mapping;
    }

    public void setMapping(AttributeMapping mapping) {
        this.mapping = mapping;
    }

    /**
     * Cascade bits: persist 1, remove 2, refresh 4, detach 8, merge 16.
     */
    public int getCascadeBitmap() {
        return mapping == null ? 0 : mapping.getCascadeBitmap();
    }

    public boolean isCascade(int cascadeType) {
        // True when any of the given bits is set. For example, isCascade(CASCADE_PERSIST |
        // CASCADE_MERGE) is true for a cascade of {MERGE}.
        return (getCascadeBitmap() & cascadeType) != 0;
    }

    /**
     * The mapping's fetch type; without a mapping annotation single references are fetched
     * eagerly (the JPA default for to-one relations) and nothing else is.
     */
    public boolean isEagerFetch() {
        if (mapping != null) {
            // An explicit mapping decides even for collections, so @OneToMany(fetch=EAGER) gives
            // true.
            return mapping.getFetch() == FetchType.EAGER;
        }
        return getCategory() == Category.SINGLE_REFERENCE;
    }

    public EnumType getValueEnumType() {
        return valueEnumType;
    }

    public void setValueEnumType(EnumType valueEnumType) {
        this.valueEnumType = valueEnumType;
    }

    public EnumType getKeyEnumType() {
        return keyEnumType;
    }

    public void setKeyEnumType(EnumType keyEnumType) {
        this.keyEnumType = keyEnumType;
    }

    /**
     * Descriptors of the JPA annotations on the member, or null when it has none.
     */
    public Set<String> getJpaAnnotations() {
        return jpaAnnotations;
    }

    public void setJpaAnnotations(Set<String> jpaAnnotations) {
        this.jpaAnnotations = jpaAnnotations;
    }

    // --- run time ---

    public int getAbsAttributeNo() {
        return absAttrNo;
    }

    public void setAbsAttrNo(int absAttrNo) {
        this.absAttrNo = absAttrNo;
    }

    public UserSchemaField getUserSchemaField() {
        return userSchemaField;
    }

    public void setUserSchemaField(UserSchemaField userSchemaField) {
        this.userSchemaField = userSchemaField;
    }

    public UserSchemaField getValuesUserSchemaField() {
        return valuesUserSchemaField;
    }

    public void setValuesUserSchemaField(UserSchemaField valuesUserSchemaField) {
        this.valuesUserSchemaField = valuesUserSchemaField;
    }

    public String toString() {
        // Shows the category only once it has been computed; toString never computes it.
        return name + (typeDescriptor != null ? ":" + typeDescriptor : "")
                + (category != null ? "[" + category + "]" : "");
    }
}
