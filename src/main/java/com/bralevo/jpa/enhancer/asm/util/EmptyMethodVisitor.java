package com.bralevo.jpa.enhancer.asm.util;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.commons.EmptyVisitor;

/**
 * A MethodVisitor that ignores everything; subclasses override the events they need. The annotation
 * visitors it returns are new empty visitors.
 */
public class EmptyMethodVisitor extends EmptyVisitor implements MethodVisitor {

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        return new EmptyAnnotationVisitor();
    }

    @Override
    public AnnotationVisitor visitAnnotationDefault() {
        // Default values and parameter annotations are ignored the same way and never routed
        // through this visitor.
        return new EmptyAnnotationVisitor();
    }

    @Override
    public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
        return new EmptyAnnotationVisitor();
    }
}
