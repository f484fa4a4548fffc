/*
 * Shared base for function-call nodes. It holds the definition from the registry and the argument
 * list, and supplies equality, hashing, printing and generic visitor dispatch. Each subclass adds
 * only its own FunctionApplicationVisitor dispatch.
 */
package com.bralevo.query.ast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class FunctionApplicationBase<T> implements FunctionApplication<T> {

    private FunctionSpec<T> definition;
    private final List<Primary> arguments;
    
    /**
     * Arrays.asList wraps the varargs array rather than copying it; with no arguments, the list is
     * empty.
     */
    public FunctionApplicationBase(FunctionSpec<T> definition, Primary... arguments) {
    	this(definition, Arrays.asList(arguments));
    }
    
    public FunctionApplicationBase(FunctionSpec<T> definition, List<Primary> arguments) {
        this.definition = definition;
        // The list is kept as passed, not copied, so later changes by the caller show through
        // arguments().
        this.arguments = arguments;
    }

    @Override
    public List<Primary> arguments() {
        // Callers get a read-only view; it still reflects changes made to the underlying list.
        return Collections.unmodifiableList(arguments);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // The exact class check keeps different node classes apart; for the argument-less date and
        // time nodes, equality then rests on the definition alone.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        FunctionApplicationBase<?> other = (FunctionApplicationBase<?>) obj;
        return arguments.equals(other.arguments) && 
               definition.equals(other.definition);
    }
    
    @Override
    public int hashCode() {
        return arguments.hashCode() + definition.hashCode(); 
    }
    
    @Override
    public String toString() {
        // Uses the definition's own text, so ABS on a.x prints as ABS([class
        // java.lang.Integer])([a.x]).
        return definition + "(" + arguments + ")";
    }

    @Override
    public Object accept(QueryNodeVisitor visitor) {
        return visitor.visit(this);
    }

	@Override
	public <P, R> R accept(SelectableVisitor<P, R> visitor, P parameter) {
		return visitor.visit(this, parameter);
	}

    @Override
    public FunctionSpec<T> definition() {
        return definition;
    }
    
}
