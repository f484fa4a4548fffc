/*
 * Callbacks through which parse-tree nodes become query nodes. processContext and
 * processSubContext call begin with the context and the ParserBase being filled, the compiler or a
 * SubQuery, then node callbacks through processNodes, then getParamNodes for the outer query, and
 * end last. A callback may return null, and the node's children then attach to the nearest
 * converted ancestor.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.Node;
import com.bralevo.core.jdo.query.ParamNode;
import com.bralevo.core.jdo.query.ParserBase;

public interface JDOQLVisitor {

    void begin(ParserContext context, ParserBase parser);

    Node onSelect(SelectNode node);

    Node onAggregate(AggregateNode node);

    Node onFrom(FromNode node);

    Node onWhere(WhereNode node);

    Node onEntity(EntityNode node);

    Node onPath(PathNode node);

    Node onParameter(ParameterNode node);

    Node onComparison(ComparisonNode node);

    Node onAnd(AndNode node);

    Node onOr(OrNode node);

    Node onBooleanLiteral(BooleanLiteralNode node);

    Node onStringLiteral(StringLiteralNode node);

    Node onIntegerLiteral(IntegerLiteralNode node);

    Node onFloatingPointLiteral(FloatingPointLiteralNode node);

    Node onInExpression(InExpressionNode node);

    Node onLiteralInExpression(LiteralInExpression node);

    Node onLikeNode(LikeNode node);

    Node onSubQuery(SubQueryNode node);

    Node onExistsNode(ExistsNode node);

    Node onBetweenNode(BetweenNode node);

    Node onIsNode(IsNode node);

    Node onMemberOfNode(MemberOfNode node);

    Node onMethodExpNode(MethodExpNode node);

    Node onOrderByNode(OrderByNode node);

    Node onOrderItemNode(OrderItemNode node);

    Node onGroupByNode(GroupByNode node);

    Node onHavingNode(HavingNode node);

    Node onFetchJoinNod(FetchJoinNode node);

    void end();

    ParamNode[] getParamNodes();

    Node onAddNode(AddNode node);

    Node onMultiplicativeNode(MultiplicativeNode node);

    Node onPrefixNode(PrefixNode node);

    Node onAliasNode(AliasNode node);

    Node onCastNode(final CastNode node);

    Node onNavNode(NavNode node);

	Node onContextNode(ContextNode node);

	/**
	 * processSubContext calls this with true before begin, marking the visitor as converting a
	 * subquery.
	 */
	void setSubQuery(boolean isSubQuery);

	Node onEntityPath(EntityPathNode node);


}
