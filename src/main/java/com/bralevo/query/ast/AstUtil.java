/*
 * Joins the string forms of list or array elements with a separator, and returns the empty string
 * when there are no elements.
 */
package com.bralevo.query.ast;

import java.util.List;

public class AstUtil {

	/**
	 * Similar to 'join' from apache commons
	 */
	public static String join(List<?> list, String separator) {
		if (list.isEmpty()) {
			return ""; //$NON-NLS-1$
		}
		// The first element's toString is called directly, so a null first element throws
		// NullPointerException, while later nulls are appended as "null".
		StringBuilder str = new StringBuilder(list.get(0).toString());
		for (Object obj : list.subList(1, list.size())) {
			str.append(separator);
			str.append(obj);
		}
		return str.toString();
	}

	public static String join(Object[] list, String separator) {
		if (list.length == 0) {
			return ""; //$NON-NLS-1$
		}
		StringBuilder str = new StringBuilder(list[0].toString());
		for (int idx = 1; idx < list.length; idx++) {
			str.append(separator);
			str.append(list[idx]);
		}
		return str.toString();
	}

	private AstUtil() {
		super();
	}
	
}
