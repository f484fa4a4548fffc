/*
 * Read-only view of a function's return type, parameter types and varargs flag.
 */
package com.bralevo.query.ast;

import java.util.List;

public interface FunctionSpec<T> {

    Class<T> returnType();
    
    List<Class<?>> paramTypes();

	boolean isVarArgs();
    
}
