package com.bralevo.jpa.enhancer;

import static org.objectweb.asm.Opcodes.*;

import com.bralevo.jpa.core.StateManager;
import com.bralevo.jpa.core.metadata.EnhancerAttributeMetaData;
import com.bralevo.jpa.core.metadata.EnhancerClassMetaData;
import com.bralevo.jpa.enhancer.asm.AttributeAccessMethodInjector;
import com.bralevo.jpa.enhancer.asm.EntityReflector;
import com.bralevo.jpa.enhancer.asm.MethodDescriptor;
import com.bralevo.jpa.enhancer.prototype.FieldInterceptorMethodVisitor;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;

/**
 * Rewrites an entity class on its way to the Transformer:
 * <ul>
 * <li>every method goes through FieldInterceptorMethodVisitor, so reads and writes of persistent
 * fields call the static interceptors;</li>
 * <li>the getter and setter of each persistent property are renamed to _vjpaOriginal..., and new
 * accessors with the old names call the interceptors (their annotations move to the new
 * accessors);</li>
 * <li>for each attribute but the id and the version, a static read interceptor
 * (_vjpaInterceptRead_name(Entity)) and write interceptor (_vjpaInterceptWrite_name(Entity,
 * value)) are added; they ask the StateManager to load the object, or the lazily loaded attribute,
 * and report writes to it;</li>
 * <li>a top-level entity gets _vjpaGetId and _vjpaSetId, which read and write the id attribute
 * without interception;</li>
 * <li>a class that has a static initializer gets the initialization of the inherited attribute
 * count the prototype would have given it.</li>
 * </ul>
 */
public class FieldInterceptorsClassVisitor extends ClassAdapter {

    private static final String STATE_MANAGER_DESC = Type.getDescriptor(StateManager.class);
    private static final String STATE_MANAGER_INTERNAL_NAME = Type.getInternalName(StateManager.class);
    private static final String STATE_MANAGER_FIELD = EntityReflector.STATE_MANAGER_FIELD_NAME;
    private static final String INTERCEPT_FIELD = EntityReflector.INTERCEPT_FIELD_NAME;

    private final EnhancerClassMetaData ci;

    public FieldInterceptorsClassVisitor(ClassVisitor cv, EnhancerClassMetaData ci) {
        super(cv);
        this.ci = ci;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Original accessors are matched by name and descriptor, so an overload with another
        // descriptor passes through unchanged.
        final EnhancerAttributeMetaData property = propertyAccessedBy(name, desc);
        if (property != null) {
            // A getter and a setter differ in descriptor, so at most one of them matches. A match
            // that is not the getter is the setter.
            final boolean getter = property.getOriginalGetter() != null && property.getOriginalGetter().matches(name, desc);
            // The body stays under the _vjpaOriginal name, because visitEnd gives the old name to
            // a new accessor.
            MethodVisitor mv = super.visitMethod(access, EntityReflector.prefixWithOriginal(name), desc, signature, exceptions);
            if (mv == null) {
                return null;
            }
            // the annotations move to the accessor generated in visitEnd
            mv = new MethodAdapter(mv) {
                @Override
                public AnnotationVisitor visitAnnotation(String adesc, boolean visible) {
                    AnnotationNode node = new AnnotationNode(adesc);
                    if (getter) {
                        property.addGetterAnnotation(adesc, visible, node);
                    } else {
                        property.addSetterAnnotation(adesc, visible, node);
                    }
                    // The annotation is returned to the node and not passed on, so the renamed
                    // method loses it. The node collects its values for the new accessor.
                    return node;
                }
            };
            // The third argument tells whether the method is a constructor, and a renamed accessor
            // never is.
            return new FieldInterceptorMethodVisitor(mv, ci, false);
        }

        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null) {
            return null;
        }
        if ("<clinit>".equals(name)) {
            mv = new MethodAdapter(mv) {
                @Override
                public void visitCode() {
                    // This is inserted at the very start, so the count is set before any of the
                    // class's own static code can reach the interceptors that read it.
                    super.visitCode();
                    // the prototype's static initializer is not copied when the class has its own
                    mv.visitMethodInsn(INVOKESTATIC, ci.getInternalName(), "_vjpaGetInheritedManagedAttributeCount", "()I");
                    mv.visitFieldInsn(PUTSTATIC, ci.getInternalName(), EntityReflector.INHERITED_ATTRIBUTE_COUNT_FIELD_NAME, "I");
                }
            };
        }
        return new FieldInterceptorMethodVisitor(mv, ci, "<init>".equals(name));
    }

    /**
     * The declared property whose original getter or setter this method is, or null.
     */
    private EnhancerAttributeMetaData propertyAccessedBy(String name, String desc) {
        // Only properties are searched, because field attributes never have methods renamed. The
        // first match wins.
        for (EnhancerAttributeMetaData attr : ci.getAttributes_Enhancer()) {
            if (!attr.isProperty()) {
                continue;
            }
            MethodDescriptor g = attr.getOriginalGetter();
            MethodDescriptor s = attr.getOriginalSetter();
            if (g != null && g.matches(name, desc) || s != null && s.matches(name, desc)) {
                return attr;
            }
        }
        return null;
    }

    @Override
    public void visitEnd() {
        // Only attributes other than id and version are counted, in getAttributes_Enhancer order.
        // AttributeAccessMethodInjector numbers them the same way. Example: id, name, version,
        // price give name 0 and price 1.
        int relativeNo = 0;
        for (EnhancerAttributeMetaData attr : ci.getAttributes_Enhancer()) {
            if (attr.isId() || attr.isVersion()) {
                if (attr.isProperty()) {
                    // Id and version get no interceptors. Only their property accessors are
                    // regenerated.
                    generateIdOrVersionAccessors(attr);
                }
                continue;
            }
            generateReadInterceptor(attr, relativeNo);
            generateWriteInterceptor(attr, relativeNo);
            if (attr.isProperty()) {
                generatePropertyAccessors(attr);
            }
            relativeNo++;
        }
        if (ci.isTopLevel()) {
            // These are generated once, in the top-level entity.
            generateIdMethods();
        }
        super.visitEnd();
    }

    /**
     * static T _vjpaInterceptRead_name(Entity pc): when the object is hollow (intercept flag 1)
     * the StateManager loads it; an attribute that is loaded lazily (not optimized) is asked of
     * the StateManager while the flag is not 0. Then the value is returned.
     */
    private void generateReadInterceptor(EnhancerAttributeMetaData attr, int relativeNo) {
        String owner = ci.getInternalName();
        Type type = attr.getEnhancerType();
        MethodVisitor mv = cv.visitMethod(ACC_PUBLIC | ACC_STATIC, EntityReflector.INTERCEPT_READ_PREFIX + attr.getName(),
                Type.getMethodDescriptor(type, new Type[] {ci.getClassType()}), null, null);
        mv.visitCode();
        Label read = new Label();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, owner, INTERCEPT_FIELD, "B");
        // When optimized, only a flag above 0 loads the whole object. A flag of 0 or below reads
        // directly.
        if (attr.isOptimizedInterception()) {
            mv.visitJumpInsn(IFLE, read);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETFIELD, owner, STATE_MANAGER_FIELD, STATE_MANAGER_DESC);
            mv.visitMethodInsn(INVOKEINTERFACE, STATE_MANAGER_INTERNAL_NAME, EntityReflector.STATE_MANAGER_LOAD_METHOD_NAME, "()V");
        } else {
            // For a lazy attribute, any non-zero flag asks the StateManager and passes the current
            // value. The returned value is stored back before the final read.
            mv.visitJumpInsn(IFEQ, read);
            // A property without a setter cannot store the result, so the result is dropped and
            // the getter's value is returned.
            boolean store = attr.isField() || attr.getOriginalSetter() != null;
            if (store) {
                // The instance for the later store goes beneath the call's arguments.
                mv.visitVarInsn(ALOAD, 0);
            }
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETFIELD, owner, STATE_MANAGER_FIELD, STATE_MANAGER_DESC);
            pushAbsoluteNumber(mv, relativeNo);
            mv.visitVarInsn(ALOAD, 0);
            insertAttributeGetter(attr, owner, mv);
            // The StateManager takes and returns Object, so a primitive is boxed here and unboxed
            // after the call.
            AttributeAccessMethodInjector.box(type, mv);
            mv.visitMethodInsn(INVOKEINTERFACE, STATE_MANAGER_INTERNAL_NAME, EntityReflector.STATE_MANAGER_LOAD_METHOD_NAME,
                    "(ILjava/lang/Object;)Ljava/lang/Object;");
            if (store) {
                AttributeAccessMethodInjector.unbox(type, mv);
                insertAttributeSetter(attr, owner, mv);
            } else {
                mv.visitInsn(POP);
            }
        }
        mv.visitLabel(read);
        mv.visitVarInsn(ALOAD, 0);
        insertAttributeGetter(attr, owner, mv);
        mv.visitInsn(type.getOpcode(IRETURN));
        mv.visitMaxs(6, 1);
        mv.visitEnd();
    }

    /**
     * static void _vjpaInterceptWrite_name(Entity pc, T value): while the intercept flag is not 0
     * the StateManager is told first (it may load a hollow object), then the value is stored.
     */
    private void generateWriteInterceptor(EnhancerAttributeMetaData attr, int relativeNo) {
        String owner = ci.getInternalName();
        Type type = attr.getEnhancerType();
        MethodVisitor mv = cv.visitMethod(ACC_PUBLIC | ACC_STATIC, EntityReflector.INTERCEPT_WRITE_PREFIX + attr.getName(),
                Type.getMethodDescriptor(Type.VOID_TYPE, new Type[] {ci.getClassType(), type}), null, null);
        mv.visitCode();
        Label write = new Label();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, owner, INTERCEPT_FIELD, "B");
        // With flag 0 the value is stored without notifying the StateManager.
        mv.visitJumpInsn(IFEQ, write);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, owner, STATE_MANAGER_FIELD, STATE_MANAGER_DESC);
        pushAbsoluteNumber(mv, relativeNo);
        // The StateManager is told before the store, so a load triggered there cannot overwrite
        // the value stored after it.
        mv.visitMethodInsn(INVOKEINTERFACE, STATE_MANAGER_INTERNAL_NAME, EntityReflector.STATE_MANAGER_MAKE_DIRTY_METHOD_NAME, "(I)V");
        mv.visitLabel(write);
        // A property without a setter only reports the write, and the value is discarded.
        if (attr.isField() || attr.getOriginalSetter() != null) {
            mv.visitVarInsn(ALOAD, 0);
            // getOpcode picks LLOAD, DLOAD, ALOAD and so on. A long or double value occupies slots
            // 1 and 2.
            mv.visitVarInsn(type.getOpcode(ILOAD), 1);
            insertAttributeSetter(attr, owner, mv);
        }
        mv.visitInsn(RETURN);
        mv.visitMaxs(4, 3);
        mv.visitEnd();
    }

    /**
     * The absolute number is the inherited count read at run time plus relativeNo. Example: count
     * 3 and relativeNo 2 give 5. SIPUSH limits relativeNo to 32767.
     */
    private void pushAbsoluteNumber(MethodVisitor mv, int relativeNo) {
        mv.visitFieldInsn(GETSTATIC, ci.getInternalName(), EntityReflector.INHERITED_ATTRIBUTE_COUNT_FIELD_NAME, "I");
        mv.visitIntInsn(SIPUSH, relativeNo);
        mv.visitInsn(IADD);
    }

    /**
     * The property's accessors under their old names, calling the interceptors.
     */
    private void generatePropertyAccessors(EnhancerAttributeMetaData attr) {
        String owner = ci.getInternalName();
        Type type = attr.getEnhancerType();
        MethodDescriptor g = attr.getOriginalGetter();
        if (g != null) {
            // This keeps the same access, name, descriptor, signature and exceptions as the
            // original, so callers and overriding subclasses still link to it.
            MethodVisitor mv = cv.visitMethod(g.getAccess(), g.getName(), g.getDesc(), g.getSignature(), g.getExceptions());
            // Annotations must be visited before visitCode.
            attr.acceptGetterAnnotations(mv);
            mv.visitCode();
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESTATIC, owner, EntityReflector.INTERCEPT_READ_PREFIX + attr.getName(),
                    Type.getMethodDescriptor(type, new Type[] {ci.getClassType()}));
            mv.visitInsn(type.getOpcode(IRETURN));
            mv.visitMaxs(2, 1);
            mv.visitEnd();
        }
        MethodDescriptor s = attr.getOriginalSetter();
        if (s != null) {
            MethodVisitor mv = cv.visitMethod(s.getAccess(), s.getName(), s.getDesc(), s.getSignature(), s.getExceptions());
            attr.acceptSetterAnnotations(mv);
            mv.visitCode();
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(type.getOpcode(ILOAD), 1);
            mv.visitMethodInsn(INVOKESTATIC, owner, EntityReflector.INTERCEPT_WRITE_PREFIX + attr.getName(),
                    Type.getMethodDescriptor(Type.VOID_TYPE, new Type[] {ci.getClassType(), type}));
            Type returnType = Type.getReturnType(s.getDesc());
            // A setter returning exactly the entity's own type returns this, so chained calls keep
            // working. Any other return type gets its default value.
            if (returnType.equals(ci.getClassType())) {
                mv.visitVarInsn(ALOAD, 0);
            } else {
                pushDefaultValue(returnType, mv);
            }
            mv.visitInsn(returnType.getSort() == Type.VOID ? RETURN : returnType.getOpcode(IRETURN));
            // Three locals are needed because a long or double argument takes slots 1 and 2.
            mv.visitMaxs(3, 3);
            mv.visitEnd();
        }
    }

    /**
     * The id's and version's getter returns the original getter's value; their setter fails, as
     * writing the id or version field does.
     */
    private void generateIdOrVersionAccessors(EnhancerAttributeMetaData attr) {
        String owner = ci.getInternalName();
        MethodDescriptor g = attr.getOriginalGetter();
        if (g != null) {
            MethodVisitor mv = cv.visitMethod(g.getAccess(), g.getName(), g.getDesc(), g.getSignature(), g.getExceptions());
            attr.acceptGetterAnnotations(mv);
            mv.visitCode();
            mv.visitVarInsn(ALOAD, 0);
            // This calls the renamed original directly, without interception.
            mv.visitMethodInsn(INVOKEVIRTUAL, owner, EntityReflector.prefixWithOriginal(g.getName()), g.getDesc());
            mv.visitInsn(Type.getReturnType(g.getDesc()).getOpcode(IRETURN));
            mv.visitMaxs(2, 1);
            mv.visitEnd();
        }
        MethodDescriptor s = attr.getOriginalSetter();
        if (s != null) {
            MethodVisitor mv = cv.visitMethod(s.getAccess(), s.getName(), s.getDesc(), s.getSignature(), s.getExceptions());
            attr.acceptSetterAnnotations(mv);
            mv.visitCode();
            mv.visitMethodInsn(INVOKESTATIC, Type.getInternalName(EntityReflector.class),
                    attr.isId() ? EntityReflector.INTERCEPT_WRITE_ID_METHOD_NAME : EntityReflector.INTERCEPT_WRITE_VERSION_METHOD_NAME,
                    "()V");
            Type returnType = Type.getReturnType(s.getDesc());
            // A return value is still pushed, so the method is valid bytecode whatever the call
            // above does.
            pushDefaultValue(returnType, mv);
            mv.visitInsn(returnType.getSort() == Type.VOID ? RETURN : returnType.getOpcode(IRETURN));
            mv.visitMaxs(2, 3);
            mv.visitEnd();
        }
    }

    /**
     * Pushes the default value of the given type; nothing for void.
     */
    private static void pushDefaultValue(Type type, MethodVisitor mv) {
        switch (type.getSort()) {
            case Type.VOID:
                return;
            case Type.LONG:
                mv.visitInsn(LCONST_0);
                return;
            case Type.FLOAT:
                mv.visitInsn(FCONST_0);
                return;
            case Type.DOUBLE:
                mv.visitInsn(DCONST_0);
                return;
            case Type.OBJECT:
            case Type.ARRAY:
                mv.visitInsn(ACONST_NULL);
                return;
            // Int, boolean, char, byte and short all use ICONST_0.
            default:
                mv.visitInsn(ICONST_0);
        }
    }

    /**
     * long _vjpaGetId() and void _vjpaSetId(long); a null Long id reads as 0.
     */
    private void generateIdMethods() {
        EnhancerAttributeMetaData id = (EnhancerAttributeMetaData) ci.getIdAttribute();
        String owner = ci.getInternalName();
        // Any object-typed id is handled as java.lang.Long. Any other id is read as a long.
        boolean boxed = id.getEnhancerType().getSort() == Type.OBJECT;

        MethodVisitor mv = cv.visitMethod(ACC_PUBLIC, EntityReflector.GET_ID_METHOD_NAME, "()J", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        insertAttributeGetter(id, owner, mv);
        // A null id is returned as 0 rather than failing in longValue.
        if (boxed) {
            Label notNull = new Label();
            // DUP keeps a copy for longValue, because IFNONNULL consumes one.
            mv.visitInsn(DUP);
            mv.visitJumpInsn(IFNONNULL, notNull);
            mv.visitInsn(POP);
            mv.visitInsn(LCONST_0);
            mv.visitInsn(LRETURN);
            mv.visitLabel(notNull);
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Long", "longValue", "()J");
        }
        mv.visitInsn(LRETURN);
        mv.visitMaxs(2, 1);
        mv.visitEnd();

        mv = cv.visitMethod(ACC_PUBLIC, EntityReflector.SET_ID_METHOD_NAME, "(J)V", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(LLOAD, 1);
        if (boxed) {
            // A Long id is stored boxed through Long.valueOf.
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;");
        }
        // A property id without a setter makes enhancement fail here with EnhancerException.
        insertAttributeSetter(id, owner, mv);
        mv.visitInsn(RETURN);
        // Three locals: this, plus the long in slots 1 and 2.
        mv.visitMaxs(3, 3);
        mv.visitEnd();
    }

    /**
     * Replaces the instance on top of the stack by the attribute's value, without interception:
     * the field itself, or the renamed original getter of a property.
     */
    public static void insertAttributeGetter(EnhancerAttributeMetaData attribute, String internalName, MethodVisitor mv) {
        if (attribute.isField()) {
            mv.visitFieldInsn(GETFIELD, internalName, attribute.getName(), attribute.getEnhancerType().getDescriptor());
        } else {
            MethodDescriptor g = attribute.getOriginalGetter();
            mv.visitMethodInsn(INVOKEVIRTUAL, internalName, EntityReflector.prefixWithOriginal(g.getName()), g.getDesc());
        }
    }

    /**
     * Stores the value on top of the stack into the instance below it, without interception: the
     * field itself, or the renamed original setter of a property.
     */
    public static void insertAttributeSetter(EnhancerAttributeMetaData attribute, String internalName, MethodVisitor mv) {
        if (attribute.isField()) {
            mv.visitFieldInsn(PUTFIELD, internalName, attribute.getName(), attribute.getEnhancerType().getDescriptor());
        } else {
            MethodDescriptor s = attribute.getOriginalSetter();
            if (s == null) {
                // This is thrown while enhancing, not when the generated code runs.
                throw new EnhancerException("property '" + attribute.getFullyQualifiedName() + "' has no setter");
            }
            mv.visitMethodInsn(INVOKEVIRTUAL, internalName, EntityReflector.prefixWithOriginal(s.getName()), s.getDesc());
            // The setter's own return value is dropped: POP for one slot, POP2 for long or double,
            // nothing for void.
            if (Type.getReturnType(s.getDesc()).getSize() == 1) {
                mv.visitInsn(POP);
            } else if (Type.getReturnType(s.getDesc()).getSize() == 2) {
                mv.visitInsn(POP2);
            }
        }
    }
}
