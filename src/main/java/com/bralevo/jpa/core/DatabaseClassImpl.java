/*
 * Presents a persistent class's metadata through the generic DatabaseClass API. Each constructed
 * instance registers itself, under a lock on DatabaseClass.class, in the inherited per-factory
 * maps allClasses (keyed by metadata) and allClassesByName (keyed by qualified name). Superclass,
 * subclass, user and array lookups all read those maps, so they only see classes already
 * constructed for the same factory. Declared fields, subclasses and users are computed on first
 * request with double-checked locking and then cached.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.core.metadata.AttributeMetaData;
import com.bralevo.jpa.core.metadata.ClassMetaData;
import com.bralevo.jpa.generic.DatabaseClass;
import com.bralevo.jpa.generic.DatabaseField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

public class DatabaseClassImpl extends DatabaseClass {

    private final ClassMetaData cmd;
    private final EntityManagerFactory emf;

    /**
     * Null means not yet computed; volatile makes the double-checked locking below publish the
     * finished array. Once set, an array is never rebuilt, so classes registered afterwards do not
     * appear in cached subclasses or usedBy.
     */
    private volatile DatabaseFieldImpl[] declaredFields;
    private volatile DatabaseClass[] subclasses;
    private volatile DatabaseClass[] usedBy;

    public DatabaseClassImpl(EntityManagerFactory emf, ClassMetaData cmd) {
        this.cmd = cmd;
        this.emf = emf;

        // The lock guards both maps together; the first class of a factory creates that factory's
        // maps. A second class with the same qualified name replaces the earlier name entry.
        synchronized (DatabaseClass.class) {
            Map<String, DatabaseClassImpl> classesByName = allClassesByName.get(emf);
            Map<ClassMetaData, DatabaseClassImpl> classesByMetaData = allClasses
                    .get(emf);
            if (classesByName == null) {
                classesByName = new HashMap<String, DatabaseClassImpl>();
                allClassesByName.put(emf, classesByName);
            }
            if (classesByMetaData == null) {
                classesByMetaData = new HashMap<ClassMetaData, DatabaseClassImpl>();
                allClasses.put(emf, classesByMetaData);
            }
            classesByMetaData.put(cmd, this);
            classesByName.put(cmd.getQualifiedName(), this);
        }
    }

    /**
     * Array variant registers only under the element name plus "[]" and not by metadata, so
     * superclass and subclass lookups never return it. It relies on the element class having
     * already created the factory's name map, which getArrayType ensures.
     */
    protected DatabaseClassImpl(EntityManagerFactory emf, ClassMetaData cmd,
                                boolean isArray) {
        this.cmd = cmd;
        this.emf = emf;

        synchronized (DatabaseClass.class) {
            // bypass declared class...
            Map<String, DatabaseClassImpl> classesByName = allClassesByName.get(emf);
            classesByName.put(cmd.getQualifiedName() + "[]", this);
        }
    }

    public String getName() {
        return cmd.entityName;
    }

    public String getFullyQualifiedName() {
        // Strips the "JPA:" prefix from the schema class's auxiliary info, e.g. "JPA:com.x.Foo"
        // gives "com.x.Foo".
        return cmd.getUserSchemaClass().getAuxiliaryInfo().substring("JPA:".length());
    }

    public DatabaseClass getSuperclass() {
        // Yields null when there is no persistent superclass or it has no registered wrapper.
        return allClasses.get(emf).get(cmd.getPersistentSuperClass());
    }

    public DatabaseClass[] getSubclasses() {
        if (subclasses == null) {
            synchronized (this) {
                if (subclasses == null) {
                    Map<ClassMetaData, DatabaseClassImpl> classes = allClasses
                            .get(emf);
                    ArrayList<DatabaseClass> result = new ArrayList<DatabaseClass>();
                    for (DatabaseClassImpl clazz : classes.values()) {
                        // Identity check on metadata, so only direct subclasses are collected, not
                        // deeper descendants.
                        if (clazz.cmd.getPersistentSuperClass() == cmd) {
                            result.add(clazz);
                        }
                    }
                    subclasses = result
                            .toArray(new DatabaseClass[result.size()]);
                }
            }
        }
        return subclasses;
    }

    public DatabaseClass[] getUsedBy() {
        if (usedBy == null) {
            synchronized (this) {
                if (usedBy == null) {
                    Map<ClassMetaData, DatabaseClassImpl> classes = allClasses
                            .get(emf);
                    ArrayList<DatabaseClass> result = new ArrayList<DatabaseClass>();
                    for (DatabaseClassImpl clazz : classes.values()) {
                        for (AttributeMetaData amd : clazz.cmd
                                .getDeclaredAttributes()) {
                            // Compares attribute types with this wrapper object itself; the break
                            // adds a class at most once even if several of its attributes refer to
                            // this class.
                            if (amd.getType() == this
                                    || amd.getValueOrKeyType() == this
                                    || amd.getValueType() == this) {
                                result.add(clazz);
                                break;
                            }
                        }
                    }
                    usedBy = result
                            .toArray(new DatabaseClass[result.size()]);
                }
            }
        }
        return usedBy;
    }

    public DatabaseFieldImpl[] getDeclaredFields() {
        if (declaredFields == null) {
            synchronized (this) {
                if (declaredFields == null) {
                    AttributeMetaData[] amds = cmd.getDeclaredAttributes();
                    DatabaseFieldImpl[] flds = new DatabaseFieldImpl[amds.length];
                    for (int i = 0; i < amds.length; i++) {
                        flds[i] = new DatabaseFieldImpl(this, amds[i]);
                    }
                    declaredFields = flds;
                }
            }
        }
        return declaredFields;
    }

    public DatabaseObjectImpl newInstance() {
        return (DatabaseObjectImpl) cmd.getFactory()._vjpaCreate();
    }

    /**
     * True when other is this class or a descendant, found by walking other's superclass chain.
     * Example: with A <- B <- C, A.isAssignableFrom(C) checks C, then B, then A and matches.
     */
    public boolean isAssignableFrom(DatabaseClass other) {
        if (other == null) {
            throw new NullPointerException();
        }
        if (((DatabaseClassImpl) other).cmd == cmd) {
            return true;
        }
        for (DatabaseClass superClass = other.getSuperclass(); superClass != null; superClass = superClass
                .getSuperclass()) {
            if (((DatabaseClassImpl) superClass).cmd == cmd) {
                return true;
            }
        }
        return false;
    }

    public boolean isInterface() {
        return false;
    }

    public boolean isArray() {
        return false;
    }

    /**
     * Reuses a registered array class; otherwise the new instance's constructor registers it, so
     * later calls find that same instance.
     */
    DatabaseClass getArrayType() {
        DatabaseClass clazz = (DatabaseClass) allClassesByName.get(emf)
                .get(cmd.getQualifiedName() + "[]");
        if (clazz == null) {
            clazz = new ArrayDatabaseClassImpl(emf, cmd);
        }
        return clazz;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(getName());
        sb.append(" {");
        DatabaseField[] flds = getDeclaredFields();
        for (int i = 0; i < flds.length; i++) {
            sb.append(flds[i].getName());
            sb.append(": ");
            sb.append(flds[i].getTypeName());
            sb.append("; ");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Depends only on the metadata, so an array class and its element class share a hash code
     * while equals keeps them apart.
     */
    public int hashCode() {
        return cmd.hashCode();
    }

    public ClassMetaData getMetaData() {
        return cmd;
    }

    /**
     * Two classes are equal if they share the same meta data and are both
     * arrays or both not arrays.
     */
    public boolean equals(Object other) {
        if (other instanceof DatabaseClass) {
            return cmd == ((DatabaseClassImpl) other).cmd
                    && isArray() == ((DatabaseClassImpl) other).isArray();
        }
        return false;
    }

    /**
     * Linear search over the cached fields; an unknown name throws PersistenceException instead of
     * returning null.
     */
    public DatabaseField getDeclaredField(String fieldName) {
        if (fieldName == null) {
            throw new NullPointerException("Passed 'fieldName' was null.");
        }
        DatabaseField[] flds = getDeclaredFields();
        for (DatabaseField field : flds) {
            if (fieldName.equals(field.getName())) {
                return field;
            }
        }
        throw new PersistenceException("'" + fieldName
                + "' is not a declared field of class '" + getName() + "'");
    }
}
