/*
 * Generates the bytecode bodies of an entity's marshal and unmarshal methods, which copy each
 * managed attribute to a DataCollector or from a DataProvider by its absolute attribute number. A
 * static map picks a typed interface method pair for each attribute type, such as getLong and
 * setLong, with the Object pair as the fallback. When the class is not top level, both generated
 * bodies first call the superclass entity's version. They then number their own attributes
 * starting from the class's static inherited-count field and skip id and version attributes. Both
 * walks therefore give the same numbers in the same order.
 */
package com.bralevo.jpa.enhancer.asm;

import static org.objectweb.asm.Opcodes.*;

import com.bralevo.jpa.core.DataCollector;
import com.bralevo.jpa.core.DataProvider;
import com.bralevo.jpa.core.metadata.EnhancerAttributeMetaData;
import com.bralevo.jpa.core.metadata.EnhancerClassMetaData;
import com.bralevo.jpa.enhancer.FieldInterceptorsClassVisitor;
import com.bralevo.jpa.enhancer.prototype.MethodInjectionHandler;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

public class MarshalingInjector {
    private static final Type DATAPROVIDER_TYPE = Type.getType(DataProvider.class);
    private static final Type DATACOLLECTOR_TYPE = Type.getType(DataCollector.class);


    /**
     * Names the DataProvider and DataCollector method pair for one value type; both descriptors
     * take the absolute attribute number as their first, int, argument.
     */
    public static class TypeMarshaling {
        public final String methodNameBase;
        public final Type type;

        public TypeMarshaling(String methodNameBase, Type type) {
            this.methodNameBase = methodNameBase;
            this.type = type;
        }

        /**
         * For a long attribute this yields "(IJ)V", which matches setLong(int, long).
         */
        public String setterDescriptor() {
            return "(I" + type.getDescriptor() + ")V";
        }

        /**
         * For the same long attribute this yields "(I)J", a getLong(int) that returns long.
         */
        public String getterDescriptor() {
            return "(I)" + type.getDescriptor();
        }

        public String setterMethodName() {
            return "set" + methodNameBase;
        }

        public String getterMethodName() {
            return "get" + methodNameBase;
        }
    }

    /**
     * Keyed by Class.getName(), so primitives appear as "int", "long" and so on, the same form
     * that Type.getClassName() gives for primitive attribute types.
     */
    static Map<String, TypeMarshaling> maps = new HashMap<String, TypeMarshaling>();

    static {
        // Only these ten types get a dedicated method pair; boxed types such as java.lang.Integer,
        // arrays and every other class fall back to the Object methods.
        addToMap("Object", Object.class);
        addToMap("String", String.class);
        addToMap("Byte", Byte.TYPE);
        addToMap("Short", Short.TYPE);
        addToMap("Int", Integer.TYPE);
        addToMap("Long", Long.TYPE);
        addToMap("Double", Double.TYPE);
        addToMap("Float", Float.TYPE);
        addToMap("Char", Character.TYPE);
        addToMap("Boolean", Boolean.TYPE);
    }


    private static void addToMap(String methodName, Class clazz) {
        maps.put(clazz.getName(), new TypeMarshaling(methodName, Type.getType(clazz)));
    }

    /**
     * Emits a nonvirtual call to the superclass entity's version of the method, passing this and
     * the generated method's first argument.
     */
    private static void callOnSuper(MethodVisitor mv,EnhancerClassMetaData classMetaData,String methodName,String methodDescriptor) {
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESPECIAL,
                classMetaData.resolveSuperEntity().getInternalName(),
                methodName,
                methodDescriptor);
    }

    private static void callSuperMarshal(MethodVisitor mv, EnhancerClassMetaData classMetaData) {
        callOnSuper(mv, classMetaData, EntityReflector.MARSHAL_METHOD_NAME,
                Type.getMethodDescriptor(Type.VOID_TYPE, new Type[] {DATACOLLECTOR_TYPE}));
    }


    private static void callSuperUnmarshal(MethodVisitor mv, EnhancerClassMetaData classMetaData) {
        callOnSuper(mv, classMetaData, EntityReflector.UNMARSHAL_METHOD_NAME,
                Type.getMethodDescriptor(Type.VOID_TYPE, new Type[] {DATAPROVIDER_TYPE}));
    }

    /**
     * Looks up the attribute type's class name and falls back to the Object entry, which the
     * static block always adds, so the result is never null.
     */
    private static TypeMarshaling getSafeTypeHandlingFor(EnhancerAttributeMetaData field) {
        TypeMarshaling methodInfo = maps.get(field.getEnhancerType().getClassName());
        if (methodInfo == null) {
            methodInfo = maps.get(Object.class.getName());
        }
        return methodInfo;
    }

    public static class Unmarshal implements MethodInjectionHandler {
        //_vjpaUnmarshal(DataProvider dataProvider)

        @Override
        public void inject(MethodVisitor mv, EnhancerClassMetaData classMetaData) {
            // A subclass entity lets its superclass transfer the inherited attributes first.
            if (!classMetaData.isTopLevel()) {
                callSuperUnmarshal(mv, classMetaData);
            }
            // Local 2 holds the running attribute number and starts at the inherited count; with 3
            // inherited attributes, the first declared attribute is read as number 3.
            mv.visitFieldInsn(GETSTATIC,
                    classMetaData.getClassType().getInternalName(),
                    EntityReflector.INHERITED_ATTRIBUTE_COUNT_FIELD_NAME,
                    "I");
            mv.visitVarInsn(ISTORE, 2);
            for (EnhancerAttributeMetaData attr : classMetaData.getAttributes_Enhancer()) {
                // Id and version attributes are neither numbered nor transferred, and Marshal
                // skips them by the same rule, which keeps the numbers aligned.
                if (attr.isId() || attr.isVersion()) {
                    continue;
                }
                TypeMarshaling methodInfo = getSafeTypeHandlingFor(attr);
                // Builds the stack as this, provider, number; the number is loaded before local 2
                // is incremented, so the next attribute gets the value plus one.
                mv.visitVarInsn(ALOAD, 0);
                mv.visitVarInsn(ALOAD, 1);
                mv.visitVarInsn(ILOAD, 2);
                mv.visitIincInsn(2, 1);
                mv.visitMethodInsn(INVOKEINTERFACE, DATAPROVIDER_TYPE.getInternalName(), methodInfo.getterMethodName(), methodInfo.getterDescriptor());
                // The Object and String getters return references, so object and array attributes
                // are cast to their declared type before the setter stores them.
                if (attr.getEnhancerType().getSort() == Type.ARRAY || attr.getEnhancerType().getSort() == Type.OBJECT) {
                    mv.visitTypeInsn(CHECKCAST, attr.getEnhancerType().getInternalName());
                }
                FieldInterceptorsClassVisitor.insertAttributeSetter(attr, classMetaData.getInternalName(), mv);
            }
            mv.visitInsn(RETURN);
            mv.visitMaxs(4, 3);
        }
    }

    /**
     * Emits the body of _vjpaMarshal(DataCollector), using the same numbering as Unmarshal but
     * moving values from the entity into the collector.
     */
    public static class Marshal implements MethodInjectionHandler {
        //_vjpaMarshal(DataCollector dataCollector)

        @Override
        public void inject(MethodVisitor mv, EnhancerClassMetaData classMetaData) {
            if (!classMetaData.isTopLevel()) {
                callSuperMarshal(mv, classMetaData);
            }
            mv.visitFieldInsn(GETSTATIC,
                    classMetaData.getClassType().getInternalName(),
                    EntityReflector.INHERITED_ATTRIBUTE_COUNT_FIELD_NAME,
                    "I");
            mv.visitVarInsn(ISTORE, 2);
            for (EnhancerAttributeMetaData attr : classMetaData.getAttributes_Enhancer()) {
                if (attr.isId() || attr.isVersion()) {
                    continue;
                }
                // The stack becomes collector, number, this; the attribute getter then replaces
                // this with the value, which leaves the (int, value) arguments for the typed
                // collector setter.
                mv.visitVarInsn(ALOAD, 1);
                mv.visitVarInsn(ILOAD, 2);
                mv.visitIincInsn(2, 1);
                mv.visitVarInsn(ALOAD, 0);
                FieldInterceptorsClassVisitor.insertAttributeGetter(attr, classMetaData.getInternalName(), mv);
                TypeMarshaling methodInfo = getSafeTypeHandlingFor(attr);
                mv.visitMethodInsn(INVOKEINTERFACE, DATACOLLECTOR_TYPE.getInternalName(), methodInfo.setterMethodName(), methodInfo.setterDescriptor());
            }
            mv.visitInsn(RETURN);
            mv.visitMaxs(4,3);
        }

    }


}
