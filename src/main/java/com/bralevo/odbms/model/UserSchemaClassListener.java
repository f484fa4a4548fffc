package com.bralevo.odbms.model;

import java.util.EventListener;

/**
 * Listener for changes to user schema classes.<P>
 */
public interface UserSchemaClassListener extends EventListener {

    /**
     * Notification of a UserSchemaClassEvent.
     */
    public void actionPerformed(UserSchemaClassEvent evt);

}
