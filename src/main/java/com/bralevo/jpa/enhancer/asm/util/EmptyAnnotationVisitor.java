package com.bralevo.jpa.enhancer.asm.util;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.commons.EmptyVisitor;

/**
 * A AnnotationVisitor that ignores everything; subclasses override the events they need. Nested
 * visitors it returns ignore everything as well.
 */
public class EmptyAnnotationVisitor extends EmptyVisitor implements AnnotationVisitor {
}
