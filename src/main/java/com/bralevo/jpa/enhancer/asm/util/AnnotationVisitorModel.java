/*
 * Records an annotation's element values into a map as ASM visits them, so that callers can read
 * them back by element name after the visit ends. Nested annotations and arrays get their own
 * child model, and each child writes itself into its parent when ASM calls its visitEnd. The
 * parent therefore holds a child's value only once that child has been fully visited.
 */
package com.bralevo.jpa.enhancer.asm.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Type;

/**
 * This class is a "data structure" that caches all attributes present in an annotation.
 */
public class AnnotationVisitorModel implements AnnotationVisitor {

    /**
     * Holds each element name mapped to a plain value, an enum constant, a finished nested model
     * or a built array.
     */
    public final Map<String, Object> attributes = new HashMap<String, Object>();
    /**
     * Collects unnamed element values while this model stands for an array, and the array child
     * turns them into a Java array at its end.
     */
    protected final List<Object> arrayAttributes = new ArrayList<Object>();

    public boolean visitingArray() {
        return false;
    }

    @Override
    public void visit(final String name, final Object value) {
        // Array elements arrive with a null name, so they are appended in order instead of being
        // put into the map.
        if (visitingArray()) {
            arrayAttributes.add(value);
        } else {
            attributes.put(name, value);
        }
    }

    /**
     * Unchecked cast in which the caller picks T, so a wrong T fails only where the result is
     * used. Returns null for an element that was never visited, and ASM does not visit elements
     * left at their declared default.
     */
    public <T> T get(final String name) {
        return (T) attributes.get(name);
    }

    @Override
    public AnnotationVisitor visitAnnotation(final String name, final String desc) {
        final AnnotationVisitorModel parent = this;
        return new AnnotationVisitorModel() {
            @Override
            public void visitEnd() {
                super.visitEnd();
                // Inside an array this nested annotation becomes the next element, otherwise it is
                // stored under its own element name.
                if (parent.visitingArray()) {
                    parent.arrayAttributes.add(this);
                } else {
                    parent.attributes.put(name, this);
                }
            }
        };
    }

    @Override
    public AnnotationVisitor visitArray(final String name) {
        final AnnotationVisitorModel parent = this;
        return new AnnotationVisitorModel() {
            @Override
            public boolean visitingArray() {
                return true;
            }

            @Override
            public void visitEnd() {
                super.visitEnd();
                // An empty array stores nothing, so get returns null for it. For {"a","b"} the
                // first element is a String, so a String[2] holding "a","b" is stored under the
                // array's name.
                if (!arrayAttributes.isEmpty()) {
                    Object array = Array.newInstance(arrayAttributes.get(0).getClass(), arrayAttributes.size());
                    arrayAttributes.toArray((Object[])array);
                    parent.attributes.put(name, array);
                }
            }
        };
    }

    @Override
    public void visitEnd() {

    }

    @Override
    public void visitEnum(String name, String desc, String value) {
        try {
            // Loads and initialises the enum class named by the descriptor through the context
            // class loader, and Enum.valueOf then throws IllegalArgumentException for an unknown
            // constant.
            Class<?> clazz = Class.forName(Type.getType(desc).getClassName(), true, Thread.currentThread()
                    .getContextClassLoader());
            Enum enumValue = Enum.valueOf((Class<Enum>)clazz, value);
            // Enum values inside an array come with a null name, which is why this checks the name
            // rather than visitingArray.
            if (name == null) {
                arrayAttributes.add(enumValue);
            } else {
                attributes.put(name, enumValue);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
