/*
 * Registry of user schema classes keyed by name, with a separate table mapping arbitrary keys to
 * classes. add registers a class and recursively pulls in its superclasses and any field domains
 * that are classes. validate then throws if any registered class reports that it is not
 * synchronized. Both maps are Hashtables, so null keys and values are rejected.
 */
package com.bralevo.odbms.model;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds the user schema classes by name and their associations.
 *
 */
public final class UserSchemaModel {
    private static final String LOGNAME = UserSchemaModel.class.getName();

    private final Map _classes = new Hashtable();
    private final Map _associations = new Hashtable();


    /**
     * Get an array of all the classes in this model.
     */
    public UserSchemaClass[] getClasses() {
        // The array is sized by size(), which reads the same map.
        return (UserSchemaClass[]) _classes.values().toArray(
            new UserSchemaClass[size()]);
    }


    public UserSchemaClass getSchemaClass(String name) {
    	// Returns null when no class has that name.
    	UserSchemaClass result = (UserSchemaClass) _classes.get(name);
    	return result;
    }

    /**
     * Checks that every class in this model is synchronized.
     */
    public void validate() {
        // check for classes that are not synchronised
        Set unsynched = new HashSet();
        // Collected into a HashSet, so the names in the message follow hash order, not
        // registration order.
        Iterator iterator = _classes.values().iterator();
        while (iterator.hasNext()) {
            UserSchemaClass usc = (UserSchemaClass) iterator.next();
            if (!usc.isSynchronized()) {
                unsynched.add(usc);
            }
        }
        if (!unsynched.isEmpty()) {
            StringBuffer sb = new StringBuffer(
                "The following classes were not synchronized:");
            Iterator iterator1 = unsynched.iterator();
            while (iterator1.hasNext()) {
                UserSchemaClass userSchemaClass = (UserSchemaClass) iterator1.
                    next();
                sb.append("\n").append(userSchemaClass.getName());
            }
            // The thrown message lists one name per line, for example "...synchronized:\nA\nB".
            throw PackageHelper.logException(LOGNAME, "validate",
                              new ModelException("FATAL_SCHEMA_INVALID", new Object[] { sb.toString() }));



        }

    }


    public void associateSchemaClass(Object key, UserSchemaClass cls) {
        // A null key or cls throws NullPointerException from the Hashtable.
        _associations.put(key, cls);
    }


    public UserSchemaClass getAssociatedSchemaClass(Object key) {
        return (UserSchemaClass) _associations.get(key);
    }

    public int size() {
        return _classes.size();
    }


    boolean contains(UserSchemaClass cls) {
        return _classes.containsKey(cls.getName());
    }


    void add(UserSchemaClass cls) {
        // A duplicate name is an error only for direct callers. The recursive calls below check
        // containsKey first, so shared superclasses do not trip this check.
        if (_classes.containsKey(cls.getName())) {
            throw PackageHelper.logException(LOGNAME, "add",
                                new ModelException("CLASS_EXISTS",
                                    new Object[]{cls.getName()}));
        }
        // The class is stored before recursing, so a class that refers back to itself stops the
        // recursion. For example, add(Node) with a field of domain Node finds Node already present
        // and skips it.
        _classes.put(cls.getName(), cls);
        // add any superclasses
        Iterator iter = cls._superClasses.iterator();
        while (iter.hasNext()) {
            UserSchemaClass superclass = (UserSchemaClass) iter.next();
            if (!_classes.containsKey(superclass.getName())) {
                add(superclass);
            }
        }
        // add any field domains that are classes
        iter = cls._fields.iterator();
        while (iter.hasNext()) {
            UserSchemaField field = (UserSchemaField) iter.next();
            if (field.getDomain() instanceof UserSchemaClass &&
                !_classes.containsKey(field.getDomain().getName())) {
                // Domains that are not UserSchemaClass instances are skipped.
                add((UserSchemaClass) field.getDomain());
            }
        }
    }

}
