package com.bralevo.jpa.enhancer.asm;

import com.bralevo.jpa.annotations.Indexes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.EmbeddedId;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MapKey;
import javax.persistence.MapKeyEnumerated;
import javax.persistence.MapKeyTemporal;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.Transient;
import javax.persistence.Version;

import org.objectweb.asm.Type;

/**
 * Utility class helping out with JPA annotations
 *
 */
public class JpaAnnotations {

    public final static String ID_ANN_DESC = Type.getDescriptor(Id.class);
    public static final String VERSION_ANN_DESC = Type.getDescriptor(Version.class);
    public static final String TRANSIENT_ANN_DESC = Type.getDescriptor(Transient.class);
    public static final String ENTITY_ANN_DESC = Type.getDescriptor(javax.persistence.Entity.class);
    public static final String ACCESS_ANN_DESC = Type.getDescriptor(Access.class);
    public static final String ENUMERATED_ANN_DESC = Type.getDescriptor(Enumerated.class);
    public static final String MAP_KEY_ENUMERATED_ANN_DESC = Type.getDescriptor(MapKeyEnumerated.class);
    public static final String INDEX_ANN_DESC = Type.getDescriptor(com.bralevo.jpa.annotations.Index.class);
    public static final String INDEXES_ANN_DESC = Type.getDescriptor(Indexes.class);
    public static final String NAMED_QUERY_DESC = Type.getDescriptor(NamedQuery.class);
    public static final String NAMED_QUERIES_DESC = Type.getDescriptor(NamedQueries.class);
    public static final String ONE_TO_ONE_ANN_DESC = Type.getDescriptor(OneToOne.class);
    public static final String MANY_TO_ONE_ANN_DESC = Type.getDescriptor(ManyToOne.class);
    public static final String ONE_TO_MANY_ANN_DESC = Type.getDescriptor(OneToMany.class);
    public static final String MANY_TO_MANY_ANN_DESC = Type.getDescriptor(ManyToMany.class);
    public static final String BASIC_ANN_DESC = Type.getDescriptor(Basic.class);
    /**
     * Descriptor sets are filled once in the static initializer and only read afterwards.
     */
    private static Set<String> accessTypeQualifiers;
    private static Set<String> mappingAnnotations;

    static {
        accessTypeQualifiers = new HashSet<String>();
        // The presence of any of these annotations on a field or getter decides the access type;
        // Transient is left out on purpose because it does not qualify.
        accessTypeQualifiers.addAll(Arrays.asList(
                Type.getDescriptor(javax.persistence.Access.class),
                Type.getDescriptor(javax.persistence.Basic.class),
                Type.getDescriptor(javax.persistence.Embedded.class),
                Type.getDescriptor(ElementCollection.class),
                Type.getDescriptor(Id.class),
                Type.getDescriptor(EmbeddedId.class),
                Type.getDescriptor(Version.class),
                Type.getDescriptor(Enumerated.class),
                Type.getDescriptor(MapKeyEnumerated.class),
                Type.getDescriptor(Temporal.class),
                Type.getDescriptor(MapKeyTemporal.class),
                Type.getDescriptor(Column.class),
                Type.getDescriptor(ManyToMany.class),
                Type.getDescriptor(ManyToOne.class),
                Type.getDescriptor(OneToMany.class),
                Type.getDescriptor(OneToOne.class),
                Type.getDescriptor(OrderBy.class),
                Type.getDescriptor(MapKey.class),
                Type.getDescriptor(GeneratedValue.class),
                Type.getDescriptor(SequenceGenerator.class),
                Type.getDescriptor(TableGenerator.class)));

        // Only the four relationship annotations count as mappings.
        mappingAnnotations = new HashSet<String>();
        mappingAnnotations.addAll(Arrays.asList(
                Type.getDescriptor(javax.persistence.ManyToMany.class),
                Type.getDescriptor(javax.persistence.ManyToOne.class),
                Type.getDescriptor(javax.persistence.OneToMany.class),
                Type.getDescriptor(javax.persistence.OneToOne.class)));
    }

    /**
     * Whether the annotation is a qualifying access type annotation
     *
     * @param desc the annotation description
     * @return true, if it is a qualifying access type annotation
     */
    public static boolean isQualifyingAccessType(String desc) {
        return accessTypeQualifiers.contains(desc);
    }

    /**
     * Whether the annotation is a transient annotation
     *
     * @param desc the annotation description
     * @return true, if it is a transient annotation
     */
    public static boolean isTransientAnnotation(String desc) {
        return TRANSIENT_ANN_DESC.equals(desc);
    }

    /**
     * Whether the annotation is an Entity annotation
     *
     * @param desc the annotation description
     * @return true, if it is an entity annotation
     */
    public static boolean isEntityAnnotation(String desc) {
        return ENTITY_ANN_DESC.equals(desc);
    }

    /**
     * Whether the annotation is an Id annotation
     *
     * @param desc the annotation description
     * @return true, if it is an id annotation
     */
    public static boolean isIdAnnotation(String desc) {
        return ID_ANN_DESC.equals(desc);
    }

    /**
     * Whether the annotation is a Version annotation
     *
     * @param desc the annotation description
     * @return true, if it is a version annotation
     */
    public static boolean isVersionAnnotation(String desc) {
        return VERSION_ANN_DESC.equals(desc);
    }

    /**
     * Whether the annotation is an Access annotation
     *
     * @param desc the annotation description
     * @return true, if it is an Access annotation
     */
    public static boolean isAccessAnnotation(String desc) {
        return ACCESS_ANN_DESC.equals(desc);
    }

    /**
     * Whenther the annotation is a mapping type annotation
     *
     * @param desc the annotation description
     * @return true, if the annotation is a mapping type annotation
     */
    public static boolean isMappingAnnotation(String desc) {
        return mappingAnnotations.contains(desc);
    }

    /**
     * Whether the annotation is an enumerated annotation
     *
     * @param desc the annotation description
     * @return true, if the annotation is an enumerated annotation
     */
    public static boolean isEnumeratedAnnotation(String desc) {
        return ENUMERATED_ANN_DESC.equals(desc);
    }

    /**
     * Whether the annotation is a map key enumerated annotation
     *
     * @param desc the annotation description
     * @return true, if the annotation is a map key enumerated annotation
     */
    public static boolean isMapKeyEnumeratedAnnotation(String desc) {
        return MAP_KEY_ENUMERATED_ANN_DESC.equals(desc);
    }

    public static boolean isIndexAnnotation(String desc) {
        return INDEX_ANN_DESC.equals(desc);
    }

    public static boolean isIndexesAnnotation(String desc) {
        return INDEXES_ANN_DESC.equals(desc);
    }

    /**
     * Whether the described annotation is a NamedQuery annotation
     *
     * @param desc the annotation description
     * @return true, if the annotation is a NamedQuery annotation type
     */
    public static boolean isNamedQuery(String desc) {
        return NAMED_QUERY_DESC.equals(desc);
    }

    /**
     * Whether the described annotation is a NamedQueries annotation
     *
     * @param desc the annotation description
     * @return true, if the annotation is a NamedQueries annotation type
     */
    public static boolean isNamedQueries(String desc) {
        return NAMED_QUERIES_DESC.equals(desc);
    }

    /**
     * This is the same set as the access qualifiers, so annotations such as Entity, Transient and
     * NamedQuery are not counted as JPA annotations here.
     */
    public static boolean isJpaAnnotation(String desc) {
        return isQualifyingAccessType(desc);
    }

    /**
     * Whether the annotation is a Many To One Type Annotation
     *
     * @param desc the annotation description
     * @return true, if the annotation is a many to one annotation
     */
    public static boolean isManyToOneAnnotation(String desc) {
        return MANY_TO_ONE_ANN_DESC.equals(desc);
    }

    /**
     * Whether the annotation is a One To One Type Annotation
     *
     * @param desc the annotation description
     * @return true, if the annotation is a one to one annotation
     */
    public static boolean isOneToOneAnnotation(String desc) {
        return ONE_TO_ONE_ANN_DESC.equals(desc);
    }

    /**
     * Whether the annotation is a One To Many Type Annotation
     *
     * @param desc the annotation description
     * @return true, if the annotation is a one to many annotation
     */
    public static boolean isOneToManyAnnotation(String desc) {
        return ONE_TO_MANY_ANN_DESC.equals(desc);
    }

    /**
     * Whether the annotation is a Many To Many Type Annotation
     *
     * @param desc the annotation description
     * @return true, if the annotation is a many to many annotation
     */
    public static boolean isManyToManyAnnotation(String desc) {
        return MANY_TO_MANY_ANN_DESC.equals(desc);
    }

    /**
     * Whether the annotation is a Basic Type Annotation
     *
     * @param desc the annotation description
     * @return true, if the annotation is a basic annotation
     */
    public static boolean isBasicAnnotation(String desc) {
        return BASIC_ANN_DESC.equals(desc);
    }
}
