/*
 * AST node applying the registered ABS function to one operand, dispatched through function
 * visitors.
 */
package com.bralevo.query.ast;

import java.util.Arrays;

public class AbsFunction extends FunctionApplicationBase<Integer> {

    public AbsFunction(Primary exp) {
        super(FunctionRegistry.<Integer> get("ABS"), Arrays.asList(exp));
    }

    public Object accept(FunctionApplicationVisitor<Integer> visitor) {
        return visitor.visit(this);
    }

}
