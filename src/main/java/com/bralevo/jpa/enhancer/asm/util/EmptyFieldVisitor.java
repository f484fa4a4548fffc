package com.bralevo.jpa.enhancer.asm.util;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.commons.EmptyVisitor;

/**
 * A FieldVisitor that ignores everything; subclasses override the events they need. The annotation
 * visitors it returns are new empty visitors.
 */
public class EmptyFieldVisitor extends EmptyVisitor implements FieldVisitor {

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        // EmptyVisitor would return itself, routing annotation values into a subclass's overrides.
        return new EmptyAnnotationVisitor();
    }

}
