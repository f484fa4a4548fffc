package com.bralevo.jpa.core.tracked;

import com.bralevo.jpa.core.StateManagerImpl;

import java.sql.Date;

/**
 * This classes mimics the behaviour of java.sql.Date so that if a Date
 * field is modifed, the parent object is marked dirty.
 */
public class TrackedSqlDate extends Date implements TrackedDate{

	private static final long serialVersionUID = 5951530002558342105L;
	private StateManagerImpl owner;
    private int absAttrNo;
    
    /**
     * Marks the owning attribute dirty before the change; once disconnected, changes are no longer
     * reported.
     */
    private void preWrite() {
        if (owner != null)
            owner.markDirty(absAttrNo);
    }
    
    /**
     * Constructor calls super(millis).
     * 
     * @param millis The milliesecond value.
     * @param owner The state manager/
     * @param absAttrNo The absolute attribute number.
     */
    public TrackedSqlDate(long millis, StateManagerImpl owner, int absAttrNo) {
		// The owner is still null during super(millis), so any setter that the superclass
		// constructor calls does not mark anything dirty.
		super(millis);
	    this.owner = owner;
	    this.absAttrNo = absAttrNo;
	}
    public void setYear(int year) {
        preWrite();
        super.setYear(year);
    }
    public void setMonth(int month) {
        preWrite();
        super.setMonth(month);
    }
    public void setDate(int date) {
        preWrite();
        super.setDate(date);
    }
    public void setHours(int hours) {
        preWrite();
        super.setHours(hours);
    }
    public void setMinutes(int minutes) {
        preWrite();
        super.setMinutes(minutes);
    }
    public void setSeconds(int seconds) {
        preWrite();
        super.setSeconds(seconds);
    }
    public void setTime(long time) {
        preWrite();
        super.setTime(time);
    }

    /**
     * Clone
     * 
     * @return The clone of the instance.
     */
    public Object clone() {
        // Returns a plain java.util.Date holding the same millisecond value, so the copy is not
        // tracked and is not a java.sql.Date.
        return new Date(super.getTime());
    }
	
	public void disconnect() {
		owner = null;
	}

}
