/*
 * Gets failure reports from requests and reports the current replication status.
 */
package com.bralevo.odbms.net;

public interface IRequestOwner {

    void serverFailed(boolean failPrimary, boolean flushRepObj,
                      boolean flushRepObjInSeparateTxn);

    boolean serverRestored();

    int getStatus();

}
