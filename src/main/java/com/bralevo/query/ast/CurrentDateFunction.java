/*
 * AST node for the argument-less CURRENT_DATE function, whose definition comes from the registry;
 * dispatched through function visitors.
 */
package com.bralevo.query.ast;

import java.util.Date;

public class CurrentDateFunction extends FunctionApplicationBase<Date> {

    public CurrentDateFunction() {
        super(FunctionRegistry.<Date> get("CURRENT_DATE"));
    }

	@Override
	public Object accept(FunctionApplicationVisitor<Date> visitor) {
        return visitor.visit(this);
	}

}
