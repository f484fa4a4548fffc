/*
 * LIKE pattern supplied by an input parameter; it exposes that parameter as its primary and
 * dispatches to the LIKE-pattern visitor with a context.
 */
package com.bralevo.query.ast;

public class InputParameterPatternValue extends LikePatternValue {

	public final InputParameter pattern;
	
	public InputParameterPatternValue(InputParameter pattern) {
		this.pattern = pattern;
	}
	
	@Override
	public Primary primary() {
		return pattern;
	}

	@Override
	public <C, R> R accept(LikePatternValueVisitor<C, R> visitor, C context) {
		return visitor.visit(this, context);
	}

}
