/*
 * AST node for the argument-less CURRENT_TIME function, whose definition comes from the registry;
 * dispatched through function visitors.
 */
package com.bralevo.query.ast;

import java.util.Date;

public class CurrentTimeFunction extends FunctionApplicationBase<Date> {

    public CurrentTimeFunction() {
        super(FunctionRegistry.<Date> get("CURRENT_TIME"));
    }

	@Override
	public Object accept(FunctionApplicationVisitor<Date> visitor) {
        return visitor.visit(this);
	}

}
