package com.bralevo.odbms;

/**
 * Completion status values passed to afterCompletion.
 */
public final class TransactionListenerConstants {
    /**
     * This status indicates the transaction completed successfully
     */
    public final static int SUCCESS = 1;

    /**
     * This status indicates the transaction completed unsuccessfully
     */
    public final static int FAILURE = 2;
}
