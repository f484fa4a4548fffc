package com.bralevo.admin;

import com.bralevo.odbms.DatastoreException;

/**
 * Thrown by {@link ServerAdministration} when the server refuses a utility command;
 * the cause is the server's error.
 */
public class ServerAdministrationException extends Exception {

    public ServerAdministrationException(DatastoreException cause) {
        // Keeps the server's message as this exception's message and the server's error as the
        // cause.
        super(cause.getMessage(), cause);
    }
}
