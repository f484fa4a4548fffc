/*
 * AST node for the argument-less CURRENT_TIMESTAMP function, whose definition comes from the
 * registry; dispatched through function visitors.
 */
package com.bralevo.query.ast;

import java.util.Date;

public class CurrentTimestampFunction extends FunctionApplicationBase<Date> {

    public CurrentTimestampFunction() {
        super(FunctionRegistry.<Date> get("CURRENT_TIMESTAMP"));
    }

	@Override
	public Object accept(FunctionApplicationVisitor<Date> visitor) {
        return visitor.visit(this);
	}

}
