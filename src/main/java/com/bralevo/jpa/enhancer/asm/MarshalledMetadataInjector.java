/*
 * Emits a body that returns the class's marshalled metadata string as a constant fixed at
 * enhancement time. It uses one stack slot and no locals, because the target method is static and
 * takes no parameters.
 */
package com.bralevo.jpa.enhancer.asm;

import static org.objectweb.asm.Opcodes.*;

import com.bralevo.jpa.core.metadata.EnhancerClassMetaData;
import com.bralevo.jpa.enhancer.prototype.MethodInjectionHandler;

import org.objectweb.asm.MethodVisitor;

public class MarshalledMetadataInjector implements MethodInjectionHandler {
    @Override
    public void inject(MethodVisitor mv, EnhancerClassMetaData classMetaData) {
        mv.visitLdcInsn(classMetaData.getMarshalledMetaData());
        mv.visitInsn(ARETURN);
        mv.visitMaxs(1, 0);
    }
}
