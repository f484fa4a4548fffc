package com.bralevo.jpa.enhancer;

import com.bralevo.jpa.enhancer.asm.EntityReflector;
import com.bralevo.jpa.enhancer.xml.XmlValidationException;
import com.bralevo.jpa.util.SerializationUtil;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.PersistenceException;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * ClassFileTransformer that turns per-class enhancement failures into a marker method, so the
 * class still loads and the error can be read later.
 */
public class JpaClassTransformer implements ClassFileTransformer {

	private final JpaClassEnhancer enhancer;
	/**
	 * A plain HashMap, guarded by synchronizing on it; it strongly holds every loader seen, including
	 * a null key for the bootstrap loader.
	 */
	private Map<ClassLoader, ResourceLoader> resourceLoaders = new HashMap<ClassLoader, ResourceLoader>();

	/**
	 * Constructs a transformer whose enhancer loads resources via the
	 * current context class loader.
	 */
	public JpaClassTransformer() {
		enhancer = new JpaClassEnhancer(RuntimeResourceLoader.newUsingContextClassLoader());
	}

	/**
	 * Constructs a transformer whose enhancer uses the specified <code>metaInfo</code>
	 *
	 * @param metaInfo the persistence meta info
	 */
	public JpaClassTransformer(PersistenceMetaInfo metaInfo) {

		enhancer = new JpaClassEnhancer(metaInfo);
	}

	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {

		ResourceLoader rl;
		synchronized (resourceLoaders) {
			rl = resourceLoaders.get(loader);
			if (rl == null) {
				rl = new RuntimeResourceLoader(loader);
				resourceLoaders.put(loader, rl);
			}
		}

		try {
			return enhancer.enhance(rl, className, classfileBuffer);
		} catch (XmlValidationException e) {

			// XML validation errors propagate to the caller; other persistence and enhancer errors
			// are embedded in the class instead.
			throw e;

		} catch (PersistenceException e) {

			return injectException(classfileBuffer, e);

		} catch (EnhancerException e) {

			return injectException(classfileBuffer, e);
		}
	}

	/**
	 * Copies the class unchanged and adds a public static no-arg method, named by
	 * EntityReflector.GET_SERIALIZED_EXCEPTION, that returns the serialized exception as a String
	 * constant.
	 */
	private byte[] injectException(byte[] classfileBuffer, final Exception e) {

		ClassReader reader = new ClassReader(classfileBuffer);

		// adds a static method returning the serialized exception
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
			@Override
			public void visitEnd() {

		        MethodVisitor mv = super.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, EntityReflector.GET_SERIALIZED_EXCEPTION, Type.getMethodDescriptor(Type.getType(String.class), new Type[0]), null, null);
		        mv.visitCode();
		        mv.visitLdcInsn(serialize(e));
		        mv.visitInsn(Opcodes.ARETURN);
		        // One stack slot holds the constant; a static method with no arguments needs no
		        // locals.
		        mv.visitMaxs(1, 0);
		        mv.visitEnd();

		        super.visitEnd();
			}
		};

		reader.accept(writer, 0);
		return writer.toByteArray();
	}

	/**
	 * An IOException becomes an IllegalArgumentException, which transform does not catch.
	 */
	protected static String serialize(Exception e) {
		try {
			return SerializationUtil.serializeToString(e);
		} catch (IOException e1) {
			throw new IllegalArgumentException(e1);
		}
	}
}
