package com.bralevo.jpa.util;

/**
 * Three-valued logic: UNDEFINED means the answer is unknown. Callers test with the predicates
 * below rather than mapping back to a boolean.
 */
public enum TernaryBoolean {
	TRUE, 
	FALSE, 
	UNDEFINED;

	/**
	 * @return {@link TernaryBoolean#TRUE} or {@link TernaryBoolean#FALSE}
	 */
	public static TernaryBoolean fromBoolean(boolean v) {
		return v ? TRUE : FALSE;
	}

	/**
	 * Is this {@link TernaryBoolean#TRUE}.
	 */
	public boolean definitelyTrue() {
		return this == TRUE ? true : false;
	}

	/**
	 * Is this {@link TernaryBoolean#UNDEFINED}.
	 */
	public boolean notSure() {
		return this == UNDEFINED ? true : false;
	}

	/**
	 * Is this {@link TernaryBoolean#FALSE}.
	 */
	public boolean definitelyFalse() {
		return this == FALSE ? true : false;
	}
}
