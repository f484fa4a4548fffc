/*
 * Right-hand operand of IN: a list of literal primaries that can be iterated, compared by content,
 * and resolved to concrete values using parameter bindings.
 */
package com.bralevo.query.ast;

import com.bralevo.jpa.foundation.Function;
import com.bralevo.jpa.util.ListUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InLiteralList implements ComparisonOperand,
		Iterable<LiteralPrimary> {

	public final List<LiteralPrimary> literals;

	public InLiteralList(List<LiteralPrimary> literals) {
		this.literals = literals;
	}

	@Override
	public Object accept(QueryNodeVisitor visitor) {
		return visitor.visit(this);
	}

	@Override
	public Iterator<LiteralPrimary> iterator() {
		return literals.iterator();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		InLiteralList other = (InLiteralList) obj;
		return literals.equals(other.literals);
	}

	@Override
	public int hashCode() {
		return literals.hashCode();
	}
	
    /**
     * Passes value, bound to the given bindings, to ListUtil.toArray as the per-element mapping;
     * the returned Object is whatever that helper builds.
     */
    public Object toArray(final Map<String, Object> bindings) {
    	return ListUtil.toArray(literals, new Function<Object,Object>() {
			@Override
			public Object apply(Object o) {
    			return value((Primary) o, bindings);
			}
		});
    }
    
    @Override
    public String toString() {
    	return literals.toString();
    }
    
    /**
     * A Literal yields its stored value; any other primary is cast to InputParameter and looked up
     * by id, so an unbound parameter gives null.
     */
    private Object value(Primary primary, Map<String, Object> bindings) {
        if (primary instanceof Literal) {
            return ((Literal) primary).value;
        } else {
        	String paramName = ((InputParameter) primary).id;
            return bindings.get(paramName);
        }
    }

}
