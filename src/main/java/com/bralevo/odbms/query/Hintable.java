package com.bralevo.odbms.query;

/**
 * <p>
 * An expression part that can carry a hint, such as an index hint,
 * for the query engine.
 * </p>
 */
public interface Hintable {
	
	/** Setter for a hint */
	public void setHint(String theHint);
	
	/** Getter for a hint */
	public String getHint();
}
