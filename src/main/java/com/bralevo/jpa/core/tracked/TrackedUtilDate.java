package com.bralevo.jpa.core.tracked;

import com.bralevo.jpa.core.StateManagerImpl;

import java.util.Date;

/**
 * This classes mimics the behaviour of java.util.Date so that if a Date
 * field is modifed, the parent object is marked dirty.
 */
public class TrackedUtilDate extends Date implements TrackedDate{

	private static final long serialVersionUID = 6062353739451873045L;
	   private StateManagerImpl owner;
	   private int absAttrNo;
	    
	    /**
	     * Marks the owning attribute dirty before the change; once disconnected, changes are no
	     * longer reported.
	     */
	    private void preWrite() {
	        if (owner != null) {
	            owner.markDirty(absAttrNo);
	        }
	    }
	    
	    /**
	     * Constructor calls super(millis).
	     * 
	     * @param millis The milliesecond value.
	     * @param owner The state manager/
	     * @param absAttrNo The absolute attribute number.
	     */
	    public TrackedUtilDate(long millis, StateManagerImpl owner, int absAttrNo) {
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
    @Override
    public Object clone() {
	        // Returns a plain java.util.Date holding the same millisecond value; the copy is not
	        // tracked.
	        return new Date(super.getTime());
	}
    
	/**
	 * After this call, later setter calls still change the value but no longer mark the entity
	 * dirty.
	 */
	public void disconnect() {
		owner = null;
	}
	}
