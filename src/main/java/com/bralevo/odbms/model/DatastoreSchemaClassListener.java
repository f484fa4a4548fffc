package com.bralevo.odbms.model;

import java.util.EventListener;

/**
 * Interface defining a listener to events fired for any changes to a schema
 * component.
 */
public interface DatastoreSchemaClassListener extends EventListener {

    /**
     * Called once per fired event; getEventType tells undo from evolve.
     */
    void actionPerformed(DatastoreSchemaClassEvent event);

}
