/*
 * Merges prototype classes into the class being visited. addPrototype reads each prototype's
 * header and method annotations at once, filling the shared rename, body-removal and skip tables,
 * so prototypes must be added before the target class is driven through this adapter. visit adds
 * the prototypes' interfaces to the class header, and each field and method of the target records
 * its key so that prototype members with the same key are not copied over it. visitEnd then
 * replays every prototype, in the order it was added, into the downstream visitor. During that
 * replay, type owners and constants are translated, bodies are emptied or generated by handlers,
 * and members already present are skipped.
 */
package com.bralevo.jpa.enhancer.prototype;

import com.bralevo.jpa.core.metadata.EnhancerClassMetaData;
import com.bralevo.jpa.enhancer.asm.util.AnnotationVisitorModel;
import com.bralevo.jpa.enhancer.asm.util.EmptyAnnotationVisitor;
import com.bralevo.jpa.enhancer.asm.util.EmptyClassVisitor;
import com.bralevo.jpa.enhancer.asm.util.EmptyMethodVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Copies the interfaces, methods and fields of the added prototypes into the visited class,
 * skipping members the class already declares.
 */
public class Transformer extends ClassAdapter {

    /**
     * Entity metadata handed to every injection handler that generates a method body.
     */
    private final EnhancerClassMetaData entityClassInfo;

    /**
     * Transform a method defined in PROTOTYPE.
     */
    private final class RetargetMethodVisitor extends MethodAdapter {

        private final PrototypeHandlerImpl prototype;

        private RetargetMethodVisitor(MethodVisitor mv, PrototypeHandlerImpl prototype) {
            super(mv);
            this.prototype = prototype;
        }

        /**
         * Method annotations are visited before the code, so an injection handler writes the
         * complete method before any of the prototype's own instructions arrive.
         */
        @Override
        public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
            if (!desc.equals(Type.getDescriptor(InjectionHandler.class))) {
                return super.visitAnnotation(desc, visible);
            }
            return new EmptyAnnotationVisitor() {
                @Override
                public void visit(String name, Object value) {
                    // Class-valued annotation elements reach ASM as a Type rather than a Class.
                    if ("value".equals(name)) {
                        inject((Type)value);
                    }
                }
            };
        }

        private void inject(Type type) { // NOPMD
            MethodInjectionHandler mih = instantiateInjector(type);
            // The handler writes between visitCode and visitEnd, and the delegate is swapped
            // afterwards so the prototype body and its own visitCode, visitMaxs and visitEnd calls
            // never reach the real writer.
            mv.visitCode();
            mih.inject(mv, entityClassInfo);
            mv.visitEnd();
            breakVisitorDelegation();
        }

        /*
         * More tricky stuff here! We have to crash the visitor delegation since we have already written the method to be
         * overriden ourselves. Ideally we should use the CheckMethodAdapter so we can actually check that the recursive
         * method visitor we write is wel-formed. At this point we don't want to pollute the code with such details, so
         * we avoid delegating the method to the chained visitor.
         */
        private void breakVisitorDelegation() {
            // mv is the delegate field inherited from MethodAdapter, so replacing it silences
            // every later super call of this visitor.
            mv = new EmptyMethodVisitor();
        }

        private MethodInjectionHandler instantiateInjector(Type type) {
            String className = type.getClassName();
            try {
                // The handler class needs a public no-argument constructor, and any failure to
                // load, create or cast it is rethrown as IllegalArgumentException.
                return (MethodInjectionHandler)Class
                        .forName(className, true, Thread.currentThread().getContextClassLoader()).newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid injection handler '" + className
                        + "'. It has to be a valid a " + InjectionHandler.class.getName() + " implementation.", e);
            }
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            // Type, method and field owners pass through the same table as constants. After
            // addLDCReplacement("p/Proto", "e/Entity"), a NEW or CHECKCAST of p/Proto is written
            // as e/Entity. A matching key has to map to a String, or the cast fails.
            super.visitTypeInsn(opcode, translateInternalName(type));
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String description) {
            super.visitMethodInsn(opcode, translateInternalName(owner), name, description);
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String desc) {
            super.visitFieldInsn(opcode, translateInternalName(owner), name, desc);
        }

        private String translateInternalName(String target) {
            Map<Object, Object> map = prototype.ldcReplacements;
            return map.containsKey(target) ? (String)map.get(target) : target;
        }

        @Override
        public void visitLdcInsn(Object cst) {
            if (!prototype.ldcReplacements.containsKey(cst)) {
                super.visitLdcInsn(cst);
                return;
            }
            Object replacement = prototype.ldcReplacements.get(cst);
            // LDC cannot load null, so a key mapped to null is emitted as ACONST_NULL.
            if (replacement == null) {
                super.visitInsn(Opcodes.ACONST_NULL);
            } else {
                super.visitLdcInsn(replacement);
            }
        }
    }

    /**
     * Keeps a prototype method's header so that the method can be declared later on another
     * visitor, either when renaming or when its body is removed.
     */
    private static final class MethodDefinition { // NOPMD

        private final int access;
        private final String name;
        private final String desc;
        private final String signature;
        private final String[] exceptions;

        public MethodDefinition(int access, String name, String desc, String signature, String[] exceptions) {
            this.access = access;
            this.name = name;
            this.desc = desc;
            this.signature = signature;
            this.exceptions = exceptions;
        }

        public MethodVisitor visitMethod(ClassVisitor cv) {
            return cv.visitMethod(access, name, desc, signature, exceptions);
        }

    }

    private final class PrototypeHandlerImpl implements PrototypeHandler {

        private final byte[] prototype;
        /**
         * Looked up by equals on the constant value, for instance a String or an ASM Type, and
         * read during copying at visitEnd, so replacements may be added until then.
         */
        private Map<Object, Object> ldcReplacements = new HashMap<Object, Object>();
        private List<String> interfaces;
        /**
         * Holds name plus descriptor keys such as "foo()V" of prototype methods marked DontCopy.
         */
        private Set<String> dontCopy = new HashSet<String>();

        public PrototypeHandlerImpl(byte[] prototype) {
            this.prototype = prototype;
            // Reading in the constructor registers this prototype's renames and body removals with
            // the Transformer as soon as it is added.
            readPrototype();
        }

        private void readPrototype() { // NOPMD
            // Only headers and annotations are needed here, and the full bytes are read again by
            // copyTo.
            new ClassReader(prototype).accept(new EmptyClassVisitor() {

                @Override
                public void visit(int version, int access, String name, String signature, String superName,
                        String[] interfaces) {
                    PrototypeHandlerImpl.this.interfaces = Arrays.asList(interfaces);
                    super.visit(version, access, name, signature, superName, interfaces);
                }

                @Override
                public MethodVisitor visitMethod(final int access, final String name, final String desc,
                        final String signature, final String[] exceptions) {
                    return new EmptyMethodVisitor() {
                        @Override
                        public AnnotationVisitor visitAnnotation(String adesc, boolean visible) {
                            if (adesc.equals(Type.getDescriptor(RenameFrom.class))) {
                                return new AnnotationVisitorModel() {
                                    @Override
                                    public void visitEnd() {
                                        // Renames are keyed by the target method name given in the
                                        // annotation, and a later prototype naming the same method
                                        // replaces the earlier entry.
                                        Transformer.this.renames.put((String)get("value"), new MethodDefinition(
                                                access, name, desc, signature, exceptions));
                                        Boolean addIfNotFound = (Boolean)get("addIfNotFound");
                                        // A missing element means the default of true was left in
                                        // place. A false value pre-registers the prototype method
                                        // as present, so copyTo skips it even when the target
                                        // lacks the method.
                                        if (addIfNotFound != null && !addIfNotFound) {
                                            ignoreMethod(name + desc);
                                        }
                                    }
                                };
                            } else if (adesc.equals(Type.getDescriptor(RemoveBodyIfMethodDeclared.class))) {
                                return new AnnotationVisitorModel() {
                                    public void visitEnd() {
                                        // Keyed by the target method name alone, so a target
                                        // method of that name with any descriptor triggers the
                                        // body removal.
                                        removeBodyIfMethodDeclared.put((String)get("value"), new MethodDefinition(
                                                access, name, desc, signature, exceptions));
                                        super.visitEnd();
                                    }
                                };
                            } else if (adesc.equals(Type.getDescriptor(DontCopy.class))) {
                                dontCopy.add(name + desc);
                                // Returning null skips the annotation's contents, and the name is
                                // recorded as soon as the annotation is seen.
                                return null;
                            } else {
                                return super.visitAnnotation(adesc, visible);
                            }
                        }
                    };
                }

            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        }

        public <T> void addLDCReplacement(T from, T to) {
            ldcReplacements.put(from, to);
        }

        public Collection<String> getInterfaces() {
            return interfaces;
        }

        public void copyTo(ClassVisitor cv) {
            // Flags of 0 make ASM read the code, debug information and frames, so that full bodies
            // are copied.
            new ClassReader(prototype).accept(new ClassAdapter(cv) {

                @Override
                public void visit(int version, int access, String name, String signature, String superName,
                        String[] interfaces) {
                    // Please, just don't call super !!
                }

                @Override
                public void visitSource(String source, String debug) {
                    // Just don't call super !
                }

                @Override
                public void visitEnd() {
                    // Just don't call super !
                }

                @Override
                public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
                    // ignoreField returns true only for a name not seen before, so a field is
                    // copied only when neither the target nor an earlier prototype declared it.
                    // Copying also registers the name.
                    if (!ignoreField(name)) {
                        return null;
                    }
                    return super.visitField(access, name, desc, signature, value);
                }

                @Override
                public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                        String[] exceptions) {

                    if (dontCopy.contains(name + desc)) {
                        return null;
                    }

                    // just don't delegate the constructor
                    if ("<init>".equals(name) && "()V".equals(desc)) {
                        return null;
                    }

                    // Same rule as for fields, keyed by name plus descriptor, so the first
                    // declaration wins and later ones are skipped.
                    if (!ignoreMethod(name + desc)) {
                        return null;
                    }

                    // Writes straight to the Transformer's downstream visitor, which copyTo also
                    // receives as cv.
                    MethodVisitor mv = cv().visitMethod(access, name, desc, signature, exceptions);

                    // Replace the prototype body with a plain return
                    if (removeBodyMethods.contains(name + desc)) {
                        mv.visitCode();
                        mv.visitInsn(Opcodes.RETURN);
                        mv.visitMaxs(0, 2);
                        mv.visitEnd();
                        return null;
                    }

                    // Delay the processing of the interception to the RetargetMethodVisitor
                    return mv == null ? null : new RetargetMethodVisitor(mv, PrototypeHandlerImpl.this);
                }
            }, 0);
        }

    }

    /**
     * Kept in addition order, which decides the order of copying and which prototype wins a name
     * clash.
     */
    private List<PrototypeHandlerImpl> prototypes = new ArrayList<PrototypeHandlerImpl>();

    // Avoid override methods
    private Set<String> ignoreMethods = new HashSet<String>();

    // Avoid possible name clashes
    private Set<String> ignoreFields = new HashSet<String>();

    // Keep track of method we have generated, so we can remove the body
    private Set<String> removeBodyMethods = new HashSet<String>();

    /**
     * Maps a target method name to the prototype method whose body is emptied when the target
     * declares that name.
     */
    private Map<String, MethodDefinition> removeBodyIfMethodDeclared = new HashMap<String, MethodDefinition>();
    private Map<String, MethodDefinition> renames = new HashMap<String, MethodDefinition>();

    /**
     * classVisitor receives the merged class, and entityClassInfo is passed to injection handlers.
     */
    public Transformer(ClassVisitor classVisitor, EnhancerClassMetaData entityClassInfo) {
        super(classVisitor);
        this.entityClassInfo = entityClassInfo;
    }

    public ClassVisitor cv() {
        return cv;
    }

    /**
     * The returned handler can register LDC replacements for this prototype until visitEnd copies
     * it.
     */
    public PrototypeHandler addPrototype(byte[] prototype) {
        PrototypeHandlerImpl ret = new PrototypeHandlerImpl(prototype);
        prototypes.add(ret);
        return ret;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // Because these are Prototypes we simply add the interfaces to the current class!!!
        Set<String> ifaces = new HashSet<String>();
        // A set removes interfaces declared by both the target and a prototype, but it does not
        // keep the declared order.
        ifaces.addAll(Arrays.asList(interfaces));
        for (PrototypeHandlerImpl p : prototypes) {
            ifaces.addAll(p.getInterfaces());
        }
        super.visit(version, access, name, signature, superName, ifaces.toArray(new String[ifaces.size()]));
    }

    @Override
    public void visitEnd() {
        // Copying runs after every target member has been visited, so the skip sets are complete
        // by then.
        for (PrototypeHandlerImpl p : prototypes) {
            p.copyTo(cv);
        }
        super.visitEnd();
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The target's method name is matched against RemoveBodyIfMethodDeclared values. A hit
        // marks the prototype method's own name plus descriptor, which copyTo checks later.
        MethodDefinition md = removeBodyIfMethodDeclared.get(name);
        if (md != null) {
            // Register the prototype method so that its body is emptied when it is copied.
            removeBodyMethods.add(md.name + md.desc);
        }
        // The target method's header is replaced by the prototype method's access, name,
        // descriptor and exceptions, so the target body is written under the prototype's name. The
        // descriptors must agree for that body to stay valid.
        md = renames.get(name);
        if (md != null) {
            // The method to be renamed has to be ignored as a prototype.
            ignoreMethod(md.name + md.desc);
            return md.visitMethod(cv);
        }
        // Every kept target method is recorded, so a prototype method with the same name and
        // descriptor is not copied over it.
        ignoreMethod(name + desc);
        return super.visitMethod(access, name, desc, signature, exceptions);
    }

    /**
     * Returns true only the first time a key is added, and both the skip checks in copyTo and the
     * registrations here rely on that.
     */
    private boolean ignoreMethod(String signature) {
        return ignoreMethods.add(signature);
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        ignoreField(name);
        return super.visitField(access, name, desc, signature, value);
    }

    private boolean ignoreField(String name) {
        return ignoreFields.add(name);
    }

}
