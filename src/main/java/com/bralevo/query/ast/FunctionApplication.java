/*
 * A call to a registered function on primary arguments, itself usable as a primary.
 */
package com.bralevo.query.ast;

import java.util.List;

public interface FunctionApplication<T> extends Primary {

	FunctionSpec<T> definition();
	List<Primary> arguments();
	Object accept(FunctionApplicationVisitor<T> visitor);
	
}
