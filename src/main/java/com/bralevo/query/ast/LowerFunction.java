/*
 * Builds the LOWER function application over one argument, taking its spec from FunctionRegistry
 * and dispatching to the String-typed function visitor.
 */
package com.bralevo.query.ast;

import java.util.Arrays;

public class LowerFunction extends FunctionApplicationBase<String> {

    public LowerFunction(Primary argument) {
        super(FunctionRegistry.get("LOWER"), Arrays.asList(argument));
    }

    @Override
    public Object accept(FunctionApplicationVisitor<String> v) {
        return v.visit(this);
    }
}
