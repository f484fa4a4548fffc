/*
 * Rewrites the instructions of one method so that access to entity attributes goes through static
 * interceptor methods. Outside constructors, GETFIELD and PUTFIELD on an attribute that belongs to
 * the entity or one of its superclasses become INVOKESTATIC calls to read or write accessors on
 * the declaring class. Id and version attributes only have their writes replaced. Inside
 * constructors, field access is left alone, and calls to bean methods whose name matches an
 * attribute are renamed to their original-prefixed form instead. Every other instruction passes
 * through unchanged.
 */
package com.bralevo.jpa.enhancer.prototype;

import com.bralevo.jpa.core.metadata.EnhancerAttributeMetaData;
import com.bralevo.jpa.core.metadata.EnhancerClassMetaData;
import com.bralevo.jpa.enhancer.asm.EntityReflector;
import com.bralevo.jpa.enhancer.asm.util.AsmUtils;
import com.bralevo.jpa.util.StringUtils;

import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class FieldInterceptorMethodVisitor extends MethodAdapter {

    private final EnhancerClassMetaData entityInfo;
    /**
     * Set by the caller, and decides which of the two rewriting modes applies for the whole
     * method.
     */
    private final boolean inCtor;

    public FieldInterceptorMethodVisitor(MethodVisitor mv, EnhancerClassMetaData entityInfo, boolean inCtor) {
        super(mv);
        this.entityInfo = entityInfo;
        this.inCtor = inCtor;
    }

    @Override
    public void visitEnd() {       
        super.visitEnd();
    }
    
    /**
     * Returns false when the entity has no attribute with that name. Otherwise it accepts an
     * instruction whose owner is the attribute's declaring class or any subclass of it.
     */
    private boolean isMyAttribute(EnhancerAttributeMetaData attribute, String owner) {
        if (attribute == null) {
            return false;
        }
        // if current class
        EnhancerClassMetaData clazz = attribute.getDeclaringClass();
        if (clazz.getInternalName().equals(owner)) {
            return true;
        }
        return isSubClassOf(owner, clazz);
    }

    private boolean isSubClassOf(String internalSubClassName, EnhancerClassMetaData superClass) {
        // The owner must be known to the same metadata registry, and an unknown owner aborts with
        // a RuntimeException.
        EnhancerClassMetaData cls = superClass.metaInfo().resolveClassMetaData(AsmUtils.getClassName(internalSubClassName));
        if (cls == null) {
            throw new RuntimeException("internal error");
        }
        while (cls != null) {
            // Compares by identity while walking up the superclass chain, so it relies on the
            // registry returning one metadata instance per class.
            if (superClass == cls) {
                return true;
            }
            cls = cls.resolveSuper();
        }
        return false;
    }
    
    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
       
        // The attribute is looked up by field name alone, and the owner check below keeps fields
        // of unrelated classes that share the name from being intercepted.
        EnhancerAttributeMetaData attribute = entityInfo.getAttribute(name);
        if (isMyAttribute(attribute, owner)) {
            if (attribute.isField() && !inCtor) {
                // no interceptor injection in ctor
                EnhancerClassMetaData fieldDeclaringClass = attribute.getDeclaringClass();
                if (attribute.isId()) {
                    if (opcode == Opcodes.PUTFIELD) {
                        // TODO.. throw exception if already assigned!!!!                            
                        super.visitMethodInsn(Opcodes.INVOKESTATIC,
                                Type.getInternalName(EntityReflector.class),
                                EntityReflector.INTERCEPT_WRITE_ID_METHOD_NAME,
                                "()V");
                        // Returning here drops the original PUTFIELD, so only the interceptor call
                        // is emitted. Reads of the id fall through and stay plain GETFIELDs.
                        return;
                    }
                } else if (attribute.isVersion()) {
                    if (opcode == Opcodes.PUTFIELD) {
                        super.visitMethodInsn(Opcodes.INVOKESTATIC,
                                Type.getInternalName(EntityReflector.class),
                                EntityReflector.INTERCEPT_WRITE_VERSION_METHOD_NAME,
                                "()V");
                        return;
                    }
                } else {
                    switch (opcode) {
                        // The object reference already on the stack becomes the single argument,
                        // and the accessor's return type is the attribute's type. For a String
                        // attribute "name" this calls the read prefix plus "name" with descriptor
                        // (LDeclaringClass;)Ljava/lang/String;, so the stack ends up as it would
                        // after GETFIELD.
                        case Opcodes.GETFIELD: {
                            // Inject getter interceptor, a static read accessor on the declaring class
                            super.visitMethodInsn(Opcodes.INVOKESTATIC,
                                    fieldDeclaringClass.getInternalName(),
                                    EntityReflector.INTERCEPT_READ_PREFIX + name,
                                    Type.getMethodDescriptor(attribute.getEnhancerType(),
                                            new Type[] {fieldDeclaringClass.getClassType()}));
                            return;
                        }
                        // The object and the new value on the stack match the (DeclaringClass,
                        // attribute type)V descriptor, so the call consumes exactly what PUTFIELD
                        // would have.
                        case Opcodes.PUTFIELD: {
                            // Inject setter interceptor, a static write accessor on the declaring class
                            super.visitMethodInsn(Opcodes.INVOKESTATIC,
                                    fieldDeclaringClass.getInternalName(),
                                    EntityReflector.INTERCEPT_WRITE_PREFIX + name,
                                    Type.getMethodDescriptor(Type.VOID_TYPE,
                                            new Type[] {fieldDeclaringClass.getClassType(), attribute.getEnhancerType()}));
                            return;
                        }
                        // GETSTATIC and PUTSTATIC on an attribute reach the delegate unchanged.
                        default:
                            break;
                    }
                }
            }
            // Do nothing
        }
        super.visitFieldInsn(opcode, owner, name, desc);
    }


    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
                  
        // just in ctor
        if (inCtor) {
            // any call to a bean method that matches the name of an attribute of this class
            // calls the hidden original method instead
            if (StringUtils.isBeanMethod(name)) {
                // The bean prefix is removed and the remainder is looked up as an attribute of the
                // entity, and only matching calls on this class or a subclass are renamed.
                String attributeName = StringUtils.removeBeanPrefix(name);
                EnhancerAttributeMetaData prop = entityInfo.getAttribute(attributeName);
                if (isMyAttribute(prop, owner)) {
                    // Intercept!
                    name = EntityReflector.prefixWithOriginal(name);
                }
            }
        }
        // Owner, opcode and descriptor are kept, so the renamed method has to exist on the owner
        // with the same descriptor.
        super.visitMethodInsn(opcode, owner, name, desc);
    }
}
