/*
 * Base class for an ANTLR parser whose grammar actions call the protected factory methods below to
 * build a JDOQLNode tree. Each factory attaches the current ParserContext to its node. Clause
 * nodes (select, from, where, group by, having, order by) are also registered on that context, as
 * are entities, parameters, variables, joins and fetch joins. setJMD must run first to create the
 * root context. prepareSubQuery and createSubQuery push and pop a child context, so the nodes of a
 * nested query bind to their own context.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.metadata.ModelMetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * Handle all the parsing of a JDOQL query via the functions provided here.
 */
public abstract class BaseParser extends Parser {

    /**
     * Maps comparison operator text to the integer code passed to ComparisonNode. Synonyms share a
     * code: "==" and "=" both give 1, and "<>" and "!=" both give 6.
     */
    private Map signMap;

    /**
     * Context of the query being parsed now. Every factory attaches it to the nodes it builds, and
     * while a sub query is open it is replaced by the child context.
     */
    private ParserContext parserContext;

    /**
     * Context that was current before the latest prepareSubQuery; createSubQuery moves it to the
     * parent of the context it restores.
     */
    private ParserContext previousContext;

    /**
     * Both constructors fill signMap, so createComparisonNode works whichever ANTLR constructor
     * the generated parser calls.
     */
    public BaseParser(TokenStream input) {
        super(input);
        signMap = new HashMap();
        initSignMap();
    }

    public BaseParser(TokenStream input, RecognizerSharedState state) {
        super(input, state);
        signMap = new HashMap();
        initSignMap();
    }

    /**
     * Must be called before parsing. Until then parserContext is null, and factories that register
     * on it, such as createSelectNode, throw NullPointerException. Calling it again starts a fresh
     * root context and drops everything recorded so far.
     */
    public void setJMD(ModelMetaData aJMD) {
        parserContext = new ParserContext(aJMD);
    }

    /**
     * Codes 3 and 5, the entries for ">=" and "<=", are also used directly by createBetweenNode.
     */
    private void initSignMap() {
        signMap.put("==", new Integer(1));
        signMap.put("=", new Integer(1));
        signMap.put(">", new Integer(2));
        signMap.put(">=", new Integer(3));
        signMap.put("<>", new Integer(6));
        signMap.put("!=", new Integer(6));
        signMap.put("<", new Integer(4));
        signMap.put("<=", new Integer(5));
    }

    /**
     * Returns whichever context is in effect, which is the sub query's own context while one is
     * open.
     */
    public ParserContext getParserContext() {
        return parserContext;
    }

    /**
     * Hook for processing after all the components of the select clause are
     * processed.
     */
    protected void postProcessContext() {
    }

    /**
     * Wraps the operand in a PrefixNode that stores the operator token's text.
     */
    protected Object createPrefixNode(Object operatorNode, Token operator) {
        PrefixNode pn = new PrefixNode(operator.getText());
        pn.addNode((JDOQLNode)operatorNode);
        pn.setContext(parserContext);
        return pn;
    }

    /**
     * Children keep the order of expressions. The node is also stored as the context's select
     * clause.
     */
    protected Object createSelectNode(int line, int column, boolean distinct, List expressions) {
        SelectNode node = new SelectNode(distinct);
        for (int i = 0; i < expressions.size(); i++) {
            node.addNode((JDOQLNode)expressions.get(i));
        }
        node.setPosition(line, column);
        node.setContext(parserContext);
        parserContext.setSelectNode(node);
        return node;
    }

    /**
     * Builds a single-segment path; createLinkedPathNode splits a dotted name into a chain
     * instead.
     */
    protected Object createPathNode(int line, int column, String variable) {
        PathNode node = new PathNode(variable);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    /**
     * The aliased expression becomes the only child of the AliasNode.
     */
    protected Object createAliasNode(String aliasName, JDOQLNode parent) {
        AliasNode aliasNode = new AliasNode(aliasName);
        aliasNode.addNode(parent);
        aliasNode.setContext(parserContext);
        return aliasNode;
    }

    protected Object createCastNode(String cast, JDOQLNode child) {
        CastNode cn = new CastNode(cast);
        cn.addNode(child);
        cn.setContext(parserContext);
        return cn;        
    }

    /**
     * Returns a bare ContextNode with no context or position set; createOrderNode uses it to wrap
     * each order item.
     */
    protected Object createContextMarker() {
        return new ContextNode();
    }

    /**
     * Splits on dots into a chain where each PathNode is the single child of the one before it,
     * and returns the first. "this.address.city" gives this -> address -> city. StringTokenizer
     * skips empty segments, and an empty string returns null.
     */
    protected Object createLinkedPathNode(String variable) {
        StringTokenizer st = new StringTokenizer(variable, ".");
        PathNode root = null;
        PathNode parent = null;
        while (st.hasMoreTokens()) {
            PathNode pn = new PathNode(st.nextToken());
            pn.setContext(parserContext);
            if (root == null) {
                root = pn;
                parent = pn;
            } else {
                parent.addNode(pn);
                parent = pn;
            }
        }
        return root;
    }

    /**
     * Builds the same chain from a list of String segments. An empty list returns null, and a
     * non-String element fails the cast.
     */
    protected Object createLinkedPathNode(List names) {
        PathNode root = null;
        PathNode parent = null;
        for (int i = 0; i < names.size(); i++) {
            String s = (String)names.get(i);
            PathNode pn = new PathNode(s);
            pn.setContext(parserContext);
            if (root == null) {
                root = pn;
                parent = pn;
            } else {
                parent.addNode(pn);
                parent = pn;
            }
        }
        return root;
    }

    protected Object createNavNode(JDOQLNode ln, JDOQLNode rn) {
        NavNode nn = new NavNode();
        nn.addNode(ln);
        nn.addNode(rn);
        nn.setContext(parserContext);
        return nn;
    }

    protected Object createVariableAccessNode(int line, int column, String identifier) {
        VariableAccessNode node = new VariableAccessNode(identifier);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    /**
     * The token is upper-cased so "count" or "Count" matches AggregateNode.TYPE_COUNT; the
     * aggregated expression becomes the only child.
     */
    protected Object createAggregateNode(int line, int column, boolean distinct, String token, Object pathNode) {
        AggregateNode node = new AggregateNode(token.toUpperCase(), distinct);
        node.addNode((JDOQLNode)pathNode);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    /**
     * Registers the node as the context's from clause; entities are added separately through
     * createEntityNode.
     */
    protected Object createFromNode(int line, int column, String entityName) {
        FromNode node = new FromNode();
        node.setPosition(line, column);
        node.setContext(parserContext);
        parserContext.setFromNode(node);
        return node;
    }

    /**
     * A non-null ref is recorded as a variable first, on both paths. Inside a sub query, meaning
     * the context has a parent, a name beginning with "this" is split into a PathNode chain and
     * wrapped in an EntityPathNode. That node is returned without being added to the entity list
     * and without a context or position. Every other name becomes an EntityNode registered on the
     * current context.
     */
    protected Object createEntityNode(int line, int column, String name, String ref) {
        if (ref != null) {
            VarStruct vs = new VarStruct(1, ref);
            parserContext.addVariable(vs);
        }
        if (parserContext.getParentContext() != null) {
            if (name.startsWith("this")) {
                PathNode node = (PathNode) createLinkedPathNode(name);
                EntityPathNode epn = new EntityPathNode(name, ref);
                epn.addNode(node);
                return epn;
            }
            
        }
        EntityNode node = new EntityNode(name, ref);
        parserContext.addEntity(node);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    /**
     * The single child holds the whole filter expression; the node is stored as the context's
     * where clause.
     */
    protected Object createWhereNode(int line, int column, Object childNode) {
        WhereNode node = new WhereNode();
        node.addNode((JDOQLNode)childNode);
        node.setPosition(line, column);
        node.setContext(parserContext);
        parserContext.setWhereNode(node);
        return node;
    }

    /**
     * A null or empty map leaves whatever parameters the context already holds.
     */
    protected void declareParams(Map params) {
        if (params != null && !params.isEmpty()) {
            parserContext.setDeclaredParams(params);
        }
    }

    /**
     * Same rule for declared variables: null or empty input changes nothing.
     */
    protected void declareVariables(Map params) {
        if (params != null && !params.isEmpty()) {
            parserContext.setDeclaredVars(params);
        }
    }

    /**
     * The left operand becomes child 0 and the right child 1; createAndNode uses the same layout.
     */
    protected Object createOrNode(int line, int column, Object left, Object right) {
        OrNode node = new OrNode();
        node.addNode((JDOQLNode)left);
        node.addNode((JDOQLNode)right);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    protected Object createAndNode(int line, int column, Object left, Object right) {
        AndNode node = new AndNode();
        node.addNode((JDOQLNode)left);
        node.addNode((JDOQLNode)right);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    protected Object createNotNode(int line, int column, Object childNode) {
        NotNode node = new NotNode();
        node.addNode((JDOQLNode)childNode);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    protected Object createBooleanLiteralNode(int line, int column, Boolean value) {
        BooleanLiteralNode node = new BooleanLiteralNode(value);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    protected Object createStringLiteralNode(int line, int column, String value) {
        StringLiteralNode node = new StringLiteralNode(value);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    /**
     * Null literals are built as a StringLiteralNode with an explicit type argument, unlike
     * createStringLiteralNode, which uses the one-argument constructor.
     */
    protected Object createNullLiteralNode(int line, int column, String value) {
        StringLiteralNode node = new StringLiteralNode(value, 8);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    protected Object createIntegerLiteralNode(int line, int column, String value) {
        IntegerLiteralNode node = new IntegerLiteralNode(value);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    protected Object createFloatingPointLiteralNode(int line, int column, String value) {
        FloatingPointLiteralNode node = new FloatingPointLiteralNode(value);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    /**
     * Operands become children in left, right order. op is stored as given, and no source position
     * is set.
     */
    protected Object createAddNode(String op, Object left, Object right) {
        AddNode node = new AddNode(op);
        node.addNode((JDOQLNode)left);
        node.addNode((JDOQLNode)right);
        node.setContext(parserContext);
        return node;
    }

    protected Object createMultiplicativeNode(String op, Object left, Object right) {
        MultiplicativeNode node = new MultiplicativeNode(op);
        node.addNode((JDOQLNode)left);
        node.addNode((JDOQLNode)right);
        node.setContext(parserContext);
        return node;
    }

    protected Object createComparisonNode(
            int line,
            int column,
            String sign,
            Object left,
            Object right) {
        // Looks sign up in signMap, so "!=" gives code 6. For a sign missing from the map, get
        // returns null and intValue throws NullPointerException.
        ComparisonNode node = new ComparisonNode(((Integer)signMap.get(sign)).intValue());
        node.addNode((JDOQLNode)left);
        node.addNode((JDOQLNode)right);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    /**
     * Delegates to createCollectionContainsNode, so an association path and a contains clause
     * register the same kind of variable.
     */
    protected Object createAssociationPathNode(PathNode pn, String varName) {
        return createCollectionContainsNode(pn, varName);
    }

    protected Object createCollectionContainsNode(PathNode pn, String varName) {
        // Binds varName to the path pn as a context variable. No tree node is built, and callers
        // receive null.
        parserContext.addVariable(new VarStruct(2, varName, pn));
        return null;
    }

    protected Object createJoinNode(int line,
                                    int column,
                                    boolean left,
                                    boolean outer,
                                    boolean inner,
                                    Object n,
                                    String id) {
        // Records the joined expression under id as a context variable and returns null rather
        // than a node.
        parserContext.addVariable(new VarStruct(-1, id, (JDOQLNode) n));
        return null;
    }

    protected Object createFetchJoinNode(int line,
                                    int column,
                                    boolean left,
                                    boolean outer,
                                    boolean inner,
                                    Object n) {        
        // Stores a FetchJoinNode wrapping the expression on the context; nothing is returned for
        // the tree.
        parserContext.addFetchJoin(new FetchJoinNode((JDOQLNode)n));
        return null;
    }

    protected Object createParameterNode(int line, int column, String name) {
        ParameterNode node = new ParameterNode(name);
        node.setPosition(line, column);
        node.setContext(parserContext);
        // Each new ParameterNode is registered on the context as well as returned.
        parserContext.addParameter(node);
        return node;
    }

    protected Object createBetweenNode(
            int line,
            int column,
            boolean not,
            Object left,
            Object start,
            Object end) {
        // Expands into an AndNode of two comparisons using codes 3 and 5, which signMap gives to
        // ">=" and "<=", so both bounds are inclusive: "x between 1 and 10" becomes (x >= 1) and
        // (x <= 10). The same left object is a child of both comparisons.
        ComparisonNode greaterThanNode = new ComparisonNode(3);
        greaterThanNode.addNode((JDOQLNode)left);
        greaterThanNode.addNode((JDOQLNode)start);
        greaterThanNode.setContext(parserContext);
        ComparisonNode smallerThanNode = new ComparisonNode(5);
        smallerThanNode.addNode((JDOQLNode)left);
        smallerThanNode.addNode((JDOQLNode)end);
        smallerThanNode.setContext(parserContext);
        AndNode andNode = new AndNode();
        andNode.addNode(greaterThanNode);
        andNode.addNode(smallerThanNode);
        andNode.setContext(parserContext);
        // The not flag stays on the BetweenNode and is not applied to the AndNode below it.
        BetweenNode betweenNode = new BetweenNode(not);
        betweenNode.addNode(andNode);
        betweenNode.setPosition(line, column);
        betweenNode.setContext(parserContext);
        return betweenNode;
    }

    protected Object createLikeNode(
            int line,
            int column,
            boolean not,
            Object left,
            Object right,
            String escape) {
        // Keeps the negation flag and escape text on the node; left is child 0 and the pattern
        // expression right is child 1.
        LikeNode node = new LikeNode(not, escape);
        node.addNode((JDOQLNode)left);
        node.addNode((JDOQLNode)right);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    protected Object createInNode(int line, int column, boolean not, Object path, List inItems) {
        InExpressionNode inNode = new InExpressionNode(line, column, (PathNode)path, not, inItems);
        // The type of the first item picks the layout, and an empty inItems throws
        // IndexOutOfBoundsException. A parameter or sub query in first place is added alone as the
        // value node.
        if (inItems.get(0) instanceof ParameterNode) {
            inNode.addNode((JDOQLNode)inItems.get(0));
        } else if (inItems.get(0) instanceof SubQueryNode) {
            inNode.addNode((JDOQLNode)inItems.get(0));
        } else {
            // Otherwise every item is cast to LiteralNodeAbs. Non-null values are collected in
            // order, so literals 1, 2, null, 3 give values [1, 2, 3].
            List values = new ArrayList();
            // The type comes from item 0 only, and keeps this starting value when item 0 is null.
            int type = 1;
            for (int i = 0; i < inItems.size(); i++) {
                LiteralNodeAbs ln = (LiteralNodeAbs) inItems.get(i);
                if (ln != null) {
                    values.add(ln.getValue());
                    if (i == 0) {
                        type = ln.getType();
                    }
                }
            }
            inNode.addNode(new LiteralInExpression(values, type));
        }
        // The path is added after the value node, so it is always child 1.
        inNode.addNode((JDOQLNode) path);
        return inNode;
    }

    protected Object createMemberOfNode(int line,
                                        int column,
                                        String methodName,
                                        JDOQLNode pathNode,
                                        JDOQLNode mp) {
        // The method name is stored on the node, with the path as child 0 and the member
        // expression as child 1.
        MethodExpNode node = new MethodExpNode(methodName);
        node.addNode(pathNode);
        node.addNode(mp);
        return node;
    }

    protected Object createIsNode(int line,
                                  int column,
                                  boolean not,
                                  Object left,
                                  String value) {
        // Keeps the not flag and the tested value text; the tested expression is the only child.
        IsNode node = new IsNode(not, value);
        node.addNode((JDOQLNode)left);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    protected Object createOperatorNode(
            int line,
            int column,
            Object left,
            Object right,
            String operator) {
        return null;
    }

    protected Object createUnaryExpressionNode(
            int line,
            int column,
            Object expression,
            String sign) {
        return null;
    }

    protected Object createGroupByNode(int line, int column, List expressions) {
        // Group-by expressions become children in order, and the node is stored as the context's
        // group-by clause.
        GroupByNode node = new GroupByNode();
        for (int i = 0; i < expressions.size(); i++) {
            node.addNode((JDOQLNode)expressions.get(i));
        }
        node.setPosition(line, column);
        node.setContext(parserContext);
        parserContext.setGroupByNode(node);
        return node;
    }

    protected Object createHavingNode(int line, int column, Object child) {
        // The having condition is the only child; the node is stored as the context's having
        // clause.
        HavingNode node = new HavingNode();
        node.addNode((JDOQLNode)child);
        node.setPosition(line, column);
        node.setContext(parserContext);
        parserContext.setHavingNode(node);
        return node;
    }

    protected Object createOrderByNode(int line, int column, List expressions) {
        // Elements are only cast to JDOQLNode, so the ContextNode wrappers returned by
        // createOrderNode go in as they are.
        OrderByNode node = new OrderByNode();
        for (int i = 0; i < expressions.size(); i++) {
            node.addNode((JDOQLNode)expressions.get(i));
        }
        node.setPosition(line, column);
        node.setContext(parserContext);
        parserContext.setOrderByNode(node);
        return node;
    }

    protected Object createOrderNode(int line, int column, Object expression, String token) {
        // Each order item is returned inside a fresh ContextNode marker rather than on its own.
        ContextNode n = (ContextNode)createContextMarker();
        // Only "descending" or "desc", in any case, sorts descending. Any other token, null
        // included, gives ascending.
        OrderItemNode node = new OrderItemNode(!"descending".equalsIgnoreCase(token)
                && !"desc".equalsIgnoreCase(token));
        node.addNode((JDOQLNode)expression);
        node.setPosition(line, column);
        node.setContext(parserContext);
        n.addNode(node);
        return n;
    }

    protected void prepareSubQuery() {
        // Each prepareSubQuery must be matched by a later createSubQuery; nesting is restored
        // through the parent context.
        previousContext = parserContext;
        // The child context shares the parent's metadata and keeps a link to it, which
        // createSubQuery follows to restore state.
        parserContext = new ParserContext(previousContext.getJmd(), previousContext);
        // The parent also records the new context as its sub query.
        previousContext.setSubQuery(parserContext);
    }

    protected Object createSubQuery() {
        // Pops one level: the parent becomes current again, and previousContext moves to the
        // parent's own parent, which is null once back at the root.
        parserContext = parserContext.getParentContext();
        previousContext = parserContext.getParentContext();
        return new SubQueryNode(null);
    }

    protected ExistsNode createExistsNode(Object sq) {
        return new ExistsNode();
    }

    protected String resolveStringLiteral(String value) {
        // Drops the first and last characters, so "'abc'" gives "abc". A value shorter than two
        // characters throws StringIndexOutOfBoundsException.
        return value.substring(1, value.length()-1);
    }
}
