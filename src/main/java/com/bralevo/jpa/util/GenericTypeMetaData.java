/*
 * Describes a Java type in one of three forms, decided by which field is set: a primitive when
 * primitive is non-null, an array when componentType is non-null, otherwise a named class that may
 * carry generic arguments. isPrimitive and isArray read those fields rather than className,
 * getRuntimeClass turns the description into a loaded Class, and toString prints it in a
 * source-like form.
 */
package com.bralevo.jpa.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * A type parsed from a JVM descriptor or generic signature by SerializationUtil.getTypeMetaData:
 * a primitive, a class with its generic arguments, or an array ("[") of a component type.
 */
public class GenericTypeMetaData implements Serializable {

    private static final long serialVersionUID = 3360815546131541652L;

    /**
     * Shared instances for the primitive types, built through the private constructor, so each
     * className is the primitive's name, for example "int".
     */
    public static final GenericTypeMetaData VOID = new GenericTypeMetaData(Void.TYPE);
    public static final GenericTypeMetaData INTEGER = new GenericTypeMetaData(Integer.TYPE);
    public static final GenericTypeMetaData LONG = new GenericTypeMetaData(Long.TYPE);
    public static final GenericTypeMetaData BOOLEAN = new GenericTypeMetaData(Boolean.TYPE);
    public static final GenericTypeMetaData FLOAT = new GenericTypeMetaData(Float.TYPE);
    public static final GenericTypeMetaData DOUBLE = new GenericTypeMetaData(Double.TYPE);
    public static final GenericTypeMetaData BYTE = new GenericTypeMetaData(Byte.TYPE);
    public static final GenericTypeMetaData SHORT = new GenericTypeMetaData(Short.TYPE);
    public static final GenericTypeMetaData CHARACTER = new GenericTypeMetaData(Character.TYPE);

    /**
     * Dotted class name, the primitive's name, or "[" for an array.
     */
    private final String className;
    private final Class<?> primitive;
    private final GenericTypeMetaData componentType;
    /**
     * Starts as the shared immutable empty list; setGenericArguments replaces the reference rather
     * than adding to it.
     */
    private List<GenericTypeMetaData> genericArguments = Collections.emptyList();

    private GenericTypeMetaData(Class<?> primitive) {
        this.className = primitive.getName();
        this.primitive = primitive;
        this.componentType = null;
    }

    public GenericTypeMetaData(String className) {
        this(className, null);
    }

    /**
     * @param className "[" for an array of componentType
     */
    public GenericTypeMetaData(String className, GenericTypeMetaData componentType) {
        // An array is told apart by componentType alone, so isArray does not look at the "[" in
        // className.
        this.className = className;
        this.primitive = null;
        this.componentType = componentType;
    }

    public String getClassName() {
        return className;
    }

    public boolean isPrimitive() {
        return primitive != null;
    }

    public boolean isArray() {
        return componentType != null;
    }

    public GenericTypeMetaData getComponentType() {
        return componentType;
    }

    public List<GenericTypeMetaData> getGenericArguments() {
        return genericArguments;
    }

    public void setGenericArguments(List<GenericTypeMetaData> genericArguments) {
        this.genericArguments = genericArguments;
    }

    /**
     * Loads the class through the context class loader (arrays through their component).
     */
    public Class<?> getRuntimeClass() throws ClassNotFoundException {
        if (primitive != null) {
            return primitive;
        }
        if (componentType != null) {
            // A zero-length array of the component's class yields the array class, for example
            // String[].class for a component "java.lang.String"; nested arrays recurse once per
            // dimension.
            return java.lang.reflect.Array.newInstance(componentType.getRuntimeClass(), 0).getClass();
        }
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // Passing false loads the class without running its static initializers; this class's own
        // loader is used when the thread has no context loader.
        return Class.forName(className, false, cl != null ? cl : GenericTypeMetaData.class.getClassLoader());
    }

    public String toString() {
        if (componentType != null) {
            return componentType + "[]";
        }
        // Arguments print with the list's brackets, so List of String gives
        // "java.util.List[java.lang.String]"; an array's own generic arguments are not printed.
        return genericArguments.isEmpty() ? className : className + genericArguments;
    }
}
