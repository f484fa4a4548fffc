/*
 * Emits the body of a generated method that returns, as a constant int, how many attributes of the
 * enhanced class are neither id nor version, counted while the enhancer runs rather than when the
 * method is called.
 */
package com.bralevo.jpa.enhancer.asm;

import com.bralevo.jpa.core.metadata.EnhancerAttributeMetaData;
import com.bralevo.jpa.core.metadata.EnhancerClassMetaData;
import com.bralevo.jpa.enhancer.prototype.MethodInjectionHandler;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Method injectors that generate attribute information methods.
 */
public class AttributeInfoMethodInjector {

    /**
     * Returns the number of declared attributes that are neither id nor version attributes.
     */
    public static class DeclaredAttributeCount implements MethodInjectionHandler {
        @Override
        public void inject(MethodVisitor mv, EnhancerClassMetaData classMetaData) {
            int count = 0;
            for (EnhancerAttributeMetaData fieldInfo : classMetaData.getAttributes_Enhancer()) {
                // For example, attributes id, version, name and price give a count of 2.
                if (!fieldInfo.isId() && !fieldInfo.isVersion()) {
                    count++;
                }
            }
            // SIPUSH carries a signed 16-bit operand, which holds counts up to 32767.
            mv.visitIntInsn(Opcodes.SIPUSH, count);
            mv.visitInsn(Opcodes.IRETURN);
            // A maximum stack depth of 1 covers the single pushed int.
            mv.visitMaxs(1, 1);
        }
    }
}
