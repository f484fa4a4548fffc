/*
 * Rewrites an entity's class file with ASM so that it carries the persistence machinery of two
 * prototype classes, and returns null when a class is left as it is. The instance enhance method
 * filters out classes and resolves the class's metadata. It then calls the static enhance, which
 * requires an id, skips classes already enhanced and runs the class through a Transformer built
 * from the prototype bytes. Index checks run last. Prototype bytes are read once into a static map
 * from prototypes.zip, with the context class loader as the fallback for entries not found there.
 */
package com.bralevo.jpa.enhancer;

import com.bralevo.jpa.core.PersistenceCapable;
import com.bralevo.jpa.core.VJpaEnhancerInfo;
import com.bralevo.jpa.core.exceptions.IndexException;
import com.bralevo.jpa.core.metadata.EnhancerClassMetaData;
import com.bralevo.jpa.core.metadata.MetaDataUtils;
import com.bralevo.jpa.enhancer.asm.JpaPersistenceMetaInfo;
import com.bralevo.jpa.enhancer.asm.PersistenceCapablePrototype;
import com.bralevo.jpa.enhancer.asm.TopLevelPersistenceCapablePrototype;
import com.bralevo.jpa.enhancer.asm.util.AnnotationVisitorModel;
import com.bralevo.jpa.enhancer.asm.util.AsmUtils;
import com.bralevo.jpa.enhancer.asm.util.EmptyClassVisitor;
import com.bralevo.jpa.enhancer.prototype.PrototypeHandler;
import com.bralevo.jpa.enhancer.prototype.Transformer;
import com.bralevo.jpa.foundation.ByRef;
import com.bralevo.jpa.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.util.CheckClassAdapter;

public class JpaClassEnhancer {

	/**
	 * Compared with the version value of the VJpaEnhancerInfo annotation in isEnhanced; a lower
	 * value there makes isEnhanced throw ClassEnhancedWithOldEnhancerException.
	 */
	private final static int CURRENT_ENHANCER_VERSION = 1;

	// When this flag is set then the enhancer will bypass classes by returning null.
	public static boolean bypass;

	/**
	 * Set once by either constructor and used only to resolve the metadata of each incoming class.
	 */
	private final PersistenceMetaInfo metaInfo;

	/**
	 * When true class files are verified after enhancement.
	 */
	public static final boolean CHECK_GENERATED_BYTECODE = "true".equals(System.getProperty("bralevo.jpa.enhancer.verify", "false"));

	/**
	 * Every constant of this type, of its dotted name or of its internal name in the prototype
	 * bytecode is replaced with the matching value of the target entity in createTransformer.
	 */
	public static final Type TOP_LEVEL_PC_TYPE = Type.getType(TopLevelPersistenceCapablePrototype.class);
	public static final Type PC_TYPE = Type.getType(PersistenceCapablePrototype.class);

	/**
	 * Filled lazily by resolvePrototypesZip with one entry per zip entry and looked up by simple
	 * name plus ".class".
	 */
	private static Map<String, byte[]> prototypes; // classes embedded in a zip

	/**
	 * Constructs an enhancer whose persistence meta info is built from the given resource loader.
	 * @param loader the loader used by the persistence meta info for loading resources
	 */
	public JpaClassEnhancer(ResourceLoader loader) {
		metaInfo = new JpaPersistenceMetaInfo(loader, null);
	}

	/**
	 * Constructs an enhancer based on the specified persistence meta info.
	 *
	 * @param metaInfo persistence units data
	 */
	public JpaClassEnhancer(PersistenceMetaInfo metaInfo) {
		this.metaInfo = metaInfo;
	}

	/**
	 * Returns null when bypass is set, the loader is null, isIgnored matches or the metadata says
	 * definitely not an entity; a result that is not a definite no still goes on to enhancement.
	 */
	public byte[] enhance(ResourceLoader loader, String className, byte[] classfileBuffer) {
		if (bypass) {
			return null;
		}
		if (loader == null || isIgnored(className)) {
			return null;
		}

		// check if it's an entity
		EnhancerClassMetaData ci = metaInfo.resolveClassMetaData(loader, AsmUtils.getClassName(className), classfileBuffer);
		if (ci.isEntity().definitelyFalse()) {
			return null;
		}
		// This may be null for a class that is already enhanced, yet the indexes below are still
		// checked.
		byte[] enhanced = enhance(ci, classfileBuffer);

		// A bad index turns into an EnhancerException after the bytes were built, so the caller
		// gets an exception instead of the enhanced class.
		verifyIndexes(ci);

		return enhanced;
	}

	private void write(String internalName, byte[] enhanced) throws Exception {
		if (enhanced == null) {
			return;
		}
		File f = new File("temp/" + internalName + ".class"); 
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(enhanced);
		out.flush();
		out.close();
	}

	/**
	 * Wraps IndexException in EnhancerException, which JpaClassTransformer catches and injects
	 * into the class as a serialized exception.
	 */
	private void verifyIndexes(EnhancerClassMetaData ci) {
		if (ci.hasIndexes()) {
			try {
				MetaDataUtils.checkIndexes(ci, ci.getIndexes(), ci.getQualifiedName());
			} catch (IndexException e) {
				throw new EnhancerException(e);
			}
		}
	}

	/**
	 * Reads only the header and the annotations, skipping code, debug info and frames. It returns
	 * true only when PersistenceCapable is among the directly declared interfaces; an interface
	 * inherited from a superclass is not seen.
	 */
	public static boolean isEnhanced(ClassReader reader) {

		// The anonymous visitor can't assign a captured local, so the result goes back through
		// this mutable holder.
		final ByRef<Boolean> pcRef = ByRef.newRef(false);

		reader.accept(new EmptyClassVisitor() {
			// Saved in visit, which ASM calls before visitAnnotation, so the exception message can
			// name the class.
			String name;
			@Override
			public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
				this.name = name;
				Set<String> ifaces = new HashSet<String>(Arrays.asList(interfaces));
				if (ifaces.contains(Type.getInternalName(PersistenceCapable.class))) {
					pcRef.value = true;
					return;
				}
			}

			@Override
			public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
				if (desc.equals(Type.getDescriptor(VJpaEnhancerInfo.class))) {
					return new AnnotationVisitorModel() {
						@Override
						public void visitEnd() {
							// visitEnd runs after all annotation values are recorded; for example,
							// a stored version of 0 is below 1 and throws.
							int version = (Integer) get("version");
							if (version < CURRENT_ENHANCER_VERSION) {
								throw new ClassEnhancedWithOldEnhancerException("Class '" + name + "' was enhanced with an old enhancer (" + version + " < " + CURRENT_ENHANCER_VERSION + ")");
							}
						}
					};
				}
				// Any other annotation is skipped by returning no visitor.
				return null;
			}

		}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

		return pcRef.value;
	}

	/**
	 * The id check comes first, so a class without an id throws MissingIdException even when it is
	 * already enhanced; an enhanced class returns null.
	 */
	public static byte[] enhance(final EnhancerClassMetaData ci, final byte[] classfileBuffer) {
		if (ci.getIdAttribute() == null) {
			throw new MissingIdException(ci.getQualifiedName());
		}

		ClassReader reader = new ClassReader(classfileBuffer);
		if (isEnhanced(reader)) {
			return null;
		}

		// COMPUTE_FRAMES makes ASM recompute stack map frames and max stack and locals for the
		// merged prototype code.
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);

        // When verification is on, CheckClassAdapter sits between the transformer and the writer
        // and checks each visit event as it is written.
        ClassVisitor checker = CHECK_GENERATED_BYTECODE ? new CheckClassAdapter(writer, true) : writer;


		Transformer transformer = createTransformer(checker, ci);
		// Events flow from the reader through FieldInterceptorsClassVisitor and the transformer
		// into checker; flag 0 keeps code, debug info and frames.
		reader.accept(new FieldInterceptorsClassVisitor(transformer, ci), 0);
		byte[] enhanced = writer.toByteArray();

		// A second pass reads the finished bytes into a throwaway ClassNode through
		// CheckClassAdapter, so a malformed result throws here.
		if (CHECK_GENERATED_BYTECODE) {
			// verify class
			new ClassReader(enhanced).accept(new CheckClassAdapter(new ClassNode(), true), 0);
		}

		return enhanced;
	}

	/**
	 * Adds the top-level prototype only for top-level entities, then always adds
	 * PersistenceCapablePrototype; each replacement covers the Type, the dotted name and the
	 * internal name.
	 */
	private static Transformer createTransformer(final ClassVisitor target, final EnhancerClassMetaData entityClassInfo) {

		Transformer transformer = new Transformer(target, entityClassInfo);

        // instrument TopLevelPersistenceCapablePrototype
        if (entityClassInfo.isTopLevel()) {
			PrototypeHandler tlpcp = transformer.addPrototype(resolvePrototypeCache(TopLevelPersistenceCapablePrototype.class));
			tlpcp.addLDCReplacement(TOP_LEVEL_PC_TYPE, entityClassInfo.getClassType());
	        tlpcp.addLDCReplacement(TOP_LEVEL_PC_TYPE.getClassName(), entityClassInfo.getQualifiedName());
			tlpcp.addLDCReplacement(TOP_LEVEL_PC_TYPE.getInternalName(), entityClassInfo.getInternalName());
		}

		PrototypeHandler pcp = transformer.addPrototype(resolvePrototypeCache(PersistenceCapablePrototype.class));
        // The super entity is used only in the else branch below, that is, for entities that are
        // not top-level.
        EnhancerClassMetaData superEntity = entityClassInfo.resolveSuperEntity();

		pcp.addLDCReplacement(PC_TYPE, entityClassInfo.getClassType());
        pcp.addLDCReplacement(PC_TYPE.getClassName(), entityClassInfo.getQualifiedName());
        pcp.addLDCReplacement(PC_TYPE.getInternalName(), entityClassInfo.getInternalName());

        // References to the top-level prototype inside the PersistenceCapable prototype point at
        // the entity itself when it is top-level, otherwise at its resolved super entity; for
        // entity B extending entity A, they become A.
        if (entityClassInfo.isTopLevel()) {
	        pcp.addLDCReplacement(TOP_LEVEL_PC_TYPE, entityClassInfo.getClassType());
	        pcp.addLDCReplacement(TOP_LEVEL_PC_TYPE.getClassName(), entityClassInfo.getQualifiedName());
	        pcp.addLDCReplacement(TOP_LEVEL_PC_TYPE.getInternalName(), entityClassInfo.getInternalName());
		} else {
	        pcp.addLDCReplacement(TOP_LEVEL_PC_TYPE, superEntity.getClassType());
	        pcp.addLDCReplacement(TOP_LEVEL_PC_TYPE.getClassName(), superEntity.getQualifiedName());
	        pcp.addLDCReplacement(TOP_LEVEL_PC_TYPE.getInternalName(), superEntity.getInternalName());
	    }

		return transformer;
	}

	/**
	 * Converts the checked IOException from resolve into an unchecked RuntimeException.
	 */
	private static byte[] resolvePrototypeCache(Class<?> prototype) {
		try {
			return resolve(prototype);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Resolves the prototype, with optional caching
	 */
	private static byte[] resolve(Class<?> prototype) throws IOException {
		byte[] buffer  = null;

		// Loads the zip map on the first call only.
		resolvePrototypesZip(prototype);

		// check if the resource is embedded in the prototypes zip archive
		buffer = prototypes.get(prototype.getSimpleName() + ".class");
		// The fallback reads the resource path built from the full name, such as
		// com/bralevo/jpa/enhancer/asm/PersistenceCapablePrototype.class, through the context
		// class loader.
		if (buffer == null) {
			// not in the zip but maybe available in other jars on the classloader
			buffer = IOUtils.readFullyAndClose(Thread.currentThread().getContextClassLoader().getResourceAsStream(prototype.getName().replace('.', '/') + ".class"));
		}
		return buffer;
	}

	private static void resolvePrototypesZip(Class<?> prototype) throws IOException {
		// The map is assigned before reading, so after a failed read later calls don't retry and
		// use whatever entries were read.
		if (prototypes == null) {
			prototypes = new HashMap<String, byte[]>();
			try {
				// Class.getResourceAsStream resolves "prototypes.zip" relative to the prototype
				// class's own package.
				ZipInputStream zip = new ZipInputStream(prototype.getResourceAsStream("prototypes.zip"));
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					prototypes.put(entry.getName(), IOUtils.readFully(zip));
				}
				zip.close();
			} catch (Throwable e) {
				// nothing; load from the jars
			}
		}
	}

	/**
	 * Expects slash-separated internal names; for example, "java/util/List" is ignored, while
	 * "java.util.List" matches none of these prefixes.
	 */
	public static boolean isIgnored(String className) {
		return className.startsWith("com/bralevo/jpa/annotations/")
			|| className.startsWith("java/")
			|| className.startsWith("sun/")
			|| className.startsWith("jdk/")
			|| className.startsWith("javax/")
			|| className.startsWith("com/sun/");
	}

}
