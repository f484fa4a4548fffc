/*
 * Checks every attribute of every mapped class in the metadata and throws
 * InvalidAnnotationUsageException at the first JPA annotation whose attribute type does not fit
 * it. check loops over classes and attributes and passes each attribute to checkAnnotation.
 * checkAnnotation picks a helper based on the annotation descriptor. The helpers cast the
 * attribute type to Class and look up entity classes by qualified name in the same metadata, so
 * that metadata must already hold every mapped class before check runs.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.core.exceptions.InvalidAnnotationUsageException;
import com.bralevo.jpa.core.metadata.AttributeMetaData;
import com.bralevo.jpa.core.metadata.ClassMetaData;
import com.bralevo.jpa.core.metadata.MetaData;
import com.bralevo.jpa.enhancer.asm.JpaAnnotations;
import com.bralevo.jpa.enhancer.asm.util.AsmUtils;
import com.bralevo.jpa.util.ClassUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Type;

/**
 * Implements various correctness checks for <b>all</b> mapped JPA entities. This is done by checking each combination of
 * annotation/attribute/class in the underlying {@link MetaData}.
 */
public class AnnotationChecker {

  /**
   * Returns normally only if no attribute fails; the first exception stops the whole walk.
   */
  public static void check(MetaData metaData) {

    for (ClassMetaData cm : metaData.getAllClassesUnsorted()) {
      for (AttributeMetaData am : cm.getAllAttributes()) {
        checkAnnotation(metaData, am);
      }
    }
  }


  private static void checkAnnotation(MetaData metaData, AttributeMetaData am) {

    Set<String> jpaAnnotations = am.getJpaAnnotations();

    // Attributes that carry no JPA annotations have nothing to check.
    if (jpaAnnotations == null) {
      return;
    }

    for (String annotationDesc : jpaAnnotations) {
      // The simple name is used only to build exception messages.
      String annotationSimpleName = getSimpleName(annotationDesc);

      // A single-valued relationship needs an entity type, or an interface or Object type, and
      // must not be an array or a Collection.
      if (JpaAnnotations.isOneToOneAnnotation(annotationDesc) || JpaAnnotations.isManyToOneAnnotation(annotationDesc)) {
        ensureAttributeIsEntity(metaData, am, annotationSimpleName);
        ensureAttributeIsNotArrayOrCollection(metaData, am, annotationSimpleName);

      } else if (JpaAnnotations.isOneToManyAnnotation(annotationDesc) ||
          JpaAnnotations.isManyToManyAnnotation(annotationDesc)) {
        // Annotations outside these four groups pass without any check.
        ensureAttributeIsEntityArrayOrCollectionOrMap(metaData, am, annotationSimpleName);

      } else if (JpaAnnotations.isBasicAnnotation(annotationDesc)) {
        checkBasic(metaData, am, annotationSimpleName);

      } else if (JpaAnnotations.isEnumeratedAnnotation(annotationDesc)) {
        checkEnumerated(metaData, am, annotationSimpleName);
      }
    }
  }


  private static void checkEnumerated(MetaData metaData, AttributeMetaData am, String annotationSimpleName) {

    Class attributeClass = (Class) am.getType();

    // Enum types pass, and so does any array, Collection or Map, whose element type is never
    // inspected. For example, a List field passes while a String field throws.
    if (attributeClass.isEnum()) {
      return;
    }

    if (attributeClass.isArray() || Collection.class.isAssignableFrom(attributeClass) ||
        Map.class.isAssignableFrom(attributeClass)) {
      return;
    }

    throw new InvalidAnnotationUsageException("'" + annotationSimpleName + "' annotation allowed only on enums: '" +
        am.getFullyQualifiedName() + "'");

  }


  private static String getSimpleName(String annotationDesc) {
    // ASM turns a descriptor such as Ljavax/persistence/Basic; into the internal name
    // javax/persistence/Basic, which is then handed to AsmUtils.getSimpleName.
    return AsmUtils.getSimpleName(Type.getType(annotationDesc).getInternalName());
  }

  // Note: for simplicity, only checking for *allowed* simple types. NOT all *forbidden* types.

  private static void checkBasic(MetaData metaData, AttributeMetaData am, String annotationSimpleName) {

    Class attributeClass = (Class) am.getType();

    // An entity type is rejected before any of the allowed-type checks run.
    if (metaData.getClassByQualifiedName(attributeClass.getName()) != null) {
      throw new InvalidAnnotationUsageException("'" + annotationSimpleName + "' annotation is not allowed on " +
          "entities: '" + am.getFullyQualifiedName() + "'");
    }

    if (attributeClass == String.class) {
      return;
    }

    if (attributeClass.isEnum()) {
      return;
    }

    // Covers int, boolean and the like, plus whatever ClassUtils.isPrimitiveWrapper accepts.
    if (attributeClass.isPrimitive() || ClassUtils.isPrimitiveWrapper(attributeClass)) {
      return;
    }

    if (attributeClass == BigDecimal.class || attributeClass == BigInteger.class) {
      return;
    }

    if (attributeClass == Date.class || attributeClass == Calendar.class || attributeClass == java.sql.Date.class || attributeClass == Time.class ||
        attributeClass == Timestamp.class) {
      return;
    }

    // Of all arrays, only those of byte, Byte, char or Character pass. For example, int[] falls
    // through and throws below.
    if (attributeClass.isArray()) {

      Class compType = attributeClass.getComponentType();

      if (compType == byte.class || compType == Byte.class || compType == char.class || compType == Character.class) {
        return;
      }
    }

    // Reached by any type not accepted above, for example a List or a non-entity class.
    throw new InvalidAnnotationUsageException("'" + annotationSimpleName + "' annotation not allowed on: '" +
        am.getFullyQualifiedName() + "'");
  }


  private static void ensureAttributeIsEntityArrayOrCollectionOrMap(MetaData metaData, AttributeMetaData am,
      String annotationSimpleName) {
    Class attributeClass = (Class) am.getType();

    // The type must be an array, a Collection or a Map; a single entity reference fails here.
    if (!(attributeClass.isArray() || Collection.class.isAssignableFrom(attributeClass) ||
        Map.class.isAssignableFrom(attributeClass))) {
      throw new InvalidAnnotationUsageException("'" + annotationSimpleName + "' annotation only allowed on " +
          "collections/arrays: '" + am.getFullyQualifiedName() + "'");
    }
    // getComponentType returns null for any non-array class, so only arrays reach the element
    // check.
    Class componentType = attributeClass.getComponentType();
    if (componentType == null) {
      // collections and maps carry no component type here, so their elements are not checked
      return;
    }

    // Arrays of an interface or of Object, for example Object[], are accepted without an entity
    // lookup.
    if (isUntyped(componentType)) {
      return;
    }

    // An array of a non-entity class, for example String[], throws.
    if (metaData.getClassByQualifiedName(componentType.getName()) == null) {
      throw new InvalidAnnotationUsageException("'" + annotationSimpleName + "' annotation not allowed on " +
          "non-entity arrays: '" + am.getFullyQualifiedName() + "'");
    }
  }


  private static void ensureAttributeIsNotArrayOrCollection(MetaData metaData, AttributeMetaData am,
      String annotationSimpleName) {

    Class attributeClass = (Class) am.getType();

    // Only arrays and Collections are rejected here; a Map type is not caught by this check.
    if (isArrayOrCollection(attributeClass)) {
      throw new InvalidAnnotationUsageException("'" + annotationSimpleName + "' annotation not allowed on " +
          "collections/arrays: '" + am.getFullyQualifiedName() + "'");
    }
  }


  private static void ensureAttributeIsEntity(MetaData metaData, AttributeMetaData am, String annotationSimpleName) {

    Class attributeClass = (Class) am.getType();

    // Interface and Object types skip the entity lookup. A Collection interface type such as List
    // also counts as untyped, so for one-to-one and many-to-one it is rejected only by
    // ensureAttributeIsNotArrayOrCollection.
    if (isUntyped(attributeClass)) {
      return;
    }

    if (metaData.getClassByQualifiedName(attributeClass.getName()) == null) {
      throw new InvalidAnnotationUsageException(
          "'" + annotationSimpleName + "' annotation not allowed on non-entity " + "attribute: '"
              + am.getFullyQualifiedName() + "'");
    }
  }


  private static boolean isUntyped(Class attributeClass) {
    return attributeClass.isInterface() || attributeClass == Object.class;
  }


  private static boolean isArrayOrCollection(Class attributeClass) {
    return attributeClass.isArray() || Collection.class.isAssignableFrom(attributeClass);
  }
}
