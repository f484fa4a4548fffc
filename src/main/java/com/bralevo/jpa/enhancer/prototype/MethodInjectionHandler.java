/*
 * Contract for objects that write a whole method body for an entity.
 */
package com.bralevo.jpa.enhancer.prototype;

import com.bralevo.jpa.core.metadata.EnhancerClassMetaData;

import org.objectweb.asm.MethodVisitor;

public interface MethodInjectionHandler {

    void inject(MethodVisitor mv, EnhancerClassMetaData entity);
}
