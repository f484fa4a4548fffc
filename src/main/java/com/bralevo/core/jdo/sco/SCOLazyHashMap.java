/*
 * Implements a persistent map field whose stored contents are loaded only when needed, while
 * writes from user code go to a local map straight away. Stored data arrives as parallel key and
 * value arrays in providedMapData. Cheap operations such as size and put only index that data in
 * pMap, while reads like get, containsKey and iteration force resolve, which lays the local
 * changes over the loaded entries and keeps a snapshot in beforeMap. getMapDiff compares the local
 * state with that snapshot or with the provided data, and reset folds pending changes back in for
 * the next cycle. After makeTransient the map keeps its contents but has no state manager, so it
 * neither loads data nor marks the owner dirty.
 */
package com.bralevo.core.jdo.sco;

import com.bralevo.core.common.MapDiff;
import com.bralevo.core.common.MapEntries;
import com.bralevo.core.common.NULLState;
import com.bralevo.core.common.OID;
import com.bralevo.core.common.PersistenceContext;
import com.bralevo.core.common.Utils;
import com.bralevo.core.jdo.BralevoPMInternal;
import com.bralevo.core.jdo.BralevoStateManager;
import com.bralevo.core.metadata.FieldMetaData;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOUserException;
import javax.jdo.spi.PersistenceCapable;

/**
 * Map returned to user when LAZY_SCO_ELEMENTS is set on a Map field. The data
 * is not resolved until checkData is called, and this map is still valid
 * after the owner has become transient; it then keeps the changes made in
 * its backing map.
 */
public class SCOLazyHashMap extends HashMap implements BralevoSCOMap,
    BralevoAdvancedSCO {
    private PersistenceCapable owner;
    private FieldMetaData fmd;
    private BralevoStateManager sm;
    private PersistenceContext pContext;
    /**
     * Local entries: before resolve only the user's additions and changes, after resolve the whole
     * map.
     */
    private HashMap backingMap;
    /**
     * Snapshot of the loaded entries, taken by resolveImp and refreshed by reset; getMapDiff
     * compares against it once the map is resolved.
     */
    private HashMap beforeMap;
    private transient MapDiffUtil diffUtil;
    /**
     * Set by clear so stored data is neither fetched nor accepted afterwards; reset turns it off
     * again.
     */
    private boolean cleared;
    private boolean resolved;
    /**
     * Raw stored contents as parallel arrays, where keys and values may still be OIDs; it is
     * dropped once resolve has merged it into backingMap.
     */
    private MapData providedMapData;
    /**
     * Hash index over providedMapData used before resolve, so that size and put work without
     * loading every key; it holds only stored entries not yet overridden in backingMap.
     */
    private HashMap pMap;
    private boolean errorAccessingNotInitialized;


    public SCOLazyHashMap(PersistenceCapable owner,
                          FieldMetaData fmd,
                          BralevoStateManager sm,
                          PersistenceContext pContext) {
        this.owner = owner;
        this.fmd = fmd;
        this.sm = sm;
        this.pContext = pContext;
        this.diffUtil = new MapDiffUtil(fmd);
    }

    /**
     * Starts already resolved with a copy of the given map, so nothing is fetched; beforeMap stays
     * null until reset takes a snapshot.
     */
    public SCOLazyHashMap(PersistenceCapable owner,
                          FieldMetaData fmd,
                          BralevoStateManager stateManager,
                          PersistenceContext pContext, Map map) {
        this(owner, fmd, stateManager, pContext);
        resolved = true;
        backingMap = new HashMap(map);
    }

    /**
     * Starts unresolved with stored data already supplied, so fetchData will not ask the state
     * manager again.
     */
    public SCOLazyHashMap(PersistenceCapable owner,
                          FieldMetaData fmd,
                          BralevoStateManager stateManager,
                          PersistenceContext pContext,
                          MapData mapData) {
        this(owner, fmd, stateManager, pContext);
        this.providedMapData = mapData;
    }

    private void fetchData(boolean fieldOnly) {
        // A fetch is only worth doing while nothing has been supplied and the user has not cleared
        // the map, since cleared contents replace whatever is stored.
        if (providedMapData == null && !cleared) {
            sm.fetchField(fmd, fieldOnly);
        }
        ensureNonNullBackingMap();
    }

    /**
     * Receives stored field data as MapEntries; it is ignored if data is already present, if the
     * map was cleared, or if it is null, so the first supplied data wins.
     */
    public void providedData(Object data) {
        if (providedMapData == null && !cleared) {
            if(data == null){
                return;
            }

            MapEntries mapData = (MapEntries) data;

            MapData md = providedMapData = new MapData();
            if (mapData != null) {
                // The entry count is taken from the key array, so keys and values are expected to
                // have the same length.
                md.entryCount = mapData.keys.length;
                md.keys = mapData.keys;
                md.values = mapData.values;
            } else {
                md.entryCount = 0;
                md.keys = Utils.EMPTY_OBJECT_ARRAY;
                md.values = Utils.EMPTY_OBJECT_ARRAY;
            }
            this.providedMapData = md;
        }
    }

    /**
     * Builds pMap from the provided map data, resolving the keys to
     * instances unless the elements are lazy.
     */
    private void createHashBasedProvidedMap() {
        if (providedMapData == null) {
            return;
        }
        if (pMap != null) {
            return;
        }
        // Without lazy elements the stored key ids are turned into objects, so pMap lookups match
        // the key instances user code passes in; with lazy elements pMap stays keyed by the stored
        // form and put has to look keys up by OID.
        if (!fmd.isLazyScoElements()) {
            //convert oid array into array of pcs
            Object[] keys = Utils.getObjectsById(providedMapData.keys, providedMapData.keys.length,
                    (BralevoPMInternal) pContext,
                    fmd, fmd.isKeyTypePC());
            pMap = new HashMap(providedMapData.entryCount);
            for (int i = 0; i < providedMapData.entryCount; i++) {
                pMap.put(keys[i], providedMapData.values[i]);
            }
        } else {
            pMap = new HashMap(providedMapData.entryCount);
            for (int i = 0; i < providedMapData.entryCount; i++) {
                pMap.put(providedMapData.keys[i], providedMapData.values[i]);
            }
        }
    }

    /**
     * Resolves the stored keys and values into objects and lays the local changes over them. Keys
     * that resolve to NULL_STATE are dropped, and values that do are stored as null. For example,
     * stored {a=1, b=2} with backingMap {b=5, c=3} gives beforeMap {a=1, b=2} and backingMap {a=1,
     * b=5, c=3}.
     */
    private void resolveImp(MapData md) {
        if (cleared) {
            return; // provided data is useless
        }
        if (md == null)
            return;  //give in
        HashMap m;
        if (md.keys != null && md.keys.length > 0) {
            Object[] keys = Utils.getObjectsById(md.keys, md.keys.length, (BralevoPMInternal) pContext,
                    fmd, fmd.isKeyTypePC(), 0);
            Object[] values = Utils.getObjectsById(md.values, md.values.length,
                    (BralevoPMInternal) pContext,
                    fmd, fmd.isElementTypePC(), 0);
            final int n = keys.length;
            m = new HashMap(n);
            for (int i = 0; i < n; i++) {
                if (keys[i] != NULLState.NULL_STATE) {
                    if (values[i] == NULLState.NULL_STATE) {
                        m.put(keys[i], null);
                    } else {
                        m.put(keys[i], values[i]);
                    }
                }
            }
        } else {
            m = new HashMap();
        }
        // The snapshot is copied before the overlay, so it shows exactly what was stored, which
        // getMapDiff needs as its baseline.
        beforeMap = new HashMap(m.size());
        beforeMap.putAll(m); // keep
        if (backingMap != null) {
            final Set entrySet = backingMap.entrySet();
            for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
                final Map.Entry entry = (Map.Entry) iterator.next();
                m.put(entry.getKey(), entry.getValue());                // replace with changes
            }
        }
        backingMap = m;
    }

    /**
     * Resolves fully, then copies each entry into freshly sized arrays of the given MapData and
     * returns it; order follows the HashMap iteration order.
     */
    public MapData fillMapData(MapData mapData) {
        checkData(true);
        // After the full resolve pMap is null, so size() is simply the number of entries in
        // backingMap and matches what entrySet yields.
        final int _size = size();
        mapData.entryCount = _size;
        mapData.keys = new Object[_size];
        mapData.values = new Object[_size];
        int i = 0;
        for (Iterator it = entrySet().iterator(); it.hasNext();) {
            final Map.Entry entry = (Map.Entry) it.next();
            mapData.keys[i] = entry.getKey();
            mapData.values[i++] = entry.getValue();
        }
        return mapData;
    }

    /**
     * A resolved map is diffed against its beforeMap snapshot. An unresolved one is diffed only
     * from its local changes, against the provided data when there is any, and it fetches first if
     * the field wants all data in the diff.
     */
    public MapDiff getMapDiff(PersistenceContext pm) {
        ensureNonNullBackingMap();
        if (resolved) {
            return diffUtil.getDiff(backingMap, beforeMap, pm, cleared);
        } else {
            if (fmd.isIncludeAllDataInDiff()) {
                fetchData(true);
            }
            if (providedMapData != null) {
                return diffUtil.getDiff(backingMap, pm, providedMapData);
            }
            return diffUtil.getDiff(backingMap, pm, cleared);
        }
    }

    final static Map emptyMap = Collections.unmodifiableMap(new HashMap(0));

    /**
     * Gives a read-only view of backingMap, which before resolve means only the locally added or
     * changed entries.
     */
    public Map getInserted(PersistenceContext sm) {
        if (backingMap == null) {
            return emptyMap;
        } else {
            return Collections.unmodifiableMap(backingMap);
        }
    }

    //forget pc stuff
    public void makeTransient() {
        // Pending stored data is merged in first, because once the state manager and metadata are
        // gone it could no longer be resolved.
        if (providedMapData != null) {
            resolve();
        }
        this.providedMapData = null;
        owner = null;
        sm = null;
        //but remember changes made
        beforeMap = null;
        fmd = null;
        pMap = null;
    }

    /**
     * Disconnects like makeTransient but skips the resolve, so stored data not yet merged is
     * dropped and only backingMap is kept.
     */
    public void release() {
        this.providedMapData = null;
        owner = null;
        sm = null;
        beforeMap = null;
        fmd = null;
        pMap = null;
    }

    public Object getOwner() {
        return owner;
    }

    /**
     * Makes the current state the new baseline for the next diff, and then always clears the
     * cleared flag.
     */
    public void reset() {
        if (resolved) {
            if (beforeMap == null) {
                beforeMap = new HashMap(backingMap);
            } else {
                beforeMap.clear();
                beforeMap.putAll(backingMap);
            }
            providedMapData = null;
            pMap = null;
        } else if (providedMapData != null && backingMap != null && !backingMap.isEmpty()) {
            //apply backing map onto provided data
            final MapData md = providedMapData;
            HashMap m = new HashMap(md.keys.length);
            int n = md.entryCount;
            for (int i = 0; i < n; i++) {
                m.put(md.keys[i], md.values[i]);
            }
            if (backingMap != null) {
                final boolean keyIsPc = fmd.isKeyTypePC();
                final boolean valueIsPc = fmd.isElementTypePC();
                final Set entrySet = backingMap.entrySet();
                for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
                    final Map.Entry entry = (Map.Entry) iterator.next();
                    // Keys and values go through getCompatibleKey so that pc instances are stored
                    // as OIDs, the same form the provided data uses.
                    m.put(getCompatibleKey(entry.getKey(), keyIsPc),
                            getCompatibleKey(entry.getValue(), valueIsPc)
                    );                // replace with changes
                }
            }
            md.entryCount = m.size();
            md.keys = new Object[md.entryCount];
            md.values = new Object[md.entryCount];
            int counter = 0;
            for (Iterator iterator = m.entrySet().iterator(); iterator.hasNext();) {
                final Map.Entry entry = (Map.Entry) iterator.next();
                md.keys[counter] = entry.getKey();
                md.values[counter++] = entry.getValue();
            }
            backingMap = null;
            providedMapData = md;
            pMap = null;
        } else if (cleared) {
            if (backingMap != null) {
                MapData md = providedMapData = new MapData();
                md.entryCount = backingMap.size();
                final boolean keyIsPc = fmd.isKeyTypePC();
                final boolean valueIsPc = fmd.isElementTypePC();
                final Set entrySet = backingMap.entrySet();
                int counter = 0;
                md.keys = new Object[md.entryCount];
                md.values = new Object[md.entryCount];
                for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
                    final Map.Entry entry = (Map.Entry) iterator.next();
                    md.keys[counter] = getCompatibleKey(entry.getKey(), keyIsPc);
                    md.values[counter++] = getCompatibleKey(entry.getValue(), valueIsPc);

                }
            } else {
                // Nothing remains after the clear, so a new MapData with no fields set here is
                // installed, and fetchData will not try to load the stored contents again.
                providedMapData = new MapData();
            }
        }
        cleared = false;
    }

    /**
     * Converts a pc key or value to the form held in the provided data.
     *
     * @return the OID of a managed pc, otherwise the key itself
     */
    private Object getCompatibleKey(Object key, boolean isPcType) {
        if (!isPcType) {
            return key;
        }
        if (key instanceof OID) {
            return key;
        }
        if (key instanceof PersistenceCapable) {
            return getInternalOID((PersistenceCapable) key);
        }
        return key;
    }

    /**
     * Records the change in backingMap and removes any stored entry for the same key from pMap, so
     * that size counts it only once. The stored value, turned into an object when it is an OID, is
     * returned if no local entry existed.
     */
    public Object put(Object key, Object value) {
        makeDirty();
        // A key whose pc is new cannot already be stored, so for it loading the stored data is
        // skipped; a detached map never loads.
        if (owner != null
                && (!fmd.isKeyTypePC() || !isNew((PersistenceCapable) key))) {
            checkData(false);
        }

        if (backingMap == null) {
            backingMap = new HashMap();
        }

        Object cValue = backingMap.put(key, value);

        // A null result from backingMap means the key had no local value, so the previous value,
        // if any, has to come from the stored data.
        if (cValue == null && pMap != null) {
            if (fmd.isKeyTypePC()) {
                //pc keys can be changed so extra work needs to be done
                //this may alter the 'key' pc oid
                if (!fmd.isLazyScoElements()) {

                    cValue = pMap.remove(key);
                } else {

                    // With lazy elements pMap is keyed by OID, so the key instance is looked up
                    // through its OID; a key without a state manager is skipped.
                    OID id = getInternalOID((PersistenceCapable) key);
                    if (id != null) {
                        cValue = pMap.get(id);
                        if (fmd.isElementTypePC() && (cValue instanceof OID)) {
                            cValue = pContext.getObjectById(cValue, false);
                        }
                        pMap.remove(id);
                    }
                }
            } else {
                cValue = pMap.remove(key);
                if (fmd.isElementTypePC() && (cValue instanceof OID)) {
                    cValue = pContext.getObjectById(cValue, false);
                }
            }
        }
        return cValue;
    }

    /**
     * A pc with no state manager counts as new, because it cannot have been stored yet.
     */
    private boolean isNew(PersistenceCapable key) {
        final BralevoStateManager sm = pContext.getBralevoStateManager(key);
        if (sm == null) {
            return true;
        }
        return sm.getOID().isNew();
    }

    private OID getInternalOID(PersistenceCapable pc) {
        final BralevoStateManager sm = pContext.getBralevoStateManager(pc);
        if (sm != null) {
            return sm.getOID();
        }
        return null;
    }

    /**
     * Marks the owner's field dirty, and does nothing while detached, when sm is null.
     */
    public void makeDirty() {
        if (sm != null) {
            sm.makeDirty(owner, fmd.getManagedFieldNo());
        }
    }

    /**
     * Applies the same logic as put to each entry, but discards the previous values; the load
     * check runs per entry, so one non-new key is enough to load the stored data.
     */
    public void putAll(Map t) {
        makeDirty();

        if (backingMap == null) {
            backingMap = new HashMap();
        }

        Iterator iter = t.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();

            if (owner != null
                    && (!fmd.isKeyTypePC()
                    || !isNew((PersistenceCapable) entry.getKey()))) {
                checkData(false);
            }

            if (backingMap.put(entry.getKey(), entry.getValue()) == null
                    && pMap != null) {
                if (fmd.isKeyTypePC()) {
                    //pc keys can be changed so extra work needs to be done
                    //this may alter the 'key' pc oid
                    if (!fmd.isLazyScoElements()) {
                        pMap.remove(entry.getKey());
                    } else {
                        OID id = getInternalOID((PersistenceCapable) entry.getKey());
                        if (id != null) {
                            pMap.remove(id);
                        }
                    }
                } else {
                    pMap.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * The stored data is checked before the clear so that a detached map that is not initialised
     * still fails, and the dirty mark is made before the state changes. The cleared flag then
     * stops any later fetch from bringing the stored entries back.
     */
    public void clear() {
        checkData(false);
        makeDirty();
        backingMap = new HashMap();
        beforeMap = null;
        cleared = true;
        pMap = null;
        providedMapData = null;
    }

    /**
     * Before resolve the total is the stored entries left in pMap plus the local ones, which is
     * right only because put and putAll remove overlapping keys from pMap.
     */
    public int size() {
        checkData(false);
        if (backingMap == null) {
            return 0;
        }
        if (pMap != null) {
            return pMap.size() + backingMap.size();
        }
        return backingMap.size();
    }

    /**
     * While attached and unresolved, mustResolve picks either a full resolve or only the pMap
     * index. Once resolved or detached, only a non-null backingMap is ensured.
     */
    private void checkData(boolean mustResolve) {
        if (sm == null && resolved == false && errorAccessingNotInitialized) {
            throw new JDOUserException("Lazy Map is not initialised for use");
        }
        // The early return skips ensureNonNullBackingMap, but fetchData, which both branches go
        // through, has already made sure backingMap exists.
        if (sm != null && !resolved) {
            if (mustResolve) {
                resolve();
            } else {
                createPMapWithEqualityCompatibleKeys(); //avoid resolving keys
            }
            return;
        }
        ensureNonNullBackingMap();
    }

    private void ensureNonNullBackingMap() {
        if (backingMap == null) {
            backingMap = new HashMap();
        }
    }

    private void createPMapWithEqualityCompatibleKeys() {
        fetchData(true);
        createHashBasedProvidedMap();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Needs a full resolve, because key objects must be compared against backingMap, which then
     * holds every entry.
     */
    public boolean containsKey(Object key) {
        checkData(true);
        return backingMap.containsKey(key);
    }

    public boolean containsValue(Object value) {
        checkData(true);
        return backingMap.containsValue(value);
    }

    /**
     * Runs only once: it fetches, merges and then drops the raw data and the index, since
     * backingMap now holds everything.
     */
    private void resolve() {
        if (resolved) {
            return;
        }
        fetchData(false);
        resolveImp(providedMapData);
        resolved = true;
        providedMapData = null;
        pMap = null;
    }

    public Object get(Object key) {
        checkData(true);
        return backingMap.get(key);

    }

    /**
     * The dirty mark comes before the resolve, so the field is marked even when the key turns out
     * to be absent.
     */
    public Object remove(Object key) {
        makeDirty();
        checkData(true);
        return backingMap.remove(key);
    }

    /**
     * Returns a live view of the resolved keys; changes made through it mark the owner dirty
     * first.
     */
    public Set keySet() {
        checkData(true);
        return new DelegegateSet(backingMap.keySet(), this);
    }

    public Collection values() {
        checkData(true);
        return new DelegateCollection(this, backingMap.values());
    }

    public Set entrySet() {
        checkData(true);
        // checkData has already ensured backingMap exists, so this check is a second guard before
        // the view is wrapped.
        if (backingMap == null) {
            backingMap = new HashMap();
        }
        return new DelegegateSet(backingMap.entrySet(), this);
    }

    public String toString(){
        checkData(true);
        return backingMap.toString();
    }


    /**
     * Java serialization writes the resolved plain HashMap in place of this object, so state
     * manager and metadata references are not written.
     */
    private Object writeReplace() throws ObjectStreamException {
        checkData(true);
        return backingMap;
    }

    /**
     * Wraps a live collection view of backingMap. Each change made through it, or through its
     * iterator, which is handed the same owner, first calls makeDirty on the owning map, and reads
     * pass straight through.
     */
    private class DelegateCollection implements Collection {

        private BralevoSimpleSCO scoOwner;
        private Collection localDelegate;

        public DelegateCollection(BralevoSimpleSCO owner, Collection del) {
            this.scoOwner=owner;
            this.localDelegate = del;
        }

        public int size() {
            return localDelegate.size();
        }

        public boolean isEmpty() {
            return localDelegate.isEmpty();
        }

        public boolean contains(Object o) {
            return localDelegate.contains(o);
        }

        public Iterator iterator() {
            return new DelegateIter(localDelegate.iterator(), scoOwner);
        }

        public Object[] toArray() {
            return localDelegate.toArray();
        }

        public Object[] toArray(Object[] a) {
            return localDelegate.toArray(a);
        }

        public boolean add(Object o) {
            scoOwner.makeDirty();
            return localDelegate.add(o);
        }

        public boolean remove(Object o) {
            scoOwner.makeDirty();
            return localDelegate.remove(o);
        }

        public boolean containsAll(Collection c) {
            return localDelegate.containsAll(c);
        }

        public boolean addAll(Collection c) {
            scoOwner.makeDirty();
            return localDelegate.addAll(c);
        }

        public boolean removeAll(Collection c) {
            scoOwner.makeDirty();
            return localDelegate.removeAll(c);
        }

        public boolean retainAll(Collection c) {
            scoOwner.makeDirty();
            return localDelegate.retainAll(c);
        }

        public void clear() {
            scoOwner.makeDirty();
            localDelegate.clear();
        }

        public boolean equals(Object o) {
            return localDelegate.equals(o);
        }

        public int hashCode() {
            return localDelegate.hashCode();
        }
    }

    /**
     * Set counterpart of DelegateCollection, used by keySet and entrySet: changes made through it
     * first mark the owning map dirty, and queries go straight to the backing set.
     */
    private class DelegegateSet implements Set {
        private BralevoSimpleSCO scoOwner;
        private Set localDelegate;

        public DelegegateSet(Set del, BralevoSimpleSCO vsSCO) {
            this.localDelegate = del;
            this.scoOwner = vsSCO;
        }

        public int size() {
            return localDelegate.size();
        }

        public boolean isEmpty() {
            return localDelegate.isEmpty();
        }

        public boolean contains(Object o) {
            return localDelegate.contains(o);
        }

        public Iterator iterator() {
            return new DelegateIter(localDelegate.iterator(), scoOwner);
        }

        public Object[] toArray() {
            return localDelegate.toArray();
        }

        public Object[] toArray(Object[] a) {
            return localDelegate.toArray(a);
        }

        public boolean add(Object o) {
            scoOwner.makeDirty();
            return localDelegate.add(o);
        }

        public boolean remove(Object o) {
            scoOwner.makeDirty();
            return localDelegate.remove(o);
        }

        public boolean containsAll(Collection c) {
            return localDelegate.containsAll(c);
        }

        public boolean addAll(Collection c) {
            scoOwner.makeDirty();
            return localDelegate.addAll(c);
        }

        public boolean retainAll(Collection c) {
            scoOwner.makeDirty();
            return localDelegate.retainAll(c);
        }

        public boolean removeAll(Collection c) {
            scoOwner.makeDirty();
            return localDelegate.removeAll(c);
        }

        public void clear() {
            scoOwner.makeDirty();
            localDelegate.clear();
        }

        public boolean equals(Object o) {
            return localDelegate.equals(o);
        }

        public int hashCode() {
            return localDelegate.hashCode();
        }
    }
}
