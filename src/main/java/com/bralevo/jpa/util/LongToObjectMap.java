/*
 * Stores entries in two parallel arrays whose length is always a power of two, starting at 16 and
 * only ever doubling, so masking with length - 1 replaces a modulo. A null value slot has never
 * been used and ends every probe; remove writes the REMOVED marker instead, so probes for keys
 * stored further along keep going. size counts live entries, used counts slots that are no longer
 * null, and put grows or compacts the table before used reaches three quarters.
 */
package com.bralevo.jpa.util;

import java.util.Arrays;

/**
 * Hash map from long keys to objects, without boxing the keys (open addressing, linear probing).
 */
public class LongToObjectMap<V> {

    private static final Object REMOVED = new Object();

    private long[] keys = new long[16];
    private Object[] values = new Object[16];
    private int size;
    private int used;

    public int size() {
        return size;
    }

    public V get(long key) {
        int i = find(key);
        return i < 0 ? null : value(i);
    }

    /**
     * @return the previous value, or null
     */
    public V put(long key, V value) {
        int i = find(key);
        if (i >= 0) {
            V old = value(i);
            values[i] = value;
            return old;
        }
        // With 16 slots this fires when used reaches 11; the table doubles if at least a quarter
        // of its slots hold live entries, else it is rebuilt at the same length to drop REMOVED
        // markers.
        if ((used + 1) * 4 >= keys.length * 3) {
            rehash(size * 4 >= keys.length ? keys.length * 2 : keys.length);
        }
        i = slot(key);
        // A REMOVED slot is reused here, and only taking a null slot raises used.
        while (values[i] != null && values[i] != REMOVED) {
            i = (i + 1) & (keys.length - 1);
        }
        if (values[i] == null) {
            used++;
        }
        keys[i] = key;
        values[i] = value;
        size++;
        return null;
    }

    /**
     * @return the removed value, or null
     */
    public V remove(long key) {
        int i = find(key);
        if (i < 0) {
            return null;
        }
        V old = value(i);
        values[i] = REMOVED;
        size--;
        return old;
    }

    public void clear() {
        Arrays.fill(values, null);
        size = 0;
        used = 0;
    }

    /**
     * Fills the array when it is large enough, else a new one of the same type.
     */
    @SuppressWarnings("unchecked")
    public V[] valuesToArray(V[] a) {
        if (a.length < size) {
            a = (V[]) java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), size);
        }
        int j = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i] != REMOVED) {
                a[j++] = (V) values[i];
            }
        }
        return a;
    }

    @SuppressWarnings("unchecked")
    private V value(int i) {
        return (V) values[i];
    }

    private int slot(long key) {
        // Multiplies the key and folds the high 32 bits into the low ones, so keys that differ
        // only in their high bits still spread over the slots.
        long h = key * 0x9E3779B97F4A7C15L;
        return (int) (h ^ (h >>> 32)) & (keys.length - 1);
    }

    private int find(long key) {
        int i = slot(key);
        while (values[i] != null) {
            if (values[i] != REMOVED && keys[i] == key) {
                return i;
            }
            i = (i + 1) & (keys.length - 1);
        }
        return -1;
    }

    private void rehash(int capacity) {
        long[] oldKeys = keys;
        Object[] oldValues = values;
        keys = new long[capacity];
        values = new Object[capacity];
        // Both counters restart because the put calls below recount each live entry into the new
        // arrays.
        size = 0;
        used = 0;
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldValues[i] != null && oldValues[i] != REMOVED) {
                put(oldKeys[i], value(oldValues, i));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private V value(Object[] vals, int i) {
        return (V) vals[i];
    }
}
