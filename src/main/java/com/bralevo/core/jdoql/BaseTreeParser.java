/*
 * Supplies the node-building actions an ANTLR tree grammar calls while walking a parsed JDOQL
 * query. Most create methods wrap their arguments in a JDOQLNode subclass, add the children in
 * argument order, set the source position and the current ParserContext, and return the node as
 * Object for the grammar to place in its tree. Clause nodes, entities, parameters, variables and
 * fetch joins are also recorded on that context, which callers read back through getParserContext.
 * Sub queries swap in a child context between prepareSubQuery and createSubQuery, so everything
 * built in between is recorded on the inner context.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.metadata.ModelMetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.TreeNodeStream;
import org.antlr.runtime.tree.TreeParser;

public abstract class BaseTreeParser extends TreeParser {

    /**
     * Maps each comparison spelling to a ComparisonNode code; "==" and "=" both give EQUAL and
     * "<>" and "!=" both give NOT_EQUAL, so eight spellings share six codes.
     */
    private Map signMap = new HashMap();

    /**
     * Context that each new node is tied to and that clause nodes are registered on;
     * prepareSubQuery and createSubQuery swap it out and back.
     */
    private ParserContext parserContext;
    /**
     * Context of the query that encloses the current one; it is null at the top level.
     */
    private ParserContext previousContext;
    /**
     * Stack holding one saved previousContext value per open sub query level, so nested levels can
     * be unwound in order.
     */
    private List previousContexts = new ArrayList();


    public BaseTreeParser(TreeNodeStream tokenStream) {
        super(tokenStream);
        initSignMap();
        // Without metadata the context is built with a null ModelMetaData; the other constructor
        // passes its metadata on.
        parserContext = new ParserContext(null);        
    }

    public BaseTreeParser(TreeNodeStream tokenStream, ModelMetaData jmd) {
        super(tokenStream);
        initSignMap();
        parserContext = new ParserContext(jmd);        
    }


    /**
     * Both constructors call this before any node is built, because createComparisonNode looks
     * signs up in this map.
     */
    private void initSignMap() {
        signMap.put("==", new Integer(ComparisonNode.EQUAL));
        signMap.put("=", new Integer(ComparisonNode.EQUAL));
        signMap.put(">", new Integer(ComparisonNode.GREATER));
        signMap.put(">=", new Integer(ComparisonNode.GREATER_OR_EQUAL));
        signMap.put("<>", new Integer(ComparisonNode.NOT_EQUAL));
        signMap.put("!=", new Integer(ComparisonNode.NOT_EQUAL));
        signMap.put("<", new Integer(ComparisonNode.SMALLER));
        signMap.put("<=", new Integer(ComparisonNode.SMALLER_OR_EQUAL));
    }

    public ParserContext getParserContext() {
        return parserContext;
    }

    /**
     * Post processes the parsed context.
     * Sub classes should implement this if needed.
     */
    protected void postProcessContext() {
    };


    /*****************************************
     *          QUERY NODES
     ****************************************/

    protected Object createPrefixNode(Object node, Token t) {
        // The prefix token's text is stored on the node and the operand becomes its only child; no
        // position is set.
        PrefixNode pn = new PrefixNode(t.getText());
        pn.addNode((JDOQLNode)node);
        pn.setContext(parserContext);
        return pn;
    }


    /**
     * Children keep list order; an empty list gives a select node with no children.
     */
    protected Object createSelectNode(int line, int column, boolean distinct, List expressions) {
        SelectNode node = new SelectNode(distinct);
        for (int i = 0; i < expressions.size(); i++) {
            node.addNode((JDOQLNode) expressions.get(i));
        }
        node.setPosition(line, column);
        node.setContext(parserContext);

        // Registered on whichever context is current, so a select inside a sub query is recorded
        // on the sub query's context and not on the outer one.
        parserContext.setSelectNode(node);
        return node;
    }

    protected Object createPathNode(int line, int column, String variable) {
        PathNode node = new PathNode(variable);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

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
     * Splits a dotted path into a chain of PathNodes, each the single child of the one before:
     * "a.b.c" returns a, with b under a and c under b. StringTokenizer drops empty pieces, so
     * "a..b" chains only a and b, and a string with no pieces returns null.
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

    protected Object createNavNode(JDOQLNode ln, JDOQLNode rn) {
        return null;
    }

    protected Object createVariableAccessNode(int line, int column, String identifier) {
        VariableAccessNode node = new VariableAccessNode(identifier);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    protected Object createAggregateNode(int line, int column, boolean distinct, String token, Object pathNode) {
        // The aggregate name is upper-cased, e.g. "count" becomes "COUNT"; a null token throws
        // NullPointerException.
        AggregateNode node = new AggregateNode(token.toUpperCase(), distinct);
        node.addNode((JDOQLNode) pathNode);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    protected Object createFromNode(int line, int column, String entityName) {
        FromNode node = new FromNode();
        node.setPosition(line, column);
        node.setContext(parserContext);

        // Recorded on the current context like the other clause nodes; entities are registered
        // separately through createEntityNode.
        parserContext.setFromNode(node);
        return node;
    }

    protected Object createEntityNode(int line, int column, String name, String ref) {
        EntityNode node = new EntityNode(name, ref);

        // Each entity is added to the context as well as returned for the tree.
        parserContext.addEntity(node);

        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    protected Object createWhereNode(int line, int column, Object childNode) {
        WhereNode node = new WhereNode();
        node.addNode((JDOQLNode)childNode);
        node.setPosition(line, column);
        node.setContext(parserContext);

        parserContext.setWhereNode(node);
        return node;
    }

    /**
     * Children are added left then right, so their order follows the operands in the source.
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
        node.addNode((JDOQLNode) left);
        node.addNode((JDOQLNode) right);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    protected Object createNotNode(int line, int column, Object childNode) {
        NotNode node = new NotNode();
        node.addNode((JDOQLNode) childNode);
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

    protected Object createNullLiteralNode(int line, int column, String value) {
        // Null literals reuse StringLiteralNode with an explicit type code, not the one-argument
        // constructor used for strings.
        StringLiteralNode node = new StringLiteralNode(value, 8);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    protected Object createIntegerLiteralNode(int line, int column, String value) {
        // The literal stays as source text; no number is parsed here, so an out-of-range value is
        // not detected at this point.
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

    protected Object createAddNode(String op, Object left, Object right) {
        // The operator text is stored as given; arithmetic nodes get no position.
        AddNode node = new AddNode(op);
        node.addNode((JDOQLNode) left);
        node.addNode((JDOQLNode) right);
        node.setContext(parserContext);
        return node;
    }

    protected Object createMultiplicativeNode(String op, Object left, Object right) {
        MultiplicativeNode node = new MultiplicativeNode(op);
        node.addNode((JDOQLNode) left);
        node.addNode((JDOQLNode) right);
        node.setContext(parserContext);
        return node;
    }

    protected Object createComparisonNode(int line, int column, String sign, Object left, Object right) {
        // For "!=" the node gets NOT_EQUAL (6); a sign missing from the map makes get return null
        // and the intValue call then throws NullPointerException.
        ComparisonNode node = new ComparisonNode(((Integer) signMap.get(sign)).intValue());
        node.addNode((JDOQLNode) left);
        node.addNode((JDOQLNode) right);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    protected Object createAssociationPathNode(PathNode pn, String varName) {
        // Delegates unchanged to createCollectionContainsNode.
        return createCollectionContainsNode(pn, varName);
    }

    protected Object createCollectionContainsNode(PathNode pn, String varName) {
        // No tree node is built: the path is registered as a context variable under varName and
        // null goes back to the grammar.
        parserContext.addVariable(new VarStruct(2, varName, pn));
        return null;
    }

    protected Object createJoinNode(int line, int column, boolean left, boolean outer, boolean inner, Object n, String id) {
        // Records the joined path as a context variable named by id and returns null; the join
        // kind flags and position play no part here.
        parserContext.addVariable(new VarStruct(-1, id, (JDOQLNode) n));
        return null;
    }

    protected Object createFetchJoinNode(int line, int column, boolean left, boolean outer, boolean inner, Object n) {
        // The fetch join is kept only on the context, wrapped in a FetchJoinNode, and null is
        // returned.
        parserContext.addFetchJoin(new FetchJoinNode((JDOQLNode) n));
        return null;
    }

    protected Object createParameterNode(int line, int column, String name) {
        ParameterNode node = new ParameterNode(name);
        node.setPosition(line, column);
        node.setContext(parserContext);

        // The same node instance is both added to the context and placed in the tree.
        parserContext.addParameter(node);
        return node;
    }

    protected Object createBetweenNode(int line, int column, boolean not, Object left, Object start, Object end) {

        // Rewrites "x BETWEEN a AND b" as a BetweenNode over an AND of x >= a and x <= b; NOT
        // BETWEEN leaves the comparisons unchanged and only sets the flag on the BetweenNode.
        ComparisonNode greaterThanNode = new ComparisonNode(ComparisonNode.GREATER_OR_EQUAL);
        greaterThanNode.addNode((JDOQLNode) left);
        greaterThanNode.addNode((JDOQLNode) start);
        greaterThanNode.setContext(parserContext);

        ComparisonNode smallerThanNode = new ComparisonNode(ComparisonNode.SMALLER_OR_EQUAL);
        // The same left node instance becomes a child of both comparisons.
        smallerThanNode.addNode((JDOQLNode) left);
        smallerThanNode.addNode((JDOQLNode) end);
        smallerThanNode.setContext(parserContext);

        AndNode andNode = new AndNode();
        andNode.addNode(greaterThanNode);
        andNode.addNode(smallerThanNode);
        andNode.setContext(parserContext);

        BetweenNode betweenNode = new BetweenNode(not);
        betweenNode.addNode(andNode);
        // Only the outer BetweenNode gets a position; the generated comparisons and the AND have
        // none.
        betweenNode.setPosition(line, column);
        betweenNode.setContext(parserContext);
        return betweenNode;
    }

    protected Object createLikeNode(int line, int column, boolean not, Object left, Object right, String escape) {
        LikeNode node = new LikeNode(not, escape);
        node.addNode((JDOQLNode) left);
        node.addNode((JDOQLNode) right);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    protected Object createInNode(int line, int column, boolean not, Object path, List inItems) {
        InExpressionNode inNode = new InExpressionNode(line, column, (PathNode)path, not, inItems);
        // An empty inItems list throws IndexOutOfBoundsException here. If the first item is a
        // parameter or a sub query, only that item becomes the value child and any later items are
        // not added.
        if (inItems.get(0) instanceof ParameterNode) {
            inNode.addNode((JDOQLNode)inItems.get(0));
        } else  if (inItems.get(0) instanceof SubQueryNode) {
            inNode.addNode((JDOQLNode)inItems.get(0));
        } else {
            // Literal list: each item is cast to LiteralNodeAbs, so a non-literal throws
            // ClassCastException, and null items are skipped. The type comes from the first item
            // and stays 1 if that item is null; e.g. integer literals 3 and 7 give values "3" and
            // "7" with type 5.
            List values = new ArrayList();
            int type = 1;
            for (int i = 0; i < inItems.size(); i++) {
                LiteralNodeAbs ln = (LiteralNodeAbs) inItems.get(i);
                if (ln != null) {
                    values.add(ln.getValue());

                    if (i == 0) { //   get type
                        type = ln.getType();
                    }
                }                
            }
            inNode.addNode(new LiteralInExpression(values, type));
        }
        // The path is added after the value child.
        inNode.addNode((JDOQLNode)path);
        return inNode;
    }

    protected Object createMemberOfNode(int line, int column, String methodName, PathNode pathNode, JDOQLNode mp) {
        MethodExpNode node = new MethodExpNode(methodName);
        // The path becomes the first child and the member operand the second.
        node.addNode(pathNode);
        node.addNode(mp);
        return node;
    }

    protected Object createIsNode(int line, int column, boolean not, Object left, String value) {
        // The token after IS is stored as given and not turned into a code.
        IsNode node = new IsNode(not, value);
        node.addNode((JDOQLNode)left);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }


    protected Object createOperatorNode(int line, int column, Object left, Object right, String operator) {
        return null;
    }

    protected Object createUnaryExpressionNode(int line, int column, Object expression, String sign) {
        return null;
    }

    protected Object createGroupByNode(int line, int column, List expressions) {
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
        HavingNode node = new HavingNode();
        node.addNode((JDOQLNode)child);
        node.setPosition(line, column);
        node.setContext(parserContext);
        parserContext.setHavingNode(node);
        return node;
    }

    protected Object createOrderByNode(int line, int column, List expressions) {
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
        // False only for "descending" or "desc", in any case; any other token, or null, gives true.
        OrderItemNode node = new OrderItemNode(!"descending".equalsIgnoreCase(token)
                && !"desc".equalsIgnoreCase(token));
        node.addNode((JDOQLNode)expression);
        node.setPosition(line, column);
        node.setContext(parserContext);
        return node;
    }

    // Switches to a fresh context for the sub query, linked to the current one.
    protected void prepareSubQuery() {
        // Must be paired with createSubQuery; enclosing levels are kept in previousContexts, so
        // sub queries may nest.
        previousContexts.add(previousContext);
        // Trace for one level: null is pushed, previousContext becomes the outer context and
        // parserContext a new inner one; createSubQuery undoes these steps in reverse.
        previousContext = parserContext;
        // The inner context shares the outer metadata and keeps a link to the outer context, and
        // the outer context is then told about its sub query.
        parserContext = new ParserContext(previousContext.getJmd(),  previousContext);
        previousContext.setSubQuery(parserContext);

    }

    // Restores the outer query context.
    protected Object createSubQuery() {
        // Without a matching prepareSubQuery, parserContext becomes the top-level previousContext,
        // which is null, and remove(-1) on the empty stack then throws IndexOutOfBoundsException.
        parserContext = previousContext;
        previousContext = (ParserContext) previousContexts.remove(previousContexts.size() - 1);
        return new SubQueryNode(null);
    }

    protected ExistsNode createExistsNode(Object sq) {
        return new ExistsNode();
    }

    /*****************************************
     *          COMMON
     ****************************************/

    protected String resolveStringLiteral(String value) {
        // Drops the first and last characters, e.g. the quotes of "'abc'", giving "abc"; input
        // shorter than two characters throws StringIndexOutOfBoundsException.
        return value.substring(1, value.length()-1);
    }

    /**
     * Builds the same child chain as createLinkedPathNode, but from the tree's children: children
     * a, b, Item give a with b under it and Item under b. No context is set, and a tree with no
     * children gives null.
     */
    protected PathNode createTypeName(CommonTree ct) {
        PathNode root = null;
        PathNode parent = null;
        for (int i = 0; i < ct.getChildCount(); i++) {
            PathNode pn = new PathNode(ct.getChild(i).getText());
            if (root == null) {
                root = pn;
            } else {
                parent.addNode(pn);
            }
            parent = pn;
        }
        return root;
    }

    protected String createEntityName(CommonTree ct) {
        // Joins the string form of each child with dots, e.g. children a, b, Item give "a.b.Item";
        // a tree with no children gives an empty string.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ct.getChildCount(); i++) {
            if (i != 0) {
                sb.append(".");
            }
            sb.append(ct.getChild(i));
        }
        return sb.toString();
    }

    

}
