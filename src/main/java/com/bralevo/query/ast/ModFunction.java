/*
 * Builds the two-argument MOD application, looking up its spec in FunctionRegistry by name and
 * dispatching to the Integer-typed function visitor.
 */
package com.bralevo.query.ast;

import java.util.Arrays;

public class ModFunction extends FunctionApplicationBase<Integer> {

    public ModFunction(Primary left, Primary right) {
        super(FunctionRegistry.get("MOD"), Arrays.asList(left, right));
    }

    @Override
    public Object accept(FunctionApplicationVisitor<Integer> v) {
        return v.visit(this);
    }
}
