/*
 * Double-dispatch callbacks, one per built-in function node, reached through each node's accept
 * method and returning any result.
 */
package com.bralevo.query.ast;

public interface FunctionApplicationVisitor<T> {

	Object visit(UpperFunction upperFunction);
	
	Object visit(LowerFunction lowerFunction);
	
	Object visit(ConcatFunction concatFunction);
	
	Object visit(ModFunction modFunction);
	
	Object visit(AbsFunction absFunction);
	
	Object visit(CurrentDateFunction currentDateFunction);
	
	Object visit(CurrentTimeFunction currentTimeFunction);

	Object visit(CurrentTimestampFunction currentTimestampFunction);
}
