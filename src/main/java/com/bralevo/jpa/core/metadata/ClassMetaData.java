/*
 * Holds the persistence description of one class: its names, its declared attributes keyed by
 * name, its id and version attributes, access type, indexes and named queries, and a link to the
 * nearest entity superclass held in a ByRef. Id, version, access type and attribute lookups walk
 * up that superclass chain when this class has no value of its own. serialize writes the instance
 * through ClassMetaDataOutputStream, which writes a copy of the root and turns every other
 * ClassMetaData it reaches into a name-only reference. ClassMetaDataInputStream turns those
 * references back into instances from a MetaData repository. Transient attribute arrays and
 * runtime links are filled in from outside and are not part of the serialized form.
 */
package com.bralevo.jpa.core.metadata;

import com.bralevo.jpa.core.ObjectFactory;
import com.bralevo.jpa.core.PersistenceCapable;
import com.bralevo.jpa.core.QueryDefinition;
import com.bralevo.jpa.foundation.ByRef;
import com.bralevo.jpa.util.Base64;
import com.bralevo.jpa.util.TernaryBoolean;
import com.bralevo.odbms.model.UserSchemaClass;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.persistence.AccessType;
import javax.persistence.PersistenceException;

/**
 * Meta data that describes a persistent class and its fields.
 * 
 */
public class ClassMetaData implements Serializable {

	/**
	 * This contains a ByRef<ClassMetaData> to our super entity. It is null if
	 * we are a top level entity,
	 */
	public ByRef<ClassMetaData> superEntity = null;

	/**
	 * Is this class an entity?
	 */
	public TernaryBoolean isEntity = TernaryBoolean.UNDEFINED;

	/**
	 * Fully qualified class name.
	 */
	public String qualifiedName;

	/**
	 * The entity name.
	 */
	public String entityName;

	/**
	 * Full name of persistent super class (or null).
	 */
	public String superClassName;

	/**
	 * Attributes defined in this class only.
	 */
	public Map<String, AttributeMetaData> attributes = new TreeMap<String, AttributeMetaData>();

	/**
	 * Access specified via annotation for just this class.
	 */
	public AccessType accessType = null;

	/**
	 * The indexes for this class.
	 */
	public List<IndexMetaData> indexes = null;

	/**
	 * The attribute for the id field.
	 */
	public AttributeMetaData idAttribute;

	/**
	 * The attribute for the version field.
	 */
	public AttributeMetaData versionAttribute;

	/**
	 * Named queries.
	 */
	private Map<String, QueryDefinition> namedQueries;

	// Transient fields

	/**
	 * Class for which we hold metadata.
	 */
	private transient Type runtimeClass;

	/**
	 * Stays null until setAllAttributes is called; nothing here computes it.
	 */
	private transient AttributeMetaData[] allAttributes;

	/**
	 * Built lazily from the attributes map on the first getDeclaredAttributes call. addAttribute
	 * does not clear it, so attributes added after that call are missing from the array until
	 * setDeclaredAttribute replaces it.
	 */
	private transient AttributeMetaData[] declaredAttributes;

	private static final long serialVersionUID = -299349611783043516L;

	/**
	 * Copies only the non-transient fields, so the copy has no runtime class, factory, MetaData
	 * link or cached arrays. The attributes map, indexes list and named query map are shared with
	 * orig by reference, not duplicated.
	 */
	private ClassMetaData(ClassMetaData orig) {
		this.idAttribute = orig.idAttribute;
		this.versionAttribute = orig.versionAttribute;
		this.superEntity = orig.superEntity;
		this.isEntity = orig.isEntity;
		this.qualifiedName = orig.qualifiedName;
		this.entityName = orig.entityName;
		this.superClassName = orig.superClassName;
		this.attributes = orig.attributes;
		this.accessType = orig.accessType;
		this.indexes = orig.indexes;
		this.namedQueries = orig.namedQueries;
	}

	public ClassMetaData(String qualifiedName) {
		this.qualifiedName = qualifiedName;
	}

	/**
	 * Setting runtimeClass here means getRuntimeClass never has to load the class by name for
	 * instances built this way.
	 */
	public ClassMetaData(Class<?> cls, String entityName, ObjectFactory factory) {
		this(cls.getName());
		runtimeClass = cls;
		this.factory = factory;
		setEntityName(entityName);
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	/**
	 * Passing the current id attribute again does nothing. Otherwise the old attribute's id flag
	 * is cleared before the new one is flagged. attr must be non-null because setId is called on
	 * it.
	 */
	public void setIdAttribute(AttributeMetaData attr) {
		if (idAttribute == attr)
			return;
		if (idAttribute != null)
			idAttribute.setId(false);
		idAttribute = attr;
		attr.setId(true);
	}

	public AttributeMetaData getIdAttribute() {
		// A subclass always takes the id of its top-level entity and ignores its own idAttribute
		// field. For example, with B extending A, B.getIdAttribute() returns A's id attribute.
		return isTopLevel() ? idAttribute : resolveSuperEntity()
				.getIdAttribute();
	}

	public void setVersionAttribute(AttributeMetaData attr) {
		versionAttribute = attr;
	}

	public AttributeMetaData getVersionAttribute() {
		// Unlike the id lookup, a version attribute declared on this class wins, and only a
		// missing one is looked up in the superclass chain.
		if (versionAttribute == null && !isTopLevel())
			return resolveSuperEntity().getVersionAttribute();
		return versionAttribute;
	}

	/**
	 * Delegates to getVersionAttribute, so the result can come from a superclass as well.
	 */
	public AttributeMetaData getDeclaredVersionAttribute() {
		return getVersionAttribute();
	}

	/**
	 * Searches this class's own map first and then each superclass in turn. It returns null when
	 * no class in the chain declares the name.
	 */
	public AttributeMetaData getAttribute(String name) {
		AttributeMetaData a = getAttributes().get(name);
		if (a != null)
			return a;
		ClassMetaData sup = resolveSuperEntity();
		return sup == null ? null : sup.getAttribute(name);
	}

	public TernaryBoolean isEntity() {
		return getIsEntity();
	}

	public void setEntity(boolean entity) {
		setIsEntity(TernaryBoolean.fromBoolean(entity));
	}

	public String toString() {
		return "ClassMetaData [qualifiedName=" + getQualifiedName()
				+ " attributes=" + getAttributes().values() + "]";
	}

	/**
	 * Also true when a ByRef exists but holds no value, because resolveSuperEntity returns null in
	 * both cases.
	 */
	public boolean isTopLevel() {
		if (resolveSuperEntity() == null)
			return true;
		else
			return false;
	}

	/**
	 * Get the named attribute declared in this class.
	 */
	public AttributeMetaData getDeclaredAttribute(String name) {
		return getAttributes().get(name);
	}

	/**
	 * Get the class of the nearest entity super class, or null if this is the
	 * top most entity class.
	 */
	public ClassMetaData resolveSuperEntity() {
		return getSuperEntity() == null ? null : getSuperEntity().value;
	}

	/**
	 * Because the map is keyed by name, a second attribute with the same name replaces the first.
	 * The declaring-class back link is set on the attribute that is added.
	 */
	public void addAttribute(AttributeMetaData attribute) {
		attributes.put(attribute.getName(), attribute);
		attribute.setDeclaringClass(this);
	}

	public void setSuperName(String mySupername) {
		setSuperClassName(mySupername);
	}

	/**
	 * Inherits the nearest explicitly set access type up the chain, or returns null if no class in
	 * the chain has one.
	 */
	public AccessType getAccessType() {
		if (this.accessType != null) {
			return this.accessType;
		} else {
			ClassMetaData superCls = resolveSuperEntity();
			return superCls != null ? superCls.getAccessType() : null;
		}
	}

	public void setAccessType(AccessType accessType) {
		this.accessType = accessType;
	}

	private void preSerialize() {
		this.resolveSuperEntity();
	}
	
	/**
	 * After default reading, any entry named like the id or version attribute is removed from the
	 * declared map. For a subclass, getIdAttribute resolves through superEntity, so it is the
	 * top-level entity's id name that gets removed.
	 */
	private void readObject(java.io.ObjectInputStream in)
     throws IOException, ClassNotFoundException {
		  in.defaultReadObject();
		  if (this.getIdAttribute() != null) {
			  this.getAttributes().remove(this.getIdAttribute().getName());
		  }
		  if (this.getVersionAttribute() != null) {
			  this.getAttributes().remove(this.getVersionAttribute().getName());
		  }
	}
	
	/**
	 * Encodes the serialize output as Base64 text. Runtime exceptions pass through unchanged, and
	 * checked ones are wrapped in a RuntimeException.
	 */
	public String getMarshalledMetaData() {
		try {
			return Base64.encodeBytes(serialize(this));
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * enableResolveObject(true) is what makes the stream call resolveObject for every object it
	 * reads.
	 */
	public static class ClassMetaDataInputStream extends ObjectInputStream {
		private final MetaData cache;

		public ClassMetaDataInputStream(MetaData cache, InputStream in) throws IOException {
			super(in);
			this.cache = cache;
			enableResolveObject(true);
		}

		public MetaData getMetaDataRepository() {
			return cache;
		}

		/**
		 * Each reference is swapped for the instance the repository resolves by qualified name. A
		 * ClassNotFoundException becomes an IOException, which aborts the whole read.
		 */
		protected Object resolveObject(Object obj) throws IOException {
			if (obj instanceof ClassMetaDataReference) {
				try {
				String className = ((ClassMetaDataReference) obj).className;
					return cache.resolveClassByQualifiedName(className);
				} catch (ClassNotFoundException e) {
					throw new IOException("Unable to resolve class", e);
				}
			}
			return obj;

		}
	}
	
	/**
	 * Written in place of every non-root ClassMetaData, so a serialized blob carries only the
	 * class name of related classes.
	 */
	public static class ClassMetaDataReference implements Serializable {

		private static final long serialVersionUID = 8510809448205613102L;
		public String className;
		
		public ClassMetaDataReference(String name) {
			this.className = name;
		}
	}
	
	/**
	 * enableReplaceObject(true) lets replaceObject substitute each object before it is written.
	 */
	public static class ClassMetaDataOutputStream extends ObjectOutputStream {
		private final ClassMetaData cm;
		
		public ClassMetaDataOutputStream(OutputStream out, ClassMetaData cm) throws IOException {
			super(out);
			this.cm = cm;
			enableReplaceObject(true);
		}

		/**
		 * Only the instance given to the constructor is written in full, as a copy. Any other
		 * ClassMetaData, for example the superclass inside superEntity, becomes a reference. Each
		 * AttributeMetaData is pre-serialized and written as a copy.
		 */
		protected Object replaceObject(Object obj) throws IOException {
			if (obj instanceof ClassMetaData) {
                ClassMetaData classMetaData = (ClassMetaData) obj;
    			if (obj == cm) {
    				cm.preSerialize();
    				return new ClassMetaData(cm);
    			} else {
    				return new ClassMetaDataReference(classMetaData.getQualifiedName());
    			}
            } else if (obj instanceof AttributeMetaData) {
            	AttributeMetaData amd = (AttributeMetaData)obj;
            	amd.preSerialize();
            	return new AttributeMetaData(amd);
            }
			
			return obj;

		}
 	}
	
	/**
	 * The same instance is passed both as the root object and to the stream, which is what makes
	 * replaceObject recognise it as the root. An IOException is rethrown unchecked.
	 */
	public static byte[] serialize(ClassMetaData cm) {
		try {
	        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	        ObjectOutputStream out = new ClassMetaDataOutputStream(byteStream, cm);
	        out.writeObject(cm);
	        out.flush();
	        return byteStream.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }

	// --- Persistence ---

	private transient int existingCascadeTypes = 0;

	/**
	 * These cascade arrays are supplied through their setters and returned by getCascadeAttributes
	 * for the matching cascade type.
	 */
	private transient AttributeMetaData[] cascadePersistAttributes;

	private transient AttributeMetaData[] cascadeRemoveAttributes;

	private transient AttributeMetaData[] cascadeDetachAttributes;

	private transient AttributeMetaData[] cascadeRefreshAttributes;

	private transient AttributeMetaData[] cascadeMergeAttributes;

	private transient AttributeMetaData[] collectionAttributes;

	private transient AttributeMetaData[] mapAttributes;

	private transient AttributeMetaData[] dateAttributes;

	private transient AttributeMetaData[] eagerFetchAttributes;

	/**
	 * Class meta data from user schema.
	 */
	private transient UserSchemaClass userSchemaClass;

	/** Factory that produces new instances of the class represented by this instance.
	 * 
	 */
	private transient ObjectFactory factory;
	
	/** Back ptr to the MetaData instance. */
	private transient MetaData metaData;

	// Others
	public final void setFactory(ObjectFactory factory) {
		this.factory = factory;
	}
	public final ObjectFactory getFactory() {
		return this.factory;
	}
	
	public final ClassMetaData getPersistentSuperClass() {
		return getSuperEntity() == null ? null : getSuperEntity().value;
	}

	/**
	 * Creates the ByRef on first use and then sets its value in place. Any holder of the same
	 * ByRef sees the new superclass.
	 */
	public void setPersistentSuperClass(ClassMetaData cmd) {
		if (getSuperEntity() == null)
			initSuperEntity();
		getSuperEntity().value = cmd;
	}

	public AttributeMetaData[] getAllAttributes() {
		return allAttributes;
	}

	public void setAllAttributes(AttributeMetaData[] attributes) {
		this.allAttributes = attributes;
	}

	/**
	 * For a map holding "id" and "name", this returns a two-element array ordered by name, because
	 * the map is a TreeMap.
	 */
	public AttributeMetaData[] getDeclaredAttributes() {
		if (declaredAttributes == null)
			declaredAttributes = getAttributes().values().toArray(
					new AttributeMetaData[getAttributes().size()]);
		return declaredAttributes;
	}

	public void setDeclaredAttribute(AttributeMetaData[] attributes) {
		this.declaredAttributes = attributes;
	}

	public UserSchemaClass getUserSchemaClass() {
		return userSchemaClass;
	}

	public void setUserSchemaClass(UserSchemaClass userSchemaClass) {
		this.userSchemaClass = userSchemaClass;
	}

    /** Creates a new instance of the class described by this metadata. */
    public PersistenceCapable newInstance() {
        // Requires a factory set by the three-argument constructor or by setFactory. After
        // deserialization the factory is null, since the field is transient.
        return (PersistenceCapable) factory._vjpaCreate();
    }
	
    /**
     * Get the class object represented by this instance.
     */
    public Type getRuntimeClass() {
    	// Loads and initialises the class through the thread's context class loader on first use.
    	// A missing class surfaces as a PersistenceException.
    	if (runtimeClass == null) {
    		try {
				runtimeClass = Class.forName(this.getQualifiedName(), true, Thread.currentThread()
						.getContextClassLoader());
			} catch (ClassNotFoundException e) {
				throw new PersistenceException(e);
			}
    	}
		return runtimeClass;
	}

	public boolean hasCascadeAttribute(int cascadeType) {
		// Treats the argument as a bit mask. For example, a stored mask 0b0110 tested with 0b0100
		// returns true, and tested with 0b0001 returns false.
		if((existingCascadeTypes & cascadeType) != 0){
			 return true;
		}
		return false;
	}

	public void setExistingCascadeTypes(int existingCascadeTypes) {
		this.existingCascadeTypes = existingCascadeTypes;
	}

	public void setCascadePersistAttributes(
			AttributeMetaData[] cascadePersistAttributes) {
		this.cascadePersistAttributes = cascadePersistAttributes;
	}

	public void setCascadeRemoveAttributes(
			AttributeMetaData[] cascadeRemoveAttributes) {
		this.cascadeRemoveAttributes = cascadeRemoveAttributes;
	}

	public void setCascadeDetachAttributes(
			AttributeMetaData[] cascadeDetachAttributes) {
		this.cascadeDetachAttributes = cascadeDetachAttributes;
	}

	public void setCascadeRefreshAttributes(
			AttributeMetaData[] cascadeRefreshAttributes) {
		this.cascadeRefreshAttributes = cascadeRefreshAttributes;
	}

	public void setCascadeMergeAttributes(
			AttributeMetaData[] cascadeMergeAttributes) {
		this.cascadeMergeAttributes = cascadeMergeAttributes;
	}

	public AttributeMetaData[] getEagerFetchAttributes() {
		return eagerFetchAttributes;
	}

	public void setEagerFetchAttributes(AttributeMetaData[] eagerAttributes) {
		this.eagerFetchAttributes = eagerAttributes;
	}

	public AttributeMetaData[] getCascadeAttributes(int cascadeType) {
		// Accepts only a single one of the five cascade constants. Any other value throws.
		switch (cascadeType) {
		case AttributeMapping.CASCADE_PERSIST:
			return cascadePersistAttributes;
		case AttributeMapping.CASCADE_REMOVE:
			return cascadeRemoveAttributes;
		case AttributeMapping.CASCADE_REFRESH:
			return cascadeRefreshAttributes;
		case AttributeMapping.CASCADE_DETACH:
			return cascadeDetachAttributes;
		case AttributeMapping.CASCADE_MERGE:
			return cascadeMergeAttributes;
		default:
			throw new RuntimeException("internal error");
		}
	}

	public void setCollectionAttributes(AttributeMetaData[] collectionAttributes) {
		this.collectionAttributes = collectionAttributes;
	}

	public AttributeMetaData[] getCollectionAttributes() {
		return collectionAttributes;
	}

	public void setMapAttributes(AttributeMetaData[] mapAttribute) {
		this.mapAttributes = mapAttribute;
	}

	public AttributeMetaData[] getMapAttributes() {
		return this.mapAttributes;
	}

	public void setDateAttributes(AttributeMetaData[] dateAttributes) {
		this.dateAttributes = dateAttributes;
	}

	public AttributeMetaData[] getDateAttributes() {
		return dateAttributes;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	/**
	 * Overwrites any runtime class set earlier, including one loaded lazily by getRuntimeClass.
	 */
	public void setRuntimeInfo(MetaData metaData, Type runtimeClass) {
		this.metaData = metaData;
		this.runtimeClass = runtimeClass;
	}

	// === Mirror methods ===

	protected ByRef<ClassMetaData> getSuperEntity() {
		return superEntity;
	}
	
	protected void initSuperEntity() {
		superEntity = ByRef.newRef();
	}

	protected TernaryBoolean getIsEntity() {
		return isEntity;
	}

	protected void setIsEntity(TernaryBoolean isEntity) {
		this.isEntity = isEntity;
	}
	
	public final String getSuperClassName() {
		return superClassName;
	}

	public final void setSuperClassName(String superClassName) {
		this.superClassName = superClassName;
	}

	/**
	 * Lookups in this class go through this accessor, so a subclass can supply another map.
	 * getAttributeValues reads the field directly and ignores such an override.
	 */
	protected Map<String, ? extends AttributeMetaData> getAttributes() {
		return attributes;
	}
	
	protected void setAttributes(Map<String, AttributeMetaData> attributes) {
		this.attributes = attributes;
	}
	
    /**
     * Get-or-create for a declared attribute. New attributes come from createAttribute, so
     * subclasses can supply their own attribute type, and are registered through addAttribute.
     */
    public AttributeMetaData produceAttribute(String name) {
    	AttributeMetaData amd = getDeclaredAttribute(name);
    	if (amd == null) {
    		amd = createAttribute(name);
    		addAttribute(amd);
    	}
    	return amd;
    }
    
    protected AttributeMetaData createAttribute(String name) {
    	return new AttributeMetaData(name);
    }
    
    public Collection<AttributeMetaData> getAttributeValues() {
    	return this.attributes.values();
    }
    
    /**
     * The map is created on the first add. A second query with the same name replaces the earlier
     * definition.
     */
    public void addNamedQuery(String name, QueryDefinition queryDefinition) {
    	if(this.namedQueries == null) {
    		this.namedQueries = new HashMap<String, QueryDefinition>();
    	}
    	this.namedQueries.put(name, queryDefinition);
    }
    
    public Map<String, QueryDefinition> getNamedQueries() {
    	return this.namedQueries;
    }
    
    public List<IndexMetaData> getIndexes() {
		return indexes;
	}
    
    /**
     * Tests only whether the list exists. After addIndexes with an empty collection it returns
     * true even though no index is stored.
     */
    public boolean hasIndexes() {
    	if(indexes != null) {
    		return true;
    	}
		return false;
	}

	public void addIndex(IndexMetaData index) {
		if(this.indexes == null) {
			this.indexes = new LinkedList<IndexMetaData>();
		}
		this.indexes.add(index);
	}

	public void addIndexes(Collection<IndexMetaData> indexes) {
		if(this.indexes == null) {
			this.indexes = new LinkedList<IndexMetaData>();
		}
		this.indexes.addAll(indexes);
	}

}
