package com.bralevo.jpa.core;

/**
 * This exception is used to throw for APIs that
 * still need to be implemented.
 * 
 *
 */
public class NotImplementedException extends RuntimeException {
	  
	/**
	 * Unchecked, so unfinished APIs can throw it without declaring it.
	 */
	private static final long serialVersionUID = 4797423485913543629L;

	public NotImplementedException() {
	    super();
	  }
	  
	  public NotImplementedException(String msg) {
	    super(msg);
	  }
}
