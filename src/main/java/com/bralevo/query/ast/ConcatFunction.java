/*
 * AST node applying the registered variadic CONCAT function to a list of operands, dispatched
 * through function visitors.
 */
package com.bralevo.query.ast;

import java.util.List;

public class ConcatFunction extends FunctionApplicationBase<String> {

    public ConcatFunction(List<Primary> arguments) {
        super(FunctionRegistry.<String> get("CONCAT"), arguments);
    }

    public Object accept(FunctionApplicationVisitor<String> visitor) {
        return visitor.visit(this);
    }

}
