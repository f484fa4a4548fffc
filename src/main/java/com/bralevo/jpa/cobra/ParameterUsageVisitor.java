/*
 * Walks a query's where tree and records, for each input parameter id, whether it appears as a
 * plain operand or as a like pattern, along with that pattern's escape character.
 * visit(QueryRootNode) is the entry point and returns the filled map. Every other visit returns
 * null and only recurses into child nodes. Entries are created on first sight by parameterUsage,
 * so repeated uses of a parameter update one InputParameterUsage, which throws when like escapes
 * conflict. The map is instance state, so one visitor serves one traversal.
 */
package com.bralevo.jpa.cobra;

import com.bralevo.query.ast.And;
import com.bralevo.query.ast.Comparison;
import com.bralevo.query.ast.FieldPath;
import com.bralevo.query.ast.FunctionApplication;
import com.bralevo.query.ast.InLiteralList;
import com.bralevo.query.ast.InputParameter;
import com.bralevo.query.ast.InputParameterPatternValue;
import com.bralevo.query.ast.LikePattern;
import com.bralevo.query.ast.LikePatternValueVisitor;
import com.bralevo.query.ast.Literal;
import com.bralevo.query.ast.LiteralPrimary;
import com.bralevo.query.ast.Not;
import com.bralevo.query.ast.NullLiteral;
import com.bralevo.query.ast.Or;
import com.bralevo.query.ast.Primary;
import com.bralevo.query.ast.QueryNodeVisitor;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.StaticCondition;
import com.bralevo.query.ast.StringLiteralPatternValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects the {@link InputParameterUsage} of each {@link InputParameter} in a query.
 */
class ParameterUsageVisitor implements QueryNodeVisitor {

	/**
	 * Keyed by parameter id; filled during the traversal and returned by the root visit.
	 */
	private Map<String, InputParameterUsage> parameterUsage = new HashMap<>();

	@Override
	public Object visit(QueryRootNode root) {
		// Only the where clause is traversed.
		root.where.accept(this);
		return parameterUsage;
	}

	@Override
	public Object visit(And and) {
		and.left.accept(this);
		and.right.accept(this);
		return null;
	}

	@Override
	public Object visit(Comparison comparison) {
		comparison.left.accept(this);
		comparison.right.accept(this);
		return null;
	}

	@Override
	public Object visit(LikePattern likePattern) {
		// Pattern values have their own visitor interface; only parameter patterns are recorded,
		// tagged with the escape character of the enclosing like.
		likePattern.pattern.accept(new LikePatternValueVisitor<Void, Void>() {

			@Override
			public Void visit(StringLiteralPatternValue patternValue, Void context) {
				// nothing to record for string literals
				return null;
			}

			@Override
			public Void visit(InputParameterPatternValue patternValue, Void context) {
				parameterUsage(patternValue.pattern.id).usedInLikePattern(likePattern.escapeChar);
				return null;
			}
		}, null);
		return null;
	}

	@Override
	public Object visit(FieldPath fieldPath) {
		return null;
	}

	@Override
	public Object visit(Not not) {
		not.node.accept(this);
		return null;
	}

	@Override
	public Object visit(Or or) {
		or.left.accept(this);
		or.right.accept(this);
		return null;
	}

	@Override
	public <T> Object visit(Literal<T> lit) {
		return null;
	}

	@Override
	public Object visit(StaticCondition cond) {
		return null;
	}

	@Override
	public Object visit(NullLiteral nullLiteral) {
		return null;
	}

	@Override
	public Object visit(InLiteralList inLiteralList) {
		// Visits each list entry so that any parameters inside it are recorded.
		for (LiteralPrimary primary : inLiteralList) {
			primary.accept(this);
		}
		return null;
	}

	@Override
	public Object visit(InputParameter inputParameter) {
		parameterUsage(inputParameter.id).usedNormally();
		return null;
	}

	@Override
	public <T> Object visit(FunctionApplication<T> function) {
		for (Primary arg : function.arguments()) {
			arg.accept(this);
		}
		return null;
	}

	private InputParameterUsage parameterUsage(String paramId) {
		// Get-or-create: the first sighting of an id makes a fresh record, and later usages update
		// that same record.
		InputParameterUsage paramUsage = parameterUsage.get(paramId);
		if (paramUsage == null) {
			paramUsage = new InputParameterUsage(paramId);
			parameterUsage.put(paramId, paramUsage);
		}
		return paramUsage;
	}

}
