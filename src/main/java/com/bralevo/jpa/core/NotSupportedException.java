/*
 * Unchecked exception for operations that are not supported, with an optional message.
 */
package com.bralevo.jpa.core;

public class NotSupportedException extends RuntimeException {
	  
	private static final long serialVersionUID = -4905191192874220022L;

	public NotSupportedException() {
	    super();
	  }
	  
	  public NotSupportedException(String message) {
	    super(message);
	  }

}
