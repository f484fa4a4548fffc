/*
 * Holds the two long arrays of a group operation's result and builds a set of boxed Long values
 * from the not-found array, for membership checks without scanning.
 */
package com.bralevo.odbms;

import java.util.HashSet;
import java.util.Set;

public final class GroupOperationResult {
    public final long[] objects;
    public final long[] objectsNotFound;
    public Set objectsNotFoundAsSet = null;

    GroupOperationResult(long[] objects, long[] objectsNotFound) {
        this.objects = objects;
        this.objectsNotFound = objectsNotFound;
        // When objectsNotFound is null, the set stays null rather than empty.
        if (objectsNotFound != null) {
            objectsNotFoundAsSet = new HashSet(objectsNotFound.length);
            for (int i = 0; i < objectsNotFound.length; i++) {
                objectsNotFoundAsSet.add(new Long(objectsNotFound[i]));
            }
        }
    }
}
