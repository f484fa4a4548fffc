package com.bralevo.jpa.enhancer.asm.util;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.commons.EmptyVisitor;

/**
 * A ClassVisitor that ignores everything; subclasses override the events they need. The nested
 * visitors it returns are new empty visitors, so events of fields, methods and annotations never
 * reach the overridden methods of this class.
 */
public class EmptyClassVisitor extends EmptyVisitor implements ClassVisitor {

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        // EmptyVisitor would return itself here. A new visitor keeps nested annotation events away
        // from this class's overrides.
        return new EmptyAnnotationVisitor();
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        return new EmptyFieldVisitor();
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Likewise, a fresh visitor keeps code and annotation events of methods from reaching
        // overrides here.
        return new EmptyMethodVisitor();
    }
}
