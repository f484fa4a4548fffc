/*
 * Static helpers that build BaseResultType values, filling in a null element type and, when only a
 * Java type is given, choosing the category from that type.
 */
package com.bralevo.query.ast.types;

import com.bralevo.jpa.core.metadata.AttributeMetaData;

import java.lang.reflect.Type;
import java.util.Date;

public class ResultTypeFactory {
  public static <T> BaseResultType base(Type type, AttributeMetaData.Category category, Type elementType) {
    return new BaseResultType(type, category, elementType);
  }

  public static <T> BaseResultType base(Type type, AttributeMetaData.Category category) {
    return base(type, category, null);
  }

  public static <T> BaseResultType base(Type type) {
    // Example: base(Integer.class) gets category PRIMITIVE because Integer is a Number, while
    // base(java.util.List.class) gets SINGLE_REFERENCE.
    return base(type, isPrimitive(type) ? AttributeMetaData.Category.PRIMITIVE : AttributeMetaData.Category.SINGLE_REFERENCE);
  }

  private static boolean isPrimitive(Type type) {
    // Only a plain Class can count as primitive; any other Type, such as a parameterized type,
    // falls through to false.
    if (type instanceof Class<?>) {
      Class<?> clazz = (Class<?>) type;
      // Counts as primitive here: Java primitives, String, Boolean, and any subclass of Number or
      // Date.
      if (clazz.isPrimitive() || clazz == String.class || Date.class.isAssignableFrom(clazz) || Number.class.isAssignableFrom(clazz) || clazz == Boolean.class) {
        return true;
      }
    }
    return false;
  }

  private ResultTypeFactory() {
  }
}
