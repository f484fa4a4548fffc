package com.bralevo.odbms.info;

/**
 * This class is just a data class so no methods are needed.
 * Setters and getters only.
 * 
 */
public class DBTransactionInfo {
    int connectionId;
    int flags;
    int lockCount;
    String name;
    String transactionId;

    /**
     * contructor for the DBTransactionInfo
     */
    public DBTransactionInfo(
        int connectionId,
        int flags,
        int lockCount,
        String name,
        String transactionId) {
        this.connectionId = connectionId;
        this.flags = flags;
        this.lockCount = lockCount;
        this.name = name;
        this.transactionId = transactionId;
    }

    /**
     * @return  connection Id  
     */
    public int getConnectionId() {
        return connectionId;
    }

    /**
     * @return  transaction flags  
     */
    public int getFlags() {
        return flags;
    }

    /**
     * @return  number of locks in transaction  
     */
    public int getLockCount() {
        return lockCount;
    }

    /**
     * @return  name of transaction  
     */
    public String getName() {
        return name;
    }

    /**
     * @return  transaction Id  
     */
    public String getTransactionId() {
        return transactionId;
    }
    /**
     * @return  transaction info as a String  
     */
    public String toString() {
        // The label differs from the class name, so anything that parses this output must match
        // "DBDBTransactionInfo" as it stands.
        return "DBDBTransactionInfo: \n\t"
            + "connectionId: "
            + connectionId
            + "\n\t"
            + "flags: "
            + flags
            + "\n\t"
            + "lockCount: "
            + lockCount
            + "\n\t"
            + "name: "
            + name
            + "\n\t"
            + "transactionId: "
            + transactionId;
    }
}
