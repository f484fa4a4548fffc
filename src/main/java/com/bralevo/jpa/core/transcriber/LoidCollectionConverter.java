/*
 * Maps a collection or array of persistent entities to their ids, position for position. A null
 * input gives null, and a null element leaves 0 in its slot.
 */
package com.bralevo.jpa.core.transcriber;

import com.bralevo.jpa.core.PersistenceCapable;

import java.util.Collection;

public class LoidCollectionConverter {

    private LoidCollectionConverter() {        
    }
    
    public static long[] convert(Collection<?> col) {
        if(col == null) {
            return null;
        }
        // An element that is not PersistenceCapable makes toArray throw ArrayStoreException.
        PersistenceCapable[] pcs = col.toArray(new PersistenceCapable[col.size()]);
        long[] retval = new long[pcs.length];
        for(int i = 0; i < pcs.length; i++ ) {
            if(pcs[i] != null) {
                retval[i] = pcs[i]._vjpaGetId();   
            }
        }
        return retval;
    }
    
    public static long[] convert(Object[] arr) {
        if(arr == null) {
            return null;
        }
        long[] retval = new long[arr.length];
        for(int i = 0; i < arr.length; i++ ) {
            if(arr[i] != null) {
                retval[i] = ((PersistenceCapable) arr[i])._vjpaGetId();
            }
        }
        return retval;
    }
}
