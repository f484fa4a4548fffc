package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.IndexDescription;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <code>DatastoreSchemaModel</code> describes a
 * database schema.
 * @see DatastoreSchemaClass
 */
public final class DatastoreSchemaModel {

    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER;

    static {
        LOGGER = PackageHelper.getLogger();
    }
    private static final String LOGNAME = DatastoreSchemaModel.class.getName();
    /**
     * The collection  <code>SchemaClass</code> objects by name.
     */
    private final Map _classes = new HashMap();
    /**
     * The collection of schema objects by LOID. This
     * contains <code>SchemaClass</code>'s and <code>SchemaField</code>'s.
     */
    private final Map _loids = new HashMap();
    
    /** Cached <code>DatastoreObject</code>s by LOID. */
    private final Map loidsToDatastoreObjectCache = new HashMap();
    
    /** Cached index descriptions per class LOID. */
    private final Map indexesCache = new HashMap();
    /**
     * A symbolic name of the associated database
     */
    private final DatastoreInfo _id;
    /**
     * Reference count.
     */
    private volatile int _referenceCount;
    /**
     * A set, so adding an index already present returns false and changes nothing.
     */
    private final Set _indexes = new HashSet();
    /**
     * Whether the database stores strings as UTF-8; defaults to <code>true</code>.
     */
    private boolean _isUTF8Database = true;

    /**
     * Creates a new instance of <code>DatastoreSchemaModel</code> for the given database.
     *
     * @see #getDatastoreInfo()
     */
    public DatastoreSchemaModel(DatastoreInfo id) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "DatastoreSchemaModel", id);
        }

        this._id = id;

        //Add the builtin system schema objects
        int i = 0;
        // Built-in system and primitive classes are registered by LOID only, not by name.
        // getSchemaClass(long) and contains find them; getSchemaClass(String) and getClassNames do
        // not.
        for (i = 0; i < SystemSchemaClass.CLASSES.length; i++) {
            this._loids.put(new Long(SystemSchemaClass.CLASSES[i].getLOID()), SystemSchemaClass.CLASSES[i]);
        }

        //Add the builtin primitive schema objects
        for (i = 0; i < PrimitiveSchemaClass.CLASSES.length; i++) {
            this._loids.put(new Long(PrimitiveSchemaClass.CLASSES[i].getLOID()), PrimitiveSchemaClass.CLASSES[i]);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "DatastoreSchemaModel");
        }
    }

    /**
     * A later object with the same LOID replaces the earlier one. A null array throws
     * NullPointerException.
     */
    public void cacheDSOS(DatastoreObject[] dsos) {
        
        for(int i=0; i < dsos.length; i++) {
            DatastoreObject dso = dsos[i];
            this.loidsToDatastoreObjectCache.put(new Long(dso.getLOID()), dso);
        }
    }

    /**
     * Index caches are keyed by DatastoreLoid, unlike the Long keys of the object cache. Fresh
     * keys are built per call, so lookups rely on DatastoreLoid comparing by value. Duplicate
     * descriptions are appended again.
     */
    public void cacheIndex(long clsLoid, IndexDescription indexInfo) {
        
        List indexesForClass = (List) this.indexesCache.get(new DatastoreLoid(clsLoid));
        if(indexesForClass == null) {
            indexesForClass = new LinkedList();
            
            indexesForClass.add(indexInfo);
            this.indexesCache.put(new DatastoreLoid(clsLoid), indexesForClass);
        } else {
            indexesForClass.add(indexInfo);
        }
    }

    /**
     * An empty list creates no cache entry, so later lookups fall back on whether the class object
     * itself is cached.
     */
    public void cacheIndexes(long clsLoid, List indexInfos) {
        
        Iterator iter = indexInfos.iterator();
        while (iter.hasNext()) {
            cacheIndex(clsLoid, (IndexDescription) iter.next());
        }
    }

    /**
     * Returns information about the database associated with this
     * schema definition.
     *
     */
    public DatastoreInfo getDatastoreInfo() {
        return this._id;
    }

    /**
     * Returns the reference count.
     */
    public int getReferenceCount() {
        return this._referenceCount;
    }

    /**
     * Increments the reference count.
     */
    public void incrementReferenceCount() {
        ++this._referenceCount;
    }

    /**
     * Decrements the reference count.
     */
    public boolean decrementReferenceCount() {
        // Returns true only when this decrement brings the count to exactly zero.
        --this._referenceCount;
        return this._referenceCount == 0;
    }

    /**
     * Get a <code>SchemaClass</code> from the <code>SchemaModel</code>
     * by name. This is used to resolve fully qualified class names such
     * as <CODE>"java.lang.Object"</CODE>.
     *
     * @param name the fully qualified name of class to find
     */
    public DatastoreSchemaClassImpl getSchemaClass(String name) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getSchemaClass", name);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getSchemaClass");
        }
        return (DatastoreSchemaClassImpl) this._classes.get(name);
    }

    /**
     * Get an <code>DatastoreSchemaClass</code> from the <code>DatastoreSchemaModel</code> by LOID.
     *
     * @param loid the LOID of an class to find
     * @return The class or <code>null</code> if the class is not managed / referenced (yet) by this model
     */
    public DatastoreSchemaClass getSchemaClass(long loid) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getSchemaClass", PackageHelper.asString(loid));
        }

        Object obj = this._loids.get(new Long(loid));

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getSchemaClass", obj);
        }
        return (DatastoreSchemaClass) obj;
    }

    /**
     * Get an <code>SchemaField</code> from the <code>SchemaModel</code>
     * by LOID.
     *
     * @param loid the LOID of an attribute to find
     */
    public DatastoreSchemaFieldImpl getSchemaField(long loid) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getSchemaField", PackageHelper.asString(loid));
        }

        // Returns null when the LOID is unknown or belongs to a class rather than a field.
        Object obj = this._loids.get(new Long(loid));
        if (obj != null && obj instanceof DatastoreSchemaFieldImpl) {

            return (DatastoreSchemaFieldImpl) obj;
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getSchemaField");
        }
        return null;
    }

    /**
     * Returns whether the given LOID is already referenced by this schema model.
     *
     * @param loid the LOID to look for.
     * @return <code>true</code> if the given <code>LOID</code> is already referenced by this model, else <code>false</code>.
     */
    public boolean contains(long loid) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "contains", PackageHelper.asString(loid));
        }
        boolean result = this._loids.containsKey(new Long(loid));

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "contains", new Boolean(result));
        }
        return result;
    }

    /**
     * Adds the given <code>DatastoreSchemaClassImpl</code>s to this model.
     *
     * @param classes the <code>DatastoreSchemaClassImpl</code>s to add.
     */
    public void addAll(DatastoreSchemaClassImpl[] classes) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addAll");
        }

        int i = 0;
        for (i = 0; i < classes.length; i++) {
            this.add(classes[i]);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addAll");
        }
    }

    /**
     * Adds the given <code>DatastoreSchemaClassImpl</code> (and all of his super classes) to this model.
     *
     * @param cls the <code>DatastoreSchemaClassImpl</code>s to add.
     */
    public void add(DatastoreSchemaClassImpl cls) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addClass");
        }

        // Keyed on name, and the class is registered before recursing. A class already present is
        // not walked again, which ends cycles through superclasses, fields and domains.
        if (!this._classes.containsKey(cls._name)) {

            this._classes.put(cls._name, cls);
            this._loids.put(new Long(cls.getLOID()), cls);

            // Fields reach the model through getSchemaModel() of their class when serialized, so
            // the class gets its model here.
            cls.setSchemaModel(this);

            // Recursion upward
            Iterator iter = cls._superClasses.iterator();

            while (iter.hasNext()) {
                this.add((DatastoreSchemaClassImpl) iter.next());
            }

            iter = cls._fields.iterator();

            while (iter.hasNext()) {
                this.add((DatastoreSchemaFieldImpl) iter.next());
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addClass");
        }
    }

    /**
     * Removes the given <code>DatastoreSchemaClassImpl</code> (and all of his sub classes) from this model.
     *
     * @param cls the <code>DatastoreSchemaClassImpl</code>s to remove.
     */
    public void remove(DatastoreSchemaClassImpl cls) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "removeClass", cls);
        }

        // Removes the class, its fields and, transitively, its subclasses. Superclasses and domain
        // classes stay in the model.
        if (this._classes.containsKey(cls._name)) {

            this._classes.remove(cls._name);
            this._loids.remove(new Long(cls.getLOID()));

            //Remove the fields of the class
            Iterator iter = cls._fields.iterator();
            while (iter.hasNext()) {
                this.remove((DatastoreSchemaFieldImpl) iter.next());
            }

            //Recursive remove of sub classes
            int i = 0;
            long[] subclasses = cls.getSubClasses();
            for (i = 0; i < subclasses.length; i++) {
                DatastoreSchemaClassImpl subclass = (DatastoreSchemaClassImpl) this._loids.get(new Long(subclasses[i]));
                //Skip sub classes that are not (or no longer) in this model
                if (subclass != null) {
                    this.remove(subclass);
                }
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "removeClass");
        }
    }

    /**
     * Adds the given <code>DatastoreSchemaFieldImpl</code> to this model.
     *
     * @param field the <code>DatastoreSchemaFieldImpl</code>s to add.
     */
    public void add(DatastoreSchemaFieldImpl field) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addField", field);
        }

        // Keyed on LOID and registered before recursing, so going to the declaring class, whose
        // field list includes this field, ends here.
        if (!this._loids.containsKey(new Long(field.getLOID()))) {
            this._loids.put(new Long(field.getLOID()),  field);

            //Recursion
            if (field._baseField != null && field._baseField != field) {
                this.add((DatastoreSchemaFieldImpl) field._baseField);
            }

            if (field._class != null) {
                this.add((DatastoreSchemaClassImpl) field._class);
            }

            //Recursion into the field's domain class
            if (field._domain != null && field._domain instanceof DatastoreSchemaClassImpl) {
                this.add((DatastoreSchemaClassImpl) field._domain);
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addField");
        }
    }

    /**
     * Remove the given <code>DatastoreSchemaFieldImpl</code> from this model.
     *
     * @param field the <code>DatastoreSchemaFieldImpl</code>s to remove.
     */
    void remove(DatastoreSchemaFieldImpl field) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "removeField", field);
        }

        // An unknown field is a no-op. The declaring class and its field list are not touched.
        if (this._loids.containsKey(new Long(field.getLOID()))) {
            this._loids.remove(new Long(field.getLOID()));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "removeField");
        }
    }

    /**
     * Handle a name change on a <code>SchemaClass</code>.
     */
    void updateClass(DatastoreSchemaClass cls, String oldName) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "updateClass", new Object[]{cls, oldName});
        }

        // _loids needs no change because the LOID stays the same. If the new name is already
        // taken, that entry is replaced.
        this._classes.remove(oldName);
        this._classes.put(cls.getName(), cls);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "updateClass");
        }
    }

    /**
     * Returns the cached <code>DatastoreObject</code> for the given <code>LOID</code>.
     * 
     * @param loid   LOID of the <code>DatastoreObject</code>
     * @return the <code>DatastoreObject</code> or <code>null</code>
     */
    public DatastoreObject getCachedDatastoreObject(long loid) {
        return (DatastoreObject) this.loidsToDatastoreObjectCache.get(new Long(loid));
    }
    
    public List getCachedDatastoreIndexes(long clsLoid) {

        // null means nothing is cached for this class. A class object cached without indexes
        // yields a new empty list, which is not stored.
        List indexesForClass = (List) this.indexesCache.get(new DatastoreLoid(clsLoid));
        if(indexesForClass == null) {
            // a cached class without cached indexes has an empty index list
            if(getCachedDatastoreObject(clsLoid) != null) {
                indexesForClass = new LinkedList();
            }
        }

        return indexesForClass;
    }
    
    /**
     * Remove the given <code>DatastoreObject</code> from the 
     * 1.) loidsToDatastoreObjectCache
     * 2.) indexesCache
     * 
     * @param obj a <code>DatastoreObject</code> 
     */
    public void releaseCached(DatastoreObject obj) {
        
        // Releasing a class object by its LOID also drops the indexes cached for that class.
        this.loidsToDatastoreObjectCache.remove(new Long(obj.getLOID()));
        this.indexesCache.remove(new DatastoreLoid(obj.getLOID()));
    }
    
    public void evictCacheAll() {
        
        Collection col = this.loidsToDatastoreObjectCache.values();
        for(Iterator iterator = col.iterator(); iterator.hasNext();) {
            DatastoreObject object = (DatastoreObject)iterator.next();
        }
        // Only the two caches are cleared; classes, LOIDs and the index set stay.
        this.loidsToDatastoreObjectCache.clear();
        this.indexesCache.clear();
    }
    
    public String[] getClassNames() {
        // Names come out in HashMap order, which is unspecified.
        String[] n = new String[this._classes.size()];
        int i = 0;
        for (Iterator iter = this._classes.keySet().iterator(); iter.hasNext();) {
            n[i++] = (String) iter.next();
        }
        return n;
    }

    public boolean isUTF8Database() {
        return _isUTF8Database;
    }

    public void setIsUTF8Database(boolean defaultValue) {
        _isUTF8Database = defaultValue;
    }

    public Collection getAllIndexes() {
        // Returns the model's own set, not a copy; changes made through it change the model.
        return _indexes;
    }

    public boolean addIndex(DatastoreSchemaIndex index) {
        return _indexes.add(index);
    }

    public boolean addIndexes(Collection indexes) {
        return _indexes.addAll(indexes);
    }

    public boolean removeIndex(DatastoreSchemaIndex index) {
        return _indexes.remove(index);
    }

    public boolean removeIndexes(Collection indexes) {
        return _indexes.removeAll(indexes);
    }
}
