/*
 * Declares two callbacks; only afterCompletion receives an int status code.
 */
package com.bralevo.odbms;

public interface TransactionListener {
    void beforeCompletion();

    void afterCompletion(int status);
}
