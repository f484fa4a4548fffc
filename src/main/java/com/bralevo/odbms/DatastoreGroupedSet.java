/*
 * Sorts datastore objects into lists keyed by their DatastoreInfo, so callers can handle the
 * objects of each datastore together. add fills the map and collects objects that lack info. get
 * returns one group as an array, and iterator walks every group as an Entry holding the key and a
 * fresh array of its objects. The map and the unknown list persist across add calls and are never
 * cleared.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.DatastoreObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups objects into one collection for every DatastoreInfo that appears
 * in the input objects.
 */
final class DatastoreGroupedSet {

    private static final boolean LOGGING = PackageHelper.isLogging();

    private static final Logger LOGGER = PackageHelper.getLogger();

    private static final String LOGNAME = DatastoreGroupedSet.class.getName();

    private static final DatastoreObject[] EMPTY_OBJECT_ARRAY =
            new DatastoreObject[]{};

    /**
     * Maps each DatastoreInfo to the List of objects that share it; keys match through
     * DatastoreInfo equals and hashCode.
     */
    final Map _map;

    /**
     * Objects whose getDatastoreInfo returned null. This list is never emptied, so once it holds
     * anything every later add call throws.
     */
    private final List _unknown;


    public DatastoreGroupedSet() {
        this._map = new HashMap();
        this._unknown = new ArrayList();
    }

    /**
     * Load the data into the collections, and throw an exception if the size
     * of the unknown collection is not zero, i.e. there are objects without
     * datastore info.
     *
     * @param objs the list of objects to add to this map.
     */
    public void add(DatastoreObject[] objs) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "add");
        }
        // A null array adds nothing, but the unknown check below still runs.
        if (objs != null) {
            for (int i = 0; i < objs.length; i++) {
                if (objs[i].getDatastoreInfo() == null) {
                    _unknown.add(objs[i]);
                } else {
                    List list = (List) _map.get(
                            objs[i].getDatastoreInfo());
                    if (list == null) {
                        list = new ArrayList();
                        _map.put(objs[i].getDatastoreInfo(), list);
                    }
                    list.add(objs[i]);
                }
            }
        }
        // Runs after the loop, so objects with known info from this call stay grouped in the map
        // even when the exception is thrown.
        if (_unknown.size() != 0) {
            String[] strs = new String[_unknown.size()];
            for (int i = 0; i < _unknown.size(); i++) {
                // The toString of each unknown object becomes an argument of the DATASTORE_UNKNOWN
                // message.
                strs[i] = _unknown.get(i).toString();
            }
            throw PackageHelper.logException(LOGNAME, "add",
                    new DatastoreException(DatastoreException.DATASTORE_UNKNOWN,
                            strs));
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "add", new Integer(_map.size()));
        }
    }

    public DatastoreObject[] get(DatastoreInfo id) {
        List list = (List) _map.get(id);
        if (list != null) {
            // Copies the group into a new array, so changes to the returned array do not touch the
            // map. A key never seen gets the shared empty array.
            return (DatastoreObject[]) list.toArray(
                    new DatastoreObject[list.size()]);
        } else {
            return EMPTY_OBJECT_ARRAY;
        }
    }

    public int size() {
        // Counts distinct datastores, not objects: five objects spread across two infos give 2.
        return _map.size();
    }

    public Iterator iterator() {
        return new Iterator(_map.entrySet().iterator());
    }

    static class Iterator {

        private final java.util.Iterator _iter;

        Iterator(java.util.Iterator iter) {
            this._iter = iter;

        }

        public boolean hasNext() {
            return _iter.hasNext();
        }

        public Entry nextEntry() {
            return new Entry((Map.Entry) _iter.next());
        }

    }

    static class Entry {

        private final Map.Entry _entry;

        Entry(Map.Entry entry) {
            this._entry = entry;
        }

        public DatastoreInfo getDatastoreInfo() {
            return (DatastoreInfo) this._entry.getKey();
        }

        public DatastoreObject[] getObjects() {
            List list = (List) this._entry.getValue();
            // Builds a new array from the live group list on each call.
            return (DatastoreObject[]) list.toArray(new DatastoreObject[list.size()]);
        }

    }

}
