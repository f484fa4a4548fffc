package com.bralevo.jpa.core;

import java.io.Serializable;

/**
 * If a StateManager does not have a reference to and entity manager
 * then it is not actually attached to it. In this case the state manager
 * will be able to handle changes to an object in memory but will not
 * be able to persist them on a flush or commit.
 *
 */
public class DetachedStateManager implements StateManager, Serializable {

    private static final long serialVersionUID = 9170988927514416230L;

    boolean[] resolved;

    int timestamp;

    /**
     * @param resolved resolved flags per attribute; the array is copied
     * @param timestamp
     */
    DetachedStateManager(boolean[] resolved, int timestamp) {
        this.resolved = new boolean[resolved.length];
        System.arraycopy(resolved, 0, this.resolved, 0, resolved.length);
        this.timestamp = timestamp;
    }

    public void detach() {
    }

    public boolean isInserted() {
        return false;
    }

    public boolean isRemoved() {
        return false;
    }

    public boolean isDetached() {
        return true;
    }

    public boolean isHollow() {
        return false;
    }

    public void load() {
        throw new RuntimeException("internal error");
    }

    /**
     * Nothing can be fetched while detached, so the caller's current value is returned unchanged.
     */
    public Object load(int absAttrNo, Object oldValue) {
        return oldValue;
    }

    /**
     * A detached write marks the attribute as resolved so its value is taken as set rather than
     * left unloaded.
     */
    public void markDirty(int absAttrNo) {
        resolved[absAttrNo] = true;
    }

    /**
     * Persist, remove, preClone, full load and setTimestamp are rejected with a RuntimeException
     * for detached instances.
     */
    public void persist() {
        throw new RuntimeException("internal error");

    }

    public StateManager preClone() {
        throw new RuntimeException("internal error");
    }

    public void preSerialize() {
    }

    public void remove() {
        throw new RuntimeException("internal error");
    }

    public boolean isResolved(int absAttrNo) {
        return resolved[absAttrNo];
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        throw new RuntimeException("Internal error: method should not be called!");
    }

    private int cascadeId = CascadeOperationIdentifier.EMPTY_ID;

    @Override
    public int getCascadeId() {
        return cascadeId;
    }

    @Override
    public void setCascadeId(int id) {
        this.cascadeId = id;
    }

}
