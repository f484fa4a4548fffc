/*
 * Carries the state of one lock: its flags, its mode, the owning transaction id and a long lock
 * object value, each with a getter and a setter.
 */
package com.bralevo.odbms.info;

public class DBLockInfo {
    int flags;
    short mode;
    String transactionId;
	long lockobject;

    /**
     * The lock object is not set here and stays at the long default 0 until setLockObject is
     * called.
     */
    public DBLockInfo(int flags, short mode, String transactionId) {
        this.flags = flags;
        this.mode = mode;
        this.transactionId = transactionId;
    }

    public DBLockInfo(
		int flags,
		short mode,
		String transactionId,
		long lockobject) {
        this.flags = flags;
        this.mode = mode;
        this.transactionId = transactionId;
		this.lockobject = lockobject; 
    }

    // This class is just a data class so no methods are needed.
    // Setters and getters only.
    public int getFlags() {
        return this.flags;
    }

    public void setFlags(int num){
        this.flags = num;
    }

    public short getMode() {
        return this.mode;
    }

    public void setMode(short theMode){
        this.mode = theMode;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public void setTransactionId(String transactionId){
        this.transactionId = transactionId;
    }

    public void setLockObject(long lockobject) {
        this.lockobject = lockobject;
    }
    
    public long getLockObject() {
        return this.lockobject;
    }

}
