/*
 * Extends ClassMetaData with data used while classes are being enhanced: an ASM Type for the
 * class, a flag saying whether its access type was inferred, and a cached superclass looked up
 * through PersistenceMetaInfo and a ResourceLoader. resolveSuperEntity climbs the superclass chain
 * with resolveSuper until it finds a class that is definitely an entity, and stores the answer in
 * the inherited super-entity holder. checkConflictingAccessTypes walks this class and then each
 * super entity, passing one AccessTypeInfo along so that field and property members can clash
 * across levels. Attributes are created as EnhancerAttributeMetaData, and the narrowing overrides
 * cast lookups back to that type.
 */
package com.bralevo.jpa.core.metadata;

import com.bralevo.jpa.core.ObjectFactory;
import com.bralevo.jpa.core.exceptions.UndefinedAccessTypeException;
import com.bralevo.jpa.enhancer.PersistenceMetaInfo;
import com.bralevo.jpa.enhancer.ResourceLoader;
import com.bralevo.jpa.enhancer.asm.util.AsmUtils;

import java.util.Collection;

import javax.persistence.AccessType;

import org.objectweb.asm.Type;

public class EnhancerClassMetaData extends ClassMetaData {

    private static final long serialVersionUID = -835712539195260665L;

    /**
     * Set through setClassType. Being transient, it is not written when the metadata is
     * serialized.
     */
    private transient Type enhancerClassType;

    /**
     * Starts true. isAccessTypeInferred combines it with the super entities' flags.
     */
    private transient boolean accessTypeIsInferred = true;

    /**
     * Cache filled by resolveSuper.
     */
    private transient EnhancerClassMetaData superClass;

    /**
     * Used with loader by resolveSuper to look up superclass metadata. Only the name-based
     * constructors set it.
     */
    private transient PersistenceMetaInfo metaInfo;

    private transient ResourceLoader loader;

    /**
     * Builds from a runtime class and leaves metaInfo and loader null.
     */
    public EnhancerClassMetaData(Class<?> cls, String entityName, ObjectFactory objectFactory) {
        super(cls, entityName, objectFactory);
    }

    public EnhancerClassMetaData(PersistenceMetaInfo metaInfo, String qualifiedName, ResourceLoader loader) {
        super(qualifiedName);
        this.metaInfo = metaInfo;
        this.loader = loader;
    }

    /**
     * Passes a null loader. setClassLoader can supply one later.
     */
    public EnhancerClassMetaData(PersistenceMetaInfo metaInfo, String qualifiedName) {
        this(metaInfo, qualifiedName, null);
    }

    public Type getClassType() {
        return enhancerClassType;
    }

    public void setClassType(Type type) {
        this.enhancerClassType = type;
    }

    /**
     * An explicit access type anywhere up the super-entity chain wins, because the call recurses.
     * Example: entity B inferred, extending entity A declared explicit, gives false for B.
     */
    public boolean isAccessTypeInferred() {
        EnhancerClassMetaData se = resolveSuperEntity();
        if (se != null && !se.isAccessTypeInferred()) {
            return false;
        }
        return accessTypeIsInferred;
    }

    /**
     * Returns null when there is no superclass name. Otherwise it converts the name with
     * AsmUtils.getClassName and asks metaInfo. A non-null result is cached, while a null result is
     * looked up again on the next call.
     */
    public EnhancerClassMetaData resolveSuper() {
        if (getSuperClassName() == null) {
            return null;
        }
        if (superClass == null) {
            return superClass = metaInfo.resolveClassMetaData(loader, AsmUtils.getClassName(getSuperClassName()));
        }
        return superClass;
    }

    private boolean isAccessTypeExplicity() {
        return !isAccessTypeInferred();
    }

    public void setAccessTypeIsInferred(boolean accessTypeIsInferred) {
        this.accessTypeIsInferred = accessTypeIsInferred;
    }

    public void setClassLoader(ResourceLoader loader) {
        this.loader = loader;
    }

    public PersistenceMetaInfo metaInfo() {
        return metaInfo;
    }

    /**
     * Returns the stored answer once the holder exists. Otherwise it creates the holder and walks
     * resolveSuper, skipping classes whose isEntity is not definitely true. Example: C extends B
     * (not an entity) extends entity A returns A. It stores null when no ancestor qualifies.
     */
    @Override
    public EnhancerClassMetaData resolveSuperEntity() {
        if (getSuperEntity() != null) {
            return (EnhancerClassMetaData) getSuperEntity().value;
        }

        initSuperEntity();

        EnhancerClassMetaData c = this;
        EnhancerClassMetaData s;
        while ((s = c.resolveSuper()) != null) {
            if (s.isEntity().definitelyTrue()) {
                getSuperEntity().value = s;
                return s;
            }
            c = s;
        }
        getSuperEntity().value = null;
        return null;
    }

    /**
     * Remembers the latest field and property attribute seen anywhere in one check, including
     * super entities.
     */
    private static class AccessTypeInfo {
        public AttributeMetaData lastField;
        public AttributeMetaData lastProperty;
    }

    public void checkConflictingAccessTypes() {
        checkConflictingAccessTypes(new AccessTypeInfo());
    }

    /**
     * Explicit access type (own or inherited) stops the check here, and super entities are then
     * not visited. The order is: map attributes, id, version, then the super entity with the same
     * state.
     */
    public void checkConflictingAccessTypes(AccessTypeInfo accessTypeInfo) {
        if (isAccessTypeExplicity()) {
            return;
        }

        for (AttributeMetaData attr : getAttributes().values()) {
            checkConflictingAccessType(accessTypeInfo, attr);
        }

        if (getIdAttribute() != null) {
            checkConflictingAccessType(accessTypeInfo, getIdAttribute());
        }
        if (getVersionAttribute() != null) {
            checkConflictingAccessType(accessTypeInfo, getVersionAttribute());
        }

        EnhancerClassMetaData superClass = resolveSuperEntity();
        if (superClass != null) {
            superClass.checkConflictingAccessTypes(accessTypeInfo);
        }
    }

    /**
     * A field seen after any property throws, unless it is explicitly FIELD and the class is not
     * inferred with a non-FIELD access type; properties follow the mirror rule. Example: property
     * getName recorded, then field id without explicit FIELD throws, naming both members.
     */
    private void checkConflictingAccessType(AccessTypeInfo accessTypeInfo, AttributeMetaData attr) {

        if (attr.isField()) {
            if (accessTypeInfo.lastProperty != null && (!attr.isExplicityAccessType(AccessType.FIELD) ||
                (isAccessTypeInferred() && getAccessType() != AccessType.FIELD)
            )) {
                throw new UndefinedAccessTypeException("Acccess type cannot be determined for class '" + getQualifiedName() + "'. Conflicting members: "
                    + attr.friendlyName() + " /  " + accessTypeInfo.lastProperty.friendlyName());
            }

            accessTypeInfo.lastField = attr;
        } else {
            if (accessTypeInfo.lastField != null && (
                !attr.isExplicityAccessType(AccessType.PROPERTY)
                    || (isAccessTypeInferred() && getAccessType() != AccessType.PROPERTY)
            )
                ) {
                throw new UndefinedAccessTypeException("Acccess type cannot be determined for class '" + getQualifiedName() + "'. Conflicting members: "
                    + attr.friendlyName() + " /  " + accessTypeInfo.lastField.friendlyName());
            }

            accessTypeInfo.lastProperty = attr;
        }
    }

    /**
     * This cast and the ones below hold because createAttribute builds EnhancerAttributeMetaData.
     */
    @Override
    public EnhancerAttributeMetaData produceAttribute(String name) {
        return (EnhancerAttributeMetaData) super.produceAttribute(name);
    }

    @Override
    protected AttributeMetaData createAttribute(String name) {
        return new EnhancerAttributeMetaData(name);
    }

    @Override
    public EnhancerAttributeMetaData getAttribute(String name) {
        return (EnhancerAttributeMetaData) super.getAttribute(name);
    }

    @Override
    public EnhancerAttributeMetaData getDeclaredAttribute(String name) {
        return (EnhancerAttributeMetaData) super.getDeclaredAttribute(name);
    }

    /**
     * Unchecked raw cast of getAttributes().values(); every element is taken to be an
     * EnhancerAttributeMetaData.
     */
    public Collection<EnhancerAttributeMetaData> getAttributes_Enhancer() {
        return (Collection) getAttributes().values();
    }

    @Override
    public EnhancerAttributeMetaData getDeclaredVersionAttribute() {
        return (EnhancerAttributeMetaData) super.getDeclaredVersionAttribute();
    }

    public String getInternalName() {
        return AsmUtils.getInternalName(getQualifiedName());
    }

    public ResourceLoader getLoader() {
        return loader;
    }

}
