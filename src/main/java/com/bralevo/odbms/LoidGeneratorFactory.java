package com.bralevo.odbms;

import java.util.HashMap;

/**
 * To increase efficiency we only ever allocate 1 LOIDGenerator per database and share it amongst
 * all users. This class provides a factory which caches the LOIDGenerator instances and returns one
 * if it exists for the passed ConnectionInfo. If one does not exist then it is created.
 * When a user is finished it returns the LOIDGenerator.
 * If the LOIDGenerator returned is the last outstanding instance
 * then it is discarded.
 */
public class LoidGeneratorFactory {

    private LoidGeneratorFactory() {
    }

     public static final LoidGeneratorFactory theInstance = new LoidGeneratorFactory();

    /**
     * Cache of ConnectionInfoWrappers to LoidGenerators.
     */
    private HashMap cache = new HashMap();

    /**
     * Returns a LoidGenerator for the passed ConnectionInfo. If none exists
     * then one is created and cached. This method needs to be synchronized
     * because there may be 2 or more threads running at the same time creating
     * a new LoidGenerator.
     *
     * @param ci    the connection info to use
     * @return a LoidGenerator for the passed ConnectionInfo or a newly created one
     */
    public synchronized LoidGenerator getLoidGenerator(ConnectionInfo ci) {
        // Wrappers compare by value, so equal infos in different instances share one generator.
        ConnectionInfoWrapper cir = new ConnectionInfoWrapper(ci);

        LoidGenerator gen = (LoidGenerator) cache.get(cir);
        if (gen == null) {
            // Batch size is fixed by the first info for a key; later callers with another size get
            // the existing generator.
            gen = new LoidGenerator(ci.getLoidBatchSize());
            cache.put(cir, gen);
        }
        gen.referenceCount++;
        return gen;
    }

    /**
     * Return the LoidGenerator for the ConnectionInfo. The reference count is
     * decremented and if it is now <code>0</code> then the LoidGenerator is removed
     * from the cache. Note that that the passed ConnectionInfo does not have
     * to be the same instance as the one originally passed in for allocation,
     * it merely has to contain the same details.
     * This method needs to be synchronized to ensure correct behaviour.
     *
     * @param ci    the connection info
     */
    public synchronized void returnLoidGenerator(ConnectionInfo ci) {
        ConnectionInfoWrapper cir = new ConnectionInfoWrapper(ci);
        LoidGenerator gen = (LoidGenerator) cache.get(cir);

        if (gen != null) {
            gen.referenceCount--;

            // Removed at zero; a later request creates a new generator and drops any unused loids.
            if (gen.referenceCount == 0) {
                cache.remove(cir);
            }
        }
    }

    private static class ConnectionInfoWrapper {
        String primaryHost;
        String primaryDatabase;
        int primaryPort;

        String secondaryHost;
        String secondaryDatabase;
        int secondaryPort;

        ConnectionInfoWrapper(ConnectionInfo ci) {
            primaryHost = ci.getDatabase(true).getHost();
            primaryPort = ci.getDatabase(true).getPort();
            primaryDatabase = ci.getDatabase(true).getName();

            if (ci.getDatabase(false) != null) {
                secondaryHost = ci.getDatabase(false).getHost();
                secondaryPort = ci.getDatabase(false).getPort();
                secondaryDatabase = ci.getDatabase(false).getName();
            } else {
                // Placeholders keep equals free of null checks when there is no second database.
                secondaryDatabase = "";
                secondaryHost = "";
                secondaryPort = -1;
            }
        }

        /**
         * Hashes on the primary name only, which is consistent with equals.
         */
        public int hashCode() {
            return primaryDatabase.hashCode();
        }

        public boolean equals(Object other) {
            if (other instanceof ConnectionInfoWrapper) {
                ConnectionInfoWrapper o = (ConnectionInfoWrapper) other;
                if (primaryDatabase.equals(o.primaryDatabase) &&
                        primaryHost.equals(o.primaryHost) &&
                        primaryPort == o.primaryPort &&

                        secondaryDatabase.equals(o.secondaryDatabase)&&
                        secondaryHost.equals(o.secondaryHost) &&
                        secondaryPort == o.secondaryPort
                        ) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }


}
