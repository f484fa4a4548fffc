/*
 * Registry of ClassMetaData indexed both by entity name and by fully qualified class name,
 * together with a Configuration. An unregistered class is built by calling its static
 * _vjpaGetMarshalledMetaData, Base64-decoding the string and reading a ClassMetaData from a
 * ClassMetaDataInputStream. The result then gets runtime info and is put into both maps. resolve
 * switches the context class loader to the class's own loader during this, while
 * resolveClassByQualifiedName loads through the current context loader. getAllClassesSorted orders
 * parents before children.
 */
package com.bralevo.jpa.core.metadata;

import com.bralevo.jpa.core.Configuration;
import com.bralevo.jpa.core.DatabaseObjectImpl;
import com.bralevo.jpa.generic.DatabaseObject;
import com.bralevo.jpa.util.Base64;
import com.bralevo.jpa.util.ReflectionUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.PersistenceException;

public class MetaData {


    /**
     * A later class with the same entity name replaces the earlier entry. Both getAllClasses
     * methods read this map.
     */
    private Map<String, ClassMetaData> entityName2ClassMetaData = new HashMap<String, ClassMetaData>();

    /**
     * Keyed by getQualifiedName. It serves the by-name lookups and getClassFromInstance for plain
     * objects.
     */
    private Map<String, ClassMetaData> fullyQualifiedName2ClassMetaData = new HashMap<String, ClassMetaData>();

    private final Configuration config;

    /**
     * Uses a default Configuration and registers each given class at once.
     */
    public MetaData(Class<?>... classes) {
        this();
        resolveClasses(classes);
    }

    private void resolveClasses(Class<?>... classes) {
        for (Class<?> clazz : classes) {
            resolve(clazz);
        }
    }

    public MetaData(Configuration config) {
        this.config = config;
    }

    public MetaData() {
        this.config = new Configuration();
    }

    /**
     * A missing entity name defaults to the simple class name, e.g. com.x.Person becomes "Person".
     * Without a runtime Class it throws PersistenceException.
     */
    public void addClass(ClassMetaData cmd) {
        if (cmd.getEntityName() == null) {
            if (cmd.getRuntimeClass() instanceof Class<?>) {
                cmd.setEntityName(((Class<?>) cmd.getRuntimeClass()).getSimpleName());
            } else {
                throw new PersistenceException("internal error");
            }
        }
        entityName2ClassMetaData.put(cmd.getEntityName(), cmd);
        fullyQualifiedName2ClassMetaData.put(cmd.getQualifiedName(), cmd);
    }

    /**
     * DatabaseObject instances carry their own metadata. Other objects are matched by exact
     * runtime class name, so an unregistered subclass yields null.
     */
    public ClassMetaData getClassFromInstance(Object pc) {
        if (pc instanceof DatabaseObject) {
            return ((DatabaseObjectImpl) pc).getClassMetaData();
        }
        return fullyQualifiedName2ClassMetaData.get(pc.getClass().getName());
    }

    public ClassMetaData getClassByEntityName(String entityName) {
        return entityName2ClassMetaData.get(entityName);
    }

    public ClassMetaData getClassByQualifiedName(String qualifiedName) {
        return fullyQualifiedName2ClassMetaData.get(qualifiedName);
    }

    /**
     * Depth counts the persistent superclass chain: a root is 1 and its child 2. The sort is
     * stable, so equal depths keep HashMap iteration order, which is unspecified.
     */
    public List<ClassMetaData> getAllClassesSorted() {
        ArrayList<ClassMetaData> list = new ArrayList<ClassMetaData>();
        list.addAll(entityName2ClassMetaData.values());

        // this comparator sorts ClassMetaData objects from less derivative(parent) to more deep(child)
        Collections.sort(list, new Comparator<ClassMetaData>() {
            @Override
            public int compare(ClassMetaData o1, ClassMetaData o2) {
                return inheritanceDepth(o1) - inheritanceDepth(o2);
            }

            private int inheritanceDepth(ClassMetaData cmd) {
                if (cmd.getPersistentSuperClass() == null) return 1;
                
                return 1 + inheritanceDepth(cmd.getPersistentSuperClass());
            }
        });

        return list;
    }


    public List<ClassMetaData> getAllClassesUnsorted() {
        return new ArrayList<ClassMetaData>(entityName2ClassMetaData.values());
    }

    /**
     * Null gives null. Otherwise it checks the cache, then loads the class with initialization
     * through the context loader. ClassNotFoundException propagates.
     */
    public ClassMetaData resolveClassByQualifiedName(String className) throws ClassNotFoundException {
        if (className == null) return null;

        ClassMetaData cmd = getClassByQualifiedName(className);
        if (cmd != null) {
            return cmd;
        }
        Class<?> clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        return addClass(clazz);
    }

    /**
     * Swaps in clazz's loader so classes read during deserialization come from it. The finally
     * block restores the old loader even when building fails.
     */
    public ClassMetaData resolve(Class<?> clazz) {
        if (clazz == null) return null;

        ClassMetaData cmd = getClassByQualifiedName(clazz.getName());
        if (cmd != null) {
            return cmd;
        }

        ClassLoader old = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(clazz.getClassLoader());
        try {
            return addClass(clazz);
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }


    }

    /**
     * Registers only after deserializing and attaching runtime info, so a failure leaves neither
     * map changed.
     */
    private ClassMetaData addClass(Class<?> clazz) {

        ClassMetaData cmd = deserializeClassMetadata(this, clazz);
        cmd.setRuntimeInfo(this, clazz);
        addClass(cmd);
        return cmd;
    }

    /**
     * Invoking with a null target calls the static method. Each caught exception is rethrown
     * wrapped in RuntimeException.
     */
    protected static ClassMetaData deserializeClassMetadata(MetaData metaData, Class<?> clazz) {

        try {
            Method method = ReflectionUtil.method(clazz, "_vjpaGetMarshalledMetaData");
            String base64EncodedMetaData = (String) method.invoke(null);
            ByteArrayInputStream ba = new ByteArrayInputStream(Base64.decode(base64EncodedMetaData));
            ClassMetaData.ClassMetaDataInputStream in = new ClassMetaData.ClassMetaDataInputStream(metaData, ba);
            return (ClassMetaData) in.readObject();
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public Configuration getConfig() {
        return config;
    }
}
