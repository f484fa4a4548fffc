package com.bralevo.jpa.core.query;

import com.bralevo.jpa.core.NotImplementedException;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Read-only list that keeps only the most recently fetched batch; an index outside that batch
 * triggers a new fetch starting at that index.
 */
public class BatchFetchingList<T>  extends AbstractList<T> implements LinearFetchingSource<T> {


    private LinearFetchingSource<T> source;

    private List<T> loadedBuffer;
    private int offset = 0;

    public BatchFetchingList() {
    }

    public BatchFetchingList(LinearFetchingSource<T> source) {
        this.source = source;
    }
    
    public T get(int index) {
        if (index < 0) throw new IllegalArgumentException("Index can't be smaller than 0");
        // A null element in the batch looks like a cache miss, so it is fetched again.
        T item = getCachedItem(index);
        if (item != null) {
            return item;
        }

        // The batch always starts at the requested index, so the wanted item is at position 0; an
        // index past the end leaves the buffer empty and the get below throws.
        fetch(index);
        
        return loadedBuffer.get(0);
    }

    private List<T> fetch(int index) {
        if (loadedBuffer == null) loadedBuffer = new ArrayList<T>();
        else loadedBuffer.clear();
        fetch(index, loadedBuffer);
        offset = index;
        return loadedBuffer;
    }

    private T getCachedItem(int index) {
        if(loadedBuffer == null) return null;

        // Cached range is [offset, offset + size); e.g. offset 100 with 50 items covers 100..149.
        if ((index < offset) || (index >= offset + loadedBuffer.size())) return null;

        return loadedBuffer.get(index - offset);
    }

    /**
     * Counts by fetching batch after batch until one comes back empty, so it reads the whole
     * result and leaves the buffer empty.
     */
    public int size() {
        if (loadedBuffer == null) fetch(0);
        
        while (!loadedBuffer.isEmpty()) {
            offset += loadedBuffer.size();
            fetch(offset);
        }

        return offset + loadedBuffer.size();
    }

    /**
     * Iterator for BatchFetchingList
     *
     * Problems: if this list is significantly changed during the iteration (according to java : structural modification using methods of the List itself )
     * this iterator will not throw ConcurrentModificationException and might produce unexpected results (maybe throws NullPointer Exception).
     *
     */
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private int currentIndex = 0;

            public boolean hasNext() {
                T item = getCachedItem(currentIndex);
                if (item != null) {
                    return true; //item is already cached
                } else {
                    // item is not in cache -> try fetching
                    return !fetch(currentIndex).isEmpty();
                }
            }

            public T next() {
                return BatchFetchingList.this.get(currentIndex++);
            }

            public void remove() {
                throw new NotImplementedException();
            }
        };
    }

    public void fetch(int index, List<T> to) {
        if (source != null) source.fetch(index, to);
    }
}
