/*
 * Builds enhancer class metadata for persistence classes by reading their class files with ASM,
 * visiting declarations and annotations but not method bodies. Resolution looks up the inherited
 * cache first and analyzes only classes that are new or not yet analyzed. Analysis makes up to
 * three passes over one ClassReader. The first records the class type, the superclass, entity
 * status, an explicit access type, whether a no-arg constructor exists, and which getters and
 * fields carry access-qualifying annotations. The second reads the entity name, indexes, named
 * queries and annotated getters; the third attaches setters and reads fields, using
 * AttributeHelper to turn each member's annotations into attribute metadata.
 */
package com.bralevo.jpa.enhancer.asm;

import com.bralevo.jpa.core.QueryDefinition;
import com.bralevo.jpa.core.metadata.AttributeMapping;
import com.bralevo.jpa.core.metadata.ClassMetaData;
import com.bralevo.jpa.core.metadata.EnhancerAttributeMetaData;
import com.bralevo.jpa.core.metadata.EnhancerClassMetaData;
import com.bralevo.jpa.core.metadata.IndexMetaData;
import com.bralevo.jpa.enhancer.DefaultConstructorNotFoundException;
import com.bralevo.jpa.enhancer.DuplicateIdException;
import com.bralevo.jpa.enhancer.DuplicateMappingException;
import com.bralevo.jpa.enhancer.DuplicateVersionException;
import com.bralevo.jpa.enhancer.EnhancerException;
import com.bralevo.jpa.enhancer.JpaClassEnhancer;
import com.bralevo.jpa.enhancer.ResourceLoader;
import com.bralevo.jpa.enhancer.RuntimeResourceLoader;
import com.bralevo.jpa.enhancer.asm.util.AnnotationVisitorModel;
import com.bralevo.jpa.enhancer.asm.util.AsmUtils;
import com.bralevo.jpa.enhancer.asm.util.EmptyClassVisitor;
import com.bralevo.jpa.enhancer.asm.util.EmptyFieldVisitor;
import com.bralevo.jpa.enhancer.asm.util.EmptyMethodVisitor;
import com.bralevo.jpa.enhancer.xml.XmlPersistenceMetaInfo;
import com.bralevo.jpa.foundation.ByRef;
import com.bralevo.jpa.foundation.ClassNotFoundRuntimeException;
import com.bralevo.jpa.foundation.Procedure;
import com.bralevo.jpa.util.IOUtils;
import com.bralevo.jpa.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.EnumType;
import javax.persistence.FetchType;
import javax.persistence.LockModeType;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * JPA annotations aware xml PersistenceMetaInfo implementation.
 */
public class JpaPersistenceMetaInfo extends XmlPersistenceMetaInfo
{

	/**
	 * Evaluates to "()V"; matched together with the name "<init>", it identifies a no-argument
	 * constructor.
	 */
	private static final String NO_ARGS_METHOD_DESC = Type.getMethodDescriptor(Type.VOID_TYPE, new Type[0]);

	/**
	 * Skips method bodies, debug info and stack map frames, so each pass sees only declarations
	 * and annotations.
	 */
	public static final int DECLARATION_ONLY = ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES;


	public JpaPersistenceMetaInfo(String persistenceUnitName)
	{
		super(RuntimeResourceLoader.newUsingContextClassLoader(), persistenceUnitName);
	}

	public JpaPersistenceMetaInfo(ResourceLoader loader, String persistenceUnitName)
	{
		super(loader, persistenceUnitName);
	}

	/**
	 * Ignored classes get a fresh non-entity metadata object that is neither cached nor read from
	 * bytecode. Other classes are read through the current thread's context class loader.
	 */
	@Override
	public EnhancerClassMetaData resolveClassMetaData(String className)
	{
		if (JpaClassEnhancer.isIgnored(AsmUtils.getInternalName(className))) {
			EnhancerClassMetaData classMetaData = new EnhancerClassMetaData(this, className);
			classMetaData.setEntity(false);
			return classMetaData;
		}

		final ResourceLoader loader = new RuntimeResourceLoader(Thread.currentThread().getContextClassLoader());
		return resolveClassMetaData(loader, className, readBytecode(loader, className));
	}

	/**
	 * For ignored classes the given loader plays no part, because the one-argument overload
	 * returns an uncached non-entity object.
	 */
	@Override
	public EnhancerClassMetaData resolveClassMetaData(ResourceLoader loader, String className)
	{
		// JDK classes are no entities, and ASM 3 cannot read their class files.
		if (JpaClassEnhancer.isIgnored(AsmUtils.getInternalName(className))) {
			return resolveClassMetaData(className);
		}
		return resolveClassMetaData(loader, className, readBytecode(loader, className));
	}

	/**
	 * A cached entry with no class type has not been analyzed yet, because the first pass sets the
	 * class type, so it gets the loader and is analyzed now. An entry that already has a class
	 * type is returned unchanged. A new entry is registered before analysis, so a lookup of the
	 * same name during analysis finds this object.
	 */
	@Override
	public EnhancerClassMetaData resolveClassMetaData(ResourceLoader loader, String className, byte[] classfileBuffer)
	{
		EnhancerClassMetaData ci = super.getClassMetaData(className);
		if (ci == null) {
			ci = new EnhancerClassMetaData(this, className, loader);
			addClassInfo(ci);
			analyzeBytecode(ci, classfileBuffer);
		} else if (ci.getClassType() == null) {
			ci.setClassLoader(loader);
			analyzeBytecode(ci, classfileBuffer);
		}
		return ci;
	}

	/**
	 * Turns the dotted name into a resource path, for example "a.b.Foo" into "a/b/Foo.class". A
	 * missing resource and a failed read both become ClassNotFoundRuntimeException; the read
	 * failure keeps the IOException as its cause.
	 */
	private byte[] readBytecode(ResourceLoader loader, String className)
	{
		InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class");
		if (in == null) {
			throw new ClassNotFoundRuntimeException(className);
		}
		try {
			return IOUtils.readFullyAndClose(in);
		} catch (IOException e) {
			throw new ClassNotFoundRuntimeException(className, e);
		}
	}

	private void analyzeBytecode(final EnhancerClassMetaData ci, byte[] bytecode)
	{
		final ClassReader reader = new ClassReader(bytecode);

		// STEP 1: determine "entity-ness" and access type
		final Set<String> declaredAsField = new HashSet<String>();
		final Set<String> declaredAsProperty = new HashSet<String>();

		// Non-entities stop here and get no attributes, indexes or named queries.
		if (!determineEntityAndAccessType(ci, reader, declaredAsField, declaredAsProperty)) {
			return;
		}

		// STEP 2: collect class-level annotations and annotated attributes (@Id, @Version, etc)

		collectAttributes(ci, reader, declaredAsProperty);

		// Runs last, once every attribute has been given its access type by the later passes.
		ci.checkConflictingAccessTypes();
	}

	/**
	 * Collects the annotations on one getter or field in visitAnnotation, then turns them into an
	 * attribute in visitEnd. The constructor flag says whether the member matches the class's
	 * access type. It is also set to true when the member itself carries a qualifying annotation.
	 */
	public static class AttributeHelper
	{

		public boolean isTransient = false;
		public boolean isId = false;
		public boolean isVersion = false;
		public boolean hasAccessAnotation = false;
		public boolean hasAccessTypeQualifying = false;
		/**
		 * Filled by the visitor from produceAnnotationMapping when the mapping annotation ends; a
		 * second mapping annotation on the same member throws.
		 */
		public ByRef<AttributeMapping> mapping = ByRef.newRef();
		public EnumType valueEnumType;
		public EnumType keyEnumType;
		public final EnhancerClassMetaData cmd;
		public final String name;
		public final Set<String> jpaAnnotations = new HashSet<String>();


		public AttributeHelper(EnhancerClassMetaData cmd, String name, boolean hasAccessTypeQualifying)
		{
			this.cmd = cmd;
			this.name = name;
			this.hasAccessTypeQualifying = hasAccessTypeQualifying;
		}

		public AnnotationVisitor visitAnnotation(String desc, boolean visible)
		{
			if (JpaAnnotations.isJpaAnnotation(desc)) {
				jpaAnnotations.add(desc);
			}

			if (JpaAnnotations.isTransientAnnotation(desc)) {
				isTransient = true;
			}

			if (JpaAnnotations.isIdAnnotation(desc)) {
				isId = true;
			} else if (JpaAnnotations.isVersionAnnotation(desc)) {
				isVersion = true;
			}

			if (JpaAnnotations.isQualifyingAccessType(desc)) {
				hasAccessTypeQualifying = true;
			}

			if (JpaAnnotations.isAccessAnnotation(desc)) {
				hasAccessAnotation = true;
			}

			if (JpaAnnotations.isMappingAnnotation(desc)) {
				return JpaPersistenceMetaInfo.produceAnnotationMapping(cmd, name, desc, mapping);
			} else if (JpaAnnotations.isMapKeyEnumeratedAnnotation(desc)) {
				return new AnnotationVisitorModel()
				{
					public void visitEnd()
					{
						// A @MapKeyEnumerated without an explicit value falls back to ORDINAL.
						keyEnumType = (EnumType) get("value");
						if (keyEnumType == null) {
							keyEnumType = EnumType.ORDINAL;
						}
					}
				};
			} else if (JpaAnnotations.isEnumeratedAnnotation(desc)) {
				return new AnnotationVisitorModel()
				{
					public void visitEnd()
					{
						// The same ORDINAL fallback applies to @Enumerated.
						valueEnumType = (EnumType) get("value");
						if (valueEnumType == null) {
							valueEnumType = EnumType.ORDINAL;
						}
					}
				};
			} else {
				return null;
			}
		}

		public void visitEnd(Procedure<EnhancerAttributeMetaData> amProc)
		{
			// Transient members produce no attribute. Neither do members that match neither the
			// class access type nor a qualifying annotation.
			if (isTransient || !hasAccessTypeQualifying) {
				return;
			}

			EnhancerAttributeMetaData attr = cmd.produceAttribute(name);

			attr.setMapping(mapping.value);
			attr.setValueEnumType(valueEnumType);
			attr.setKeyEnumType(keyEnumType);
			attr.setDeclaringClass(cmd);
			if (!jpaAnnotations.isEmpty()) {
				attr.setJpaAnnotations(jpaAnnotations);
			}

			// amProc sets the type of the attribute, which is why the id and version checks come
			// afterwards: they test whether that type is long, int or their wrapper types.
			amProc.run(attr);

			if (isId) {
				markAsIdAttribute(cmd, attr);
			} else if (isVersion) {
				markAsVersionAttribute(cmd, attr);
			}

		}

	}

	/**
	 * Getters are read first, so property attributes already exist when setters are matched to
	 * them by name in the next pass.
	 */
	private void collectAttributes(final EnhancerClassMetaData cmd,
					   final ClassReader reader,
					   final Set<String> declaredAsProperty)
	{
		readClassAnnotationsAndGetters(cmd, reader, declaredAsProperty);

		readSettersAndFields(cmd, reader, declaredAsProperty);
	}

	private void readClassAnnotationsAndGetters(final EnhancerClassMetaData cmd,
						 final ClassReader reader,
						 final Set<String> declaredAsProperty)
	{
		// Second pass. Class-level annotations are turned into the entity name, indexes and named
		// queries, and getters into property attributes.
		reader.accept(new EmptyClassVisitor()
		{

			public AnnotationVisitor visitAnnotation(String desc, boolean visible)
			{
				if (JpaAnnotations.isEntityAnnotation(desc)) {
					return new AnnotationVisitorModel()
					{
						public void visitEnd()
						{
							String name = (String) get("name");
							// An @Entity without a name leaves the entity name as it was.
							if (name != null) {
								cmd.setEntityName(name);
							}
						}
					};
				} else if (JpaAnnotations.isIndexAnnotation(desc)) {
					return new AnnotationVisitorModel()
					{
						public void visitEnd()
						{
							addIndex(this, cmd, 0);
						}
					};
				} else if (JpaAnnotations.isIndexesAnnotation(desc)) {
					return new AnnotationVisitorModel()
					{
						public void visitEnd()
						{
							// @Indexes holds its @Index annotations as an array of nested models
							// in "value". Each one is added in order.
							AnnotationVisitorModel[] indexes = (AnnotationVisitorModel[]) get("value");
							for (int i = 0; i < indexes.length; i++) {
								addIndex(indexes[i], cmd, i);
							}
						}
					};
				} else if (JpaAnnotations.isNamedQuery(desc)) {
					return new AnnotationVisitorModel()
					{
						public void visitEnd()
						{
							registerNamedQuery(this, cmd);
						}
					};
				} else if (JpaAnnotations.isNamedQueries(desc)) {
					return new AnnotationVisitorModel()
					{
						public void visitEnd()
						{
							// @NamedQueries is unwrapped the same way as @Indexes, and each nested
							// @NamedQuery is registered.
							AnnotationVisitorModel[] namedQueries = (AnnotationVisitorModel[]) get("value");
							for (AnnotationVisitorModel namedQuery : namedQueries) {
								registerNamedQuery(namedQuery, cmd);
							}
						}
					};
				}

				return super.visitAnnotation(desc, visible);
			}

			final void registerNamedQuery(AnnotationVisitorModel namedQuery, EnhancerClassMetaData cmd)
			{
				final String queryName = (String) namedQuery.get("name");
				final String queryString = (String) namedQuery.get("query");
				final LockModeType lockMode = (LockModeType) namedQuery.get("lockMode");
				cmd.addNamedQuery(queryName, new QueryDefinition(queryString, lockMode));
			}

			final void addIndex(AnnotationVisitorModel index, EnhancerClassMetaData ci, int indexNumber)
			{
				final String name = (String) index.get("name");
				final String[] members = (String[]) index.get("attributes");
				ci.addIndex(new IndexMetaData(name, members));
			}

			public MethodVisitor visitMethod(
					final int access,
					final String name,
					final String desc,
					final String signature,
					String[] exceptions)
			{
				// Only bean getter names that are neither static nor transient are considered.
				if (!StringUtils.isBeanGetterMethod(name)) {
					return null;
				}
				if (!isPersistentAttribute(access)) {
					return null;
				}

				final String attrName = StringUtils.removeBeanPrefix(name);

				return new EmptyMethodVisitor()
				{
					// A getter qualifies when the class uses property access or when the first
					// pass found a qualifying annotation on this getter.
					AttributeHelper helper = new AttributeHelper(cmd,
							attrName,
							cmd.getAccessType() == AccessType.PROPERTY
									|| declaredAsProperty.contains(attrName));

					public AnnotationVisitor visitAnnotation(String desc, boolean visible)
					{
						return helper.visitAnnotation(desc, visible);
					}

					public void visitEnd()
					{
						helper.visitEnd(new Procedure<EnhancerAttributeMetaData>()
						{
							public void run(EnhancerAttributeMetaData argument)
							{
								// The generic signature is preferred so that type arguments
								// survive. For example, "()Ljava/util/List<Ljava/lang/String;>;"
								// becomes "Ljava/util/List<Ljava/lang/String;>;" after cutting at
								// ')'.
								String typeDescriptor = signature == null
										? desc : signature;

								// keep only the return type of a method descriptor
								if (typeDescriptor.startsWith("(")) {
									typeDescriptor = typeDescriptor.substring(
											typeDescriptor.indexOf(')') + 1);
								}
								argument.setTypeDescriptor(typeDescriptor);
								argument.setAccessType(AccessType.PROPERTY, !helper.hasAccessAnotation);
								// The type comes from the erased descriptor, not the generic
								// signature, so it stays a plain ASM Type.
								argument.setType(Type.getReturnType(desc));
								argument.setOriginalGetter(access, name, desc, signature, exceptions);
							}
						});
					}
				};
			}

		}, DECLARATION_ONLY);
	}

	/**
	 * Third pass. It attaches setters to existing property attributes and builds field attributes.
	 */
	private void readSettersAndFields(final EnhancerClassMetaData cmd,
						 final ClassReader reader,
						 final Set<String> declaredAsProperty)
	{
		reader.accept(new EmptyClassVisitor()
		{

			@Override
			public MethodVisitor visitMethod(
					int access,
					String name,
					String desc,
					String signature,
					String[] exceptions)
			{
				if (!StringUtils.isBeanSetterMethod(name)) {
					return null;
				}

				final String attrName = StringUtils.removeBeanPrefix(name);

				// A setter is recorded only under property access, and only when the getter pass
				// already created the attribute; other setters are ignored. Unlike getters,
				// setters are not filtered by static or transient modifiers.
				if (cmd.getAccessType() == AccessType.PROPERTY
						|| declaredAsProperty.contains(attrName)) {
					final EnhancerAttributeMetaData attr = cmd.getDeclaredAttribute(attrName);
					if (attr != null) {
						attr.setOriginalSetter(access, name, desc, signature, exceptions);
					}
				}

				return null;
			}

			@Override
			public FieldVisitor visitField(
					final int access, final String name, final String desc, final String signature, Object value)
			{
				// Static and transient fields go to the base visitor and never become attributes.
				if (!isPersistentAttribute(access)) {
					return super.visitField(access, name, desc, signature, value);
				}

				return new EmptyFieldVisitor()
				{

					private AttributeHelper helper;

					{
						// A field qualifies under field access. Under property access it still
						// qualifies when it carries a qualifying annotation, which the helper
						// detects in visitAnnotation.
						helper = new AttributeHelper(cmd, name, cmd.getAccessType() == AccessType.FIELD);
					}

					@Override
					public AnnotationVisitor visitAnnotation(String desc, boolean visible)
					{
						return helper.visitAnnotation(desc, visible);
					}

					public void visitEnd()
					{
						helper.visitEnd(new Procedure<EnhancerAttributeMetaData>()
						{
							public void run(EnhancerAttributeMetaData argument)
							{
								argument.setTypeDescriptor(signature == null
										? desc : signature);
								argument.setType(Type.getType(desc));
								argument.setAccessType(AccessType.FIELD, helper.hasAccessAnotation);
							}
						});
					}
				};
			}
		}, DECLARATION_ONLY);
	}

	/**
	 * The duplicate check happens when the annotation is entered. mapping.value is non-null only
	 * after an earlier mapping annotation on the same member reached visitEnd.
	 */
	protected static AnnotationVisitor produceAnnotationMapping(
			final ClassMetaData ci,
			final String name,
			final String desc,
			final ByRef<AttributeMapping> mapping)
	{
		if (mapping.value != null) {
			throw new DuplicateMappingException(ci.getQualifiedName(), name);
		}
		return new AnnotationVisitorModel()
		{
			public void visitEnd()
			{
				// The mapping kind comes from the annotation descriptor. Only values written
				// explicitly in the annotation are copied over, so the rest stay as
				// fromAnnotationName created them.
				AttributeMapping am = AttributeMapping.fromAnnotationName(desc);
				Class targetEntity = (Class) get("targetEntity");
				if (targetEntity != null) {
					am.setTargetEntity(targetEntity);
				}
				CascadeType[] cascade = (CascadeType[]) get("cascade");
				if (cascade != null) {
					am.setCascade(cascade);
				}
				FetchType fetch = (FetchType) get("fetch");
				if (fetch != null) {
					am.setFetch(fetch);
				}
				Boolean optional = (Boolean) get("optional");
				if (optional != null) {
					am.setOptional(optional);
				}
				String mappedBy = (String) get("mappedBy");
				if (mappedBy != null) {
					am.setMappedBy(mappedBy);
				}
				Boolean orphanRemoval = (Boolean) get("orphanRemoval");
				if (orphanRemoval != null) {
					am.setOrphanRemoval(orphanRemoval);
				}
				mapping.value = am;
			}
		};
	}

	/**
	 * @return <code>false</code> if class was determined to be non-entity
	 */
	private boolean determineEntityAndAccessType(final EnhancerClassMetaData ci, final ClassReader reader, final Set<String> declaredAsField, final Set<String> declaredAsProperty)
	{

		// First pass; it also fills the two sets with member names that carry qualifying
		// annotations.
		final boolean noArgsCtorFound = readEntityAndAccessAnnotations(ci, reader, declaredAsField,
				declaredAsProperty);

		// Non-entities return before the constructor check, so they do not need a no-arg
		// constructor.
		if (ci.isEntity().definitelyFalse()) {
			return false;
		}

		if (!noArgsCtorFound) {
			throw new DefaultConstructorNotFoundException(ci.getQualifiedName());
		}

		// With no explicit @Access, a class whose members carry no qualifying annotations inherits
		// the access type of its super entity. Otherwise any annotated getter selects PROPERTY,
		// and annotated fields alone select FIELD. For example, an annotated getter plus an
		// annotated field gives PROPERTY.
		if (ci.isAccessTypeInferred()) {
			if (declaredAsField.isEmpty()
					&& declaredAsProperty.isEmpty() && ci.resolveSuperEntity() != null) {
				ci.setAccessType(ci.resolveSuperEntity().getAccessType());
			} else {
				ci.setAccessType(declaredAsProperty.isEmpty()
						? AccessType.FIELD : AccessType.PROPERTY);
			}
		}

		return true;
	}

	/**
	 * @return <code>true</code> if class has default constructor
	 */
	private boolean readEntityAndAccessAnnotations(final EnhancerClassMetaData ci, final ClassReader reader, final Set<String> declaredAsField, final Set<String> declaredAsProperty)
	{

		// Held by reference because the anonymous visitor below cannot assign to a local variable.
		final ByRef<Boolean> noArgsCtorFound = ByRef.newRef(false);

		reader.accept(new EmptyClassVisitor()
		{

			@Override
			public void visit(int version, int access, String name,
							  String signature, String superName, String[] interfaces)
			{
				// The class type set here is what resolveClassMetaData later checks to tell
				// analyzed entries apart.
				ci.setClassType(AsmUtils.getTypeForInternalName(name));
				// Object as a superclass is not recorded, and superName is null only for Object
				// itself.
				if (superName != null
						&& !Type.getInternalName(Object.class).equals(superName)) {
					ci.setSuperName(AsmUtils.getClassName(superName));
				}
			}

			@Override
			public AnnotationVisitor visitAnnotation(String desc,
													 boolean visible)
			{
				// Entity status only ever moves to true here; absence of @Entity is settled after
				// the pass.
				if (!ci.isEntity().definitelyTrue() && JpaAnnotations.isEntityAnnotation(desc)) {
					ci.setEntity(true);
				}
				// An explicit @Access value is marked as not inferred, so
				// determineEntityAndAccessType keeps it instead of deriving one.
				if (JpaAnnotations.isAccessAnnotation(desc)) {
					return new AnnotationVisitorModel()
					{
						public void visitEnd()
						{
							AccessType at = (AccessType) get("value");
							ci.setAccessType(at);
							ci.setAccessTypeIsInferred(false);
						}
					};
				}
				return null;
			}

			@Override
			public MethodVisitor visitMethod(int access,
											 String name, String desc,
											 String signature, String[] exceptions)
			{
				if ("<init>".equals(name) && desc.equals(NO_ARGS_METHOD_DESC)) {
					noArgsCtorFound.value = true;
				}
				// Only getters are checked for qualifying annotations, so setter annotations never
				// affect the access type.
				if (!StringUtils.isBeanGetterMethod(name)) {
					return null;
				}

				return new EmptyMethodVisitor()
				{
					@Override
					public AnnotationVisitor visitAnnotation(String desc, boolean visible)
					{
						if (JpaAnnotations.isQualifyingAccessType(desc)) {
							declaredAsProperty.add(StringUtils.removeBeanPrefix(name));
						}

						return null;
					}
				};
			}

			@Override
			public FieldVisitor visitField(final int access, final String name, final String desc, String signature, Object value)
			{
				// Every field is checked here, including static and transient ones.
				return new EmptyFieldVisitor()
				{
					@Override
					public AnnotationVisitor visitAnnotation(String desc, boolean visible)
					{
						if (JpaAnnotations.isQualifyingAccessType(desc)) {
							declaredAsField.add(name);
						}

						return null;
					}

				};
			}
		}, DECLARATION_ONLY);

		// A class that still has no definite status after the pass had no @Entity, so it becomes a
		// definite non-entity.
		if (ci.isEntity().notSure()) {
			ci.setEntity(false);
		}

		return noArgsCtorFound.value;
	}

	private static void markAsIdAttribute(final ClassMetaData ci, final EnhancerAttributeMetaData attr)
	{
		// Marking the same attribute name again is allowed; only a different name counts as a
		// second id.
		if (ci.getIdAttribute() != null && !ci.getIdAttribute().getName().equals(attr.getName())) {
			throw new DuplicateIdException(ci.getQualifiedName());
		}
		if (!attr.isLong()) {
			throw new EnhancerException("@Id field/property "
					+ "'" + ci.getQualifiedName() + "." + attr.getOriginalName()
					+ "' should be typed either to long or Long "
					+ "(Actual: '"
					+ attr.getEnhancerType().getClassName() + "')");
		}

		ci.setIdAttribute(attr);
	}

	private static void markAsVersionAttribute(final ClassMetaData ci, final EnhancerAttributeMetaData attr)
	{
		// As with id, the same name may be marked again. The type check also accepts int and
		// Integer, and the attribute itself is flagged as the version.
		if (ci.getVersionAttribute() != null && !ci.getVersionAttribute().getName().equals(attr.getName())) {
			throw new DuplicateVersionException(ci.getQualifiedName());
		}
		if (!(attr.isLong() || attr.isInteger())) {
			throw new EnhancerException("@Version field/property "
					+ "'" + ci.getQualifiedName() + "." + attr.getOriginalName()
					+ "' should be typed either to int/Integer or long/Long "
					+ "(Actual: '"
					+ attr.getEnhancerType().getClassName() + "')");
		}
		ci.setVersionAttribute(attr);
		attr.setVersion(true);
	}

	/**
	 * @param access {@link org.objectweb.asm.Opcodes#ACC_STATIC}, etc
	 * @return true if not static and not transient
	 */
	public static boolean isPersistentAttribute(int access)
	{
		// For example, a private field (0x0002) is persistent, while a private static (0x000A) or
		// a transient (0x0080) one is not.
		return (access & Opcodes.ACC_STATIC) == 0
				&& (access & Opcodes.ACC_TRANSIENT) == 0;
	}


}
