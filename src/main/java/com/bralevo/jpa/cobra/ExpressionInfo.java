/*
 * Pairs a translated sub-expression with the set of collection variables it references, so both
 * travel together. The varargs constructor copies the given variables into a new HashSet.
 */
package com.bralevo.jpa.cobra;

import com.bralevo.odbms.query.SubExpression;
import com.bralevo.query.ast.CollectionVariable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class ExpressionInfo {

	public final SubExpression exp;

	// the collection variables used by the expression
	public final Set<CollectionVariable> vars;

	public ExpressionInfo(SubExpression exp, Set<CollectionVariable> vars) {
		this.exp = exp;
		this.vars = vars;
	}

	public ExpressionInfo(SubExpression exp, CollectionVariable... vars) {
		this(exp, new HashSet<>(Arrays.asList(vars)));
	}
}
