/*
 * Describes a function by its name, return type, parameter types and a varargs flag; the registry
 * creates these and function nodes hold them.
 */
package com.bralevo.query.ast;

import java.util.Arrays;
import java.util.List;

public class FunctionDefinition<T> implements FunctionSpec<T> {

    private final String name;
    private Class<T> returnType;
    private List<Class<?>> paramTypes;
    private boolean isVarArgs;

    public FunctionDefinition(String name, Class<T> returnType, boolean isVarArgs, Class<?> ... paramTypes) {
        this.name = name;
        this.returnType = returnType;
        // The list is fixed-size and backed by the passed array.
        this.paramTypes = Arrays.<Class<?>> asList(paramTypes);
        this.isVarArgs = isVarArgs;
    }

    public boolean isVarArgs() {
		return isVarArgs;
	}
    
    @Override
    public Class<T> returnType() {
        return returnType;
    }

    @Override
    public List<Class<?>> paramTypes() {
        return paramTypes;
    }

    @Override
    public String toString() {
        return name + "(" + paramTypes + ")";
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        @SuppressWarnings("unchecked")
        FunctionDefinition<T> other = (FunctionDefinition<T>) obj;
        // Equality ignores the varargs flag; it compares only the name, the parameter types and
        // the return type.
        return name.equals(other.name) && 
               paramTypes.equals(other.paramTypes) && 
               returnType.equals(other.returnType);
    }
    
    @Override
    public int hashCode() {
        // The hash uses only the name and the parameter types, both of which equals compares, so
        // equal definitions hash alike.
        return name.hashCode() + (31 * paramTypes.hashCode());
    }

}
