/*
 * Builds the UPPER function application over one argument, taking its spec from FunctionRegistry
 * and dispatching to the String-typed function visitor.
 */
package com.bralevo.query.ast;

import java.util.Arrays;

public class UpperFunction extends FunctionApplicationBase<String> {

    public UpperFunction(Primary argument) {
        super(FunctionRegistry.get("UPPER"), Arrays.asList(argument));
    }

    @Override
    public Object accept(FunctionApplicationVisitor<String> v) {
        return v.visit(this);
    }
}
