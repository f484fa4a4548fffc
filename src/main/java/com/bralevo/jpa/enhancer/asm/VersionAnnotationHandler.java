/*
 * Generates the bodies of _vjpaSetVersion(int) and _vjpaGetVersion() for the version attribute
 * declared on the class, converting between int and the attribute's own type. A field-mapped
 * attribute is read or written directly as a field. Otherwise it is read through its original
 * getter and written through the prefixed original setter. Integer and Long values are boxed when
 * written, and null-checked and unboxed when read. Long values are narrowed with L2I, and int
 * values pass through unchanged. With no declared version attribute, the setter does nothing and
 * the getter returns 0.
 */
package com.bralevo.jpa.enhancer.asm;

import static org.objectweb.asm.Opcodes.*;

import com.bralevo.jpa.core.metadata.AttributeMetaData;
import com.bralevo.jpa.core.metadata.EnhancerAttributeMetaData;
import com.bralevo.jpa.core.metadata.EnhancerClassMetaData;
import com.bralevo.jpa.enhancer.prototype.MethodInjectionHandler;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

public class VersionAnnotationHandler {
    public static class Setter implements MethodInjectionHandler {
        @Override
        public void inject(MethodVisitor mv, EnhancerClassMetaData classMetaData) {
            injectSetter(mv, classMetaData);
        }
    }

    /**
     * Loads this and the int argument and converts the argument to the attribute type before the
     * store; a maximum stack of 3 covers this plus a two-slot long.
     */
    public static void injectSetter(MethodVisitor mv, EnhancerClassMetaData classMetaData) {
        EnhancerAttributeMetaData version = classMetaData.getDeclaredVersionAttribute();
        if (version != null) {
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ILOAD, 1);
            injectCastToVersionFieldsType(mv, version);
            injectAttributeSetter(version, classMetaData.getInternalName(), mv);
            mv.visitInsn(RETURN);
            mv.visitMaxs(3, 3);
        } else {
            mv.visitInsn(RETURN);
            mv.visitMaxs(2, 2);
        }
    }


    public static class Getter implements MethodInjectionHandler {
        @Override
        public void inject(MethodVisitor mv, EnhancerClassMetaData classMetaData) {
            injectGetter(mv, classMetaData);
        }
    }


    /**
     * implements {@link com.bralevo.jpa.core.PersistenceCapable#_vjpaGetVersion()}
     */
    public static void injectGetter(MethodVisitor mv, EnhancerClassMetaData classMetaData) {
        EnhancerAttributeMetaData version = classMetaData.getDeclaredVersionAttribute();
        if (version != null) {
            mv.visitVarInsn(ALOAD, 0);
            injectAttributeGetter(version, classMetaData.getInternalName(), mv);
            injectReturnInt(mv, version);
        } else {
            // With no declared version attribute, the getter reports 0.
            mv.visitIntInsn(BIPUSH, 0);
            mv.visitInsn(IRETURN);
            mv.visitMaxs(1, 2);
        }
    }

    /**
     * Expects this on the stack and replaces it with the attribute value, either by GETFIELD or by
     * a no-argument call to the original getter.
     */
    private static void injectAttributeGetter(EnhancerAttributeMetaData attribute, String internalName, MethodVisitor mv) {
        if (attribute.isField()) {
            mv.visitFieldInsn(GETFIELD,
                    internalName,
                    attribute.getName(),
                    attribute.getEnhancerType().getDescriptor());
        } else {
            mv.visitMethodInsn(INVOKEVIRTUAL,
                    internalName,
                    attribute.getOriginalGetter().getName(),
                    Type.getMethodDescriptor(attribute.getEnhancerType(), new Type[0]));
        }

    }

    /**
     * Expects this and a value of the attribute's type on the stack; a property-style attribute is
     * written through the setter name passed through EntityReflector.prefixWithOriginal.
     */
    private static void injectAttributeSetter(EnhancerAttributeMetaData attribute, String internalName, MethodVisitor mv) {
        if (attribute.isField()) {
            mv.visitFieldInsn(PUTFIELD,
                    internalName,
                    attribute.getName(),
                    attribute.getEnhancerType().getDescriptor());
        } else {
            mv.visitMethodInsn(INVOKEVIRTUAL,
                    internalName,
                    EntityReflector.prefixWithOriginal(attribute.getOriginalSetter().getName()),
                    Type.getMethodDescriptor(Type.VOID_TYPE, new Type[] {attribute.getEnhancerType()}));
        }
    }


    /**
     * Turns the attribute value on the stack into the int return value. A boxed Integer or Long
     * that is null returns 0; otherwise it is read a second time and unboxed. L2I keeps the low 32
     * bits, so 5000000000L returns 705032704.
     */
    private static void injectReturnInt(MethodVisitor mv, EnhancerAttributeMetaData attribute) {
        if (Type.getType(Integer.class).equals(attribute.getEnhancerType())) {
            Label elseLabel = injectNullValueCheck(mv, attribute);
            mv.visitLabel(elseLabel);
            mv.visitVarInsn(ALOAD, 0);
            injectAttributeGetter(attribute, attribute.getDeclaringClass().getInternalName(), mv);
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Integer", "intValue", "()I");
        } else if (Type.getType(Long.class).equals(attribute.getEnhancerType())) {
            Label elseLabel = injectNullValueCheck(mv, attribute);
            mv.visitLabel(elseLabel);
            mv.visitVarInsn(ALOAD, 0);
            injectAttributeGetter(attribute, attribute.getDeclaringClass().getInternalName(), mv);
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Long", "longValue", "()J");
            mv.visitInsn(L2I);
        } else if (Type.LONG_TYPE == attribute.getEnhancerType()) {
            mv.visitInsn(L2I);
        }
        mv.visitInsn(IRETURN);
        Label end = new Label();
        mv.visitLabel(end);
        mv.visitMaxs(3, 3);
    }

    /**
     * Consumes the reference on top of the stack and returns 0 if it is null; otherwise it jumps
     * to the returned label, which the caller must place before the non-null path.
     */
    private static Label injectNullValueCheck(MethodVisitor mv, AttributeMetaData attribute) {
        Label thenLabel = new Label();
        Label elseLabel = new Label();
        mv.visitJumpInsn(IFNONNULL, elseLabel);
        mv.visitLabel(thenLabel);
        mv.visitInsn(ICONST_0);
        mv.visitInsn(IRETURN);
        return elseLabel;
    }


    /**
     * Converts the int argument: Integer.valueOf for Integer, I2L then Long.valueOf for Long, I2L
     * for long, and nothing for int.
     */
    private static void injectCastToVersionFieldsType(MethodVisitor mv, EnhancerAttributeMetaData attribute) {
        if (Type.getType(Integer.class).equals(attribute.getEnhancerType())) {
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;");
        } else if (Type.getType(Long.class).equals(attribute.getEnhancerType())) {
            mv.visitInsn(I2L);
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;");
        } else if (Type.LONG_TYPE == attribute.getEnhancerType()) {
            mv.visitInsn(I2L);
        }
    }
}
