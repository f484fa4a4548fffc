package com.bralevo.odbms;

import java.util.EventObject;

/**
 * An event from a datastore (eg flush).
 *
 */

public final class DatastoreEvent extends EventObject {

    /**
     * Event type for flush.
     */
    public static final int FLUSH_EVENT = 1;

    /**
     * Holds only the code passed in; no check ties it to FLUSH_EVENT.
     */
    private final int _event;

    DatastoreEvent(DatastoreManager dm, int event) {
        super(dm);
        _event = event;
    }

    /**
     * Get the type of this event.
     *
     * @see #FLUSH_EVENT
     */
    public int getEventType() {
        return _event;
    }

    /**
     * Get the DatastoreManager that this event has occured in.
     */
    public DatastoreManager getDatastoreManager() {
        // The source is always the DatastoreManager given to the constructor, so this cast cannot
        // fail for events built here.
        return (DatastoreManager) source;
    }

}
