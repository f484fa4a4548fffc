package com.bralevo.jpa.core.tracked;

import com.bralevo.jpa.core.StateManagerImpl;

import java.sql.Timestamp;

/**
 * This classes mimics the behaviour of java.sql.TimeStamp so that if a TimeStamp
 * field is modifed, the parent object is marked dirty.
 */
public class TrackedSqlTimestamp extends Timestamp implements TrackedDate{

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
    public TrackedSqlTimestamp(long millis, int nanos, StateManagerImpl owner, int absAttrNo) {
		super(millis);
		// Runs while owner is still null, so applying the initial nanos is not reported as a
		// change.
		super.setNanos(nanos);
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
     * Nanosecond changes are tracked as well, since they change the stored value without changing
     * the millisecond part.
     */
    public void setNanos(int nanos) {
        preWrite();
        super.setNanos(nanos);
    }
    
    /**
     * Clone
     * 
     * @return The clone of the instance.
     */
    public Object clone() {
        // Returns a plain, untracked Timestamp; new Timestamp(millis) keeps only the millisecond
        // precision.
        Timestamp result = new Timestamp(super.getTime());
        // keep the sub-millisecond precision
        result.setNanos(super.getNanos());
        return result;
    }
	
	public void disconnect() {
		owner = null;
	}

}
