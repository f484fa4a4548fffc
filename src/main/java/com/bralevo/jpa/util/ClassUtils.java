package com.bralevo.jpa.util;

import com.bralevo.jpa.generic.DatabaseClass;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Helpers over java.lang.reflect.Type that also accept the generic access types (DatabaseClass),
 * which stand for entity classes that have no Java class.
 */
public class ClassUtils {

    /**
     * The Java class behind a type, or null for a DatabaseClass or a type variable.
     */
    private static Class<?> rawClass(Type type) {
        if (type instanceof Class<?>) {
            return (Class<?>) type;
        }
        // List<String> gives List.class. The type arguments are dropped.
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        // Every other Type has no raw class here, including GenericArrayType, wildcards and type
        // variables.
        return null;
    }

    /**
     * Fully qualified name: "java.lang.String", "int[]" for arrays, the entity's qualified name for
     * a DatabaseClass.
     */
    public static String getName(Type type) {
        if (type == null) {
            return null;
        }
        if (type instanceof DatabaseClass) {
            return ((DatabaseClass) type).getFullyQualifiedName();
        }
        Class<?> c = rawClass(type);
        if (c != null) {
            // Arrays are named by recursing over the component, so int[][] gives "int[][]" where
            // Class.getName would give "[[I".
            return c.isArray() ? getName(c.getComponentType()) + "[]" : c.getName();
        }
        // Type variables and generic array types fall back to their own toString.
        return type.toString();
    }

    public static String getSimpleName(Type type) {
        if (type instanceof DatabaseClass) {
            return ((DatabaseClass) type).getName();
        }
        Class<?> c = rawClass(type);
        // String.valueOf makes a null type give "null" instead of throwing.
        return c != null ? c.getSimpleName() : String.valueOf(type);
    }

    public static boolean isArray(Type type) {
        if (type instanceof DatabaseClass) {
            return ((DatabaseClass) type).isArray();
        }
        // This is checked before rawClass, which returns null for a generic array such as T[].
        if (type instanceof GenericArrayType) {
            return true;
        }
        Class<?> c = rawClass(type);
        return c != null && c.isArray();
    }

    /**
     * Primitive number types and subclasses of java.lang.Number.
     */
    public static boolean isNumber(Type type) {
        Class<?> c = rawClass(type);
        if (c == null) {
            return false;
        }
        if (c.isPrimitive()) {
            // byte, short, int, long, float and double count as numbers.
            return c != boolean.class && c != char.class && c != void.class;
        }
        return Number.class.isAssignableFrom(c);
    }

    /**
     * Like Class.isAssignableFrom; two DatabaseClasses are compared by their own rule, and a Java
     * class and a DatabaseClass are never assignable.
     */
    public static boolean isAssignableFrom(Type to, Type from) {
        if (to == null || from == null) {
            return false;
        }
        // If only one side is a DatabaseClass, the result is false.
        if (to instanceof DatabaseClass || from instanceof DatabaseClass) {
            return to instanceof DatabaseClass && from instanceof DatabaseClass
                    && ((DatabaseClass) to).isAssignableFrom((DatabaseClass) from);
        }
        Class<?> t = rawClass(to);
        Class<?> f = rawClass(from);
        // Only raw classes are compared, so List<String> and List<Integer> are assignable both
        // ways.
        return t != null && f != null && t.isAssignableFrom(f);
    }

    public static boolean isPrimitiveWrapper(Class<?> c) {
        return c == Boolean.class || c == Byte.class || c == Short.class || c == Integer.class
                || c == Long.class || c == Float.class || c == Double.class || c == Character.class;
    }

    /**
     * True when wrapper is the wrapper class of the primitive type, for example Integer for int.
     */
    public static boolean isWrapperFor(Type wrapper, Type primitive) {
        if (!(primitive instanceof Class<?>) || !((Class<?>) primitive).isPrimitive()) {
            return false;
        }
        // Compared by identity, which works because the wrapper is looked up as a Class constant.
        return wrapper != null && wrapper == wrapperOf((Class<?>) primitive);
    }

    private static Class<?> wrapperOf(Class<?> p) {
        if (p == boolean.class) return Boolean.class;
        if (p == byte.class) return Byte.class;
        if (p == short.class) return Short.class;
        if (p == int.class) return Integer.class;
        if (p == long.class) return Long.class;
        if (p == float.class) return Float.class;
        if (p == double.class) return Double.class;
        if (p == char.class) return Character.class;
        return null;
    }
}
