package com.bralevo.odbms;

import java.util.EventListener;

/**
 * Listener for events from the datastore.
 *
 */

public interface DatastoreListener extends EventListener {

    /**
     * A datastore event has occured - see {@link DatastoreEvent} for the
     * event object.
     */
    void actionPerformed(DatastoreEvent e);

}
