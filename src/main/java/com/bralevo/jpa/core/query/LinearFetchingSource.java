/*
 * Appends the items that begin at a given index to the supplied list.
 */
package com.bralevo.jpa.core.query;

import java.util.List;

public interface LinearFetchingSource<T> {
    void fetch(int index, List<T> to);
}
