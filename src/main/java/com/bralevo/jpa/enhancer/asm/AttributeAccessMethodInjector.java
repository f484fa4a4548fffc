/*
 * Emits the instructions of two generated methods, each a chain of tests on one attribute number.
 * Each handler first subtracts the inherited count and keeps the result in a local. It then walks
 * the class's attributes in enhancer order, skipping id and version, and emits one equality test
 * per remaining attribute. A match reads or writes the attribute through
 * FieldInterceptorsClassVisitor's static helpers, converting values with box and unbox. A negative
 * result goes to the super entity's method, or throws for a top-level class. The handlers emit
 * neither visitCode nor visitEnd; they end with visitMaxs.
 */
package com.bralevo.jpa.enhancer.asm;

import static org.objectweb.asm.Opcodes.*;

import com.bralevo.jpa.core.metadata.EnhancerAttributeMetaData;
import com.bralevo.jpa.core.metadata.EnhancerClassMetaData;
import com.bralevo.jpa.enhancer.FieldInterceptorsClassVisitor;
import com.bralevo.jpa.enhancer.prototype.MethodInjectionHandler;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

/**
 * Generates the bodies of _vjpaSetAttribute and _vjpaGetAttribute, which write or read an
 * attribute by its absolute number without interception. Numbers below the inherited count go to
 * the super entity; the class's own attributes are numbered as in MarshalingInjector (id and
 * version take no number).
 */
public class AttributeAccessMethodInjector {

    /**
     * Internal name for the NEW and constructor call that throwIllegalNumber emits.
     */
    private static final String ILLEGAL_ARGUMENT = Type.getInternalName(IllegalArgumentException.class);

    /**
     * _vjpaSetAttribute(int absAttrNo, Object value)
     */
    public static class SetAttribute implements MethodInjectionHandler {

        @Override
        public void inject(MethodVisitor mv, EnhancerClassMetaData classMetaData) {
            String owner = classMetaData.getInternalName();
            Label inherited = new Label();
            // slot 3: the number relative to this class
            pushRelativeNumber(mv, owner);
            // Slots 0 to 2 hold this, absAttrNo and value, so 3 is the first free local, which
            // matches the locals count of 4 given to visitMaxs.
            mv.visitVarInsn(ISTORE, 3);
            mv.visitVarInsn(ILOAD, 3);
            // Example: with an inherited count of 5, number 3 gives -2 and jumps to the inherited
            // branch, while number 7 gives 2, the third own attribute.
            mv.visitJumpInsn(IFLT, inherited);
            // i counts only attributes that are neither id nor version, in the same order that
            // visitEnd uses for relativeNo, so both sides agree on the numbers.
            int i = 0;
            for (EnhancerAttributeMetaData attr : classMetaData.getAttributes_Enhancer()) {
                if (attr.isId() || attr.isVersion()) {
                    continue;
                }
                Label next = new Label();
                mv.visitVarInsn(ILOAD, 3);
                mv.visitIntInsn(SIPUSH, i++);
                mv.visitJumpInsn(IF_ICMPNE, next);
                mv.visitVarInsn(ALOAD, 0);
                mv.visitVarInsn(ALOAD, 2);
                // A value of the wrong reference type fails the CHECKCAST with ClassCastException.
                unbox(attr.getEnhancerType(), mv);
                FieldInterceptorsClassVisitor.insertAttributeSetter(attr, owner, mv);
                mv.visitInsn(RETURN);
                mv.visitLabel(next);
            }
            // Reached when the relative number is not below the count of the class's own numbered
            // attributes.
            throwIllegalNumber(mv);
            mv.visitLabel(inherited);
            // A top-level class has no super entity, so a negative relative number has no owner.
            if (classMetaData.isTopLevel()) {
                throwIllegalNumber(mv);
            } else {
                mv.visitVarInsn(ALOAD, 0);
                // The absolute number is passed on unchanged, because the super entity subtracts
                // its own inherited count.
                mv.visitVarInsn(ILOAD, 1);
                mv.visitVarInsn(ALOAD, 2);
                mv.visitMethodInsn(INVOKESPECIAL, classMetaData.resolveSuperEntity().getInternalName(),
                        EntityReflector.SET_ATTRIBUTE_METHOD_NAME, "(ILjava/lang/Object;)V");
                mv.visitInsn(RETURN);
            }
            mv.visitMaxs(4, 4);
        }
    }

    /**
     * Object _vjpaGetAttribute(int absAttrNo); primitive values are boxed.
     */
    public static class GetAttribute implements MethodInjectionHandler {

        @Override
        public void inject(MethodVisitor mv, EnhancerClassMetaData classMetaData) {
            String owner = classMetaData.getInternalName();
            Label inherited = new Label();
            pushRelativeNumber(mv, owner);
            // Only this and absAttrNo are parameters here, so slot 2 is the first free local.
            mv.visitVarInsn(ISTORE, 2);
            mv.visitVarInsn(ILOAD, 2);
            mv.visitJumpInsn(IFLT, inherited);
            int i = 0;
            for (EnhancerAttributeMetaData attr : classMetaData.getAttributes_Enhancer()) {
                if (attr.isId() || attr.isVersion()) {
                    continue;
                }
                Label next = new Label();
                mv.visitVarInsn(ILOAD, 2);
                mv.visitIntInsn(SIPUSH, i++);
                mv.visitJumpInsn(IF_ICMPNE, next);
                mv.visitVarInsn(ALOAD, 0);
                FieldInterceptorsClassVisitor.insertAttributeGetter(attr, owner, mv);
                // Primitive values must be wrapped to leave through the Object return type.
                box(attr.getEnhancerType(), mv);
                mv.visitInsn(ARETURN);
                mv.visitLabel(next);
            }
            throwIllegalNumber(mv);
            mv.visitLabel(inherited);
            if (classMetaData.isTopLevel()) {
                throwIllegalNumber(mv);
            } else {
                mv.visitVarInsn(ALOAD, 0);
                mv.visitVarInsn(ILOAD, 1);
                mv.visitMethodInsn(INVOKESPECIAL, classMetaData.resolveSuperEntity().getInternalName(),
                        EntityReflector.GET_ATTRIBUTE_METHOD_NAME, "(I)Ljava/lang/Object;");
                mv.visitInsn(ARETURN);
            }
            // Three locals: this, absAttrNo and the relative number in slot 2.
            mv.visitMaxs(3, 3);
        }
    }

    /**
     * Pushes absAttrNo (slot 1) minus the class's inherited attribute count.
     */
    private static void pushRelativeNumber(MethodVisitor mv, String owner) {
        // Example: absAttrNo 7 with an inherited count of 5 leaves 2 on the stack.
        mv.visitVarInsn(ILOAD, 1);
        mv.visitFieldInsn(GETSTATIC, owner, EntityReflector.INHERITED_ATTRIBUTE_COUNT_FIELD_NAME, "I");
        mv.visitInsn(ISUB);
    }

    private static void throwIllegalNumber(MethodVisitor mv) {
        mv.visitTypeInsn(NEW, ILLEGAL_ARGUMENT);
        mv.visitInsn(DUP);
        mv.visitLdcInsn("no attribute with this number");
        mv.visitMethodInsn(INVOKESPECIAL, ILLEGAL_ARGUMENT, "<init>", "(Ljava/lang/String;)V");
        mv.visitInsn(ATHROW);
    }

    /**
     * Turns the value of type t on top of the stack into an Object: primitives are boxed with
     * their wrapper's valueOf.
     */
    public static void box(Type t, MethodVisitor mv) {
        // References and arrays already are Objects, so no instruction is emitted.
        if (t.getSort() == Type.OBJECT || t.getSort() == Type.ARRAY) {
            return;
        }
        String wrapper = wrapperOf(t);
        // Example: int gives INVOKESTATIC java/lang/Integer.valueOf (I)Ljava/lang/Integer;.
        mv.visitMethodInsn(INVOKESTATIC, wrapper, "valueOf", "(" + t.getDescriptor() + ")L" + wrapper + ";");
    }

    /**
     * Turns the Object on top of the stack into a value of type t: a cast, followed for primitives
     * by the wrapper's xxxValue(). A null for a primitive throws NullPointerException.
     */
    public static void unbox(Type t, MethodVisitor mv) {
        if (t.getSort() == Type.OBJECT || t.getSort() == Type.ARRAY) {
            // A cast to Object would be a no-op, so it is skipped.
            if (!"java/lang/Object".equals(t.getInternalName())) {
                mv.visitTypeInsn(CHECKCAST, t.getInternalName());
            }
            return;
        }
        String wrapper = wrapperOf(t);
        mv.visitTypeInsn(CHECKCAST, wrapper);
        // The accessor name comes from the primitive's class name: int gives intValue with
        // descriptor ()I.
        mv.visitMethodInsn(INVOKEVIRTUAL, wrapper, t.getClassName() + "Value", "()" + t.getDescriptor());
    }

    private static String wrapperOf(Type t) {
        switch (t.getSort()) {
            case Type.BOOLEAN:
                return "java/lang/Boolean";
            case Type.CHAR:
                return "java/lang/Character";
            case Type.BYTE:
                return "java/lang/Byte";
            case Type.SHORT:
                return "java/lang/Short";
            case Type.INT:
                return "java/lang/Integer";
            case Type.FLOAT:
                return "java/lang/Float";
            case Type.LONG:
                return "java/lang/Long";
            case Type.DOUBLE:
                return "java/lang/Double";
            default:
                // Reached for void or any other non-primitive sort, which box and unbox would not
                // return early for.
                throw new IllegalArgumentException("not a primitive type: " + t);
        }
    }
}
