/*
 * Turns a parsed JDOQL tree into the query node tree, one callback for each kind of JDOQL node.
 * Most callbacks convert their own children by calling JDOQLCompiler.processNodes with this
 * visitor, then return the matching query Node, or null when the clause yields no node. The
 * callbacks share mutable state: `state` is set by the select, from and where callbacks and
 * controls whether onPath resolves anything. `cmd` and `navNodeContext` hold the class metadata
 * that the next path is resolved against. `context` holds variables, entities and the parent
 * query. begin must run before any callback, and parameters gathered along the way are read back
 * with getParamNodes.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.AggregateCountStarNode;
import com.bralevo.core.jdo.query.CastedThisNode;
import com.bralevo.core.jdo.query.CompareOpNode;
import com.bralevo.core.jdo.query.EqualNode;
import com.bralevo.core.jdo.query.FieldNavNode;
import com.bralevo.core.jdo.query.FieldNode;
import com.bralevo.core.jdo.query.GroupingNode;
import com.bralevo.core.jdo.query.LiteralInValueNode;
import com.bralevo.core.jdo.query.LiteralNode;
import com.bralevo.core.jdo.query.MethodNode;
import com.bralevo.core.jdo.query.MultiplyNode;
import com.bralevo.core.jdo.query.Node;
import com.bralevo.core.jdo.query.NotEqualNode;
import com.bralevo.core.jdo.query.OrderNode;
import com.bralevo.core.jdo.query.ParamNode;
import com.bralevo.core.jdo.query.ParserBase;
import com.bralevo.core.jdo.query.PrimaryExprNode;
import com.bralevo.core.jdo.query.ReservedFieldNode;
import com.bralevo.core.jdo.query.ResultNode;
import com.bralevo.core.jdo.query.UnaryNode;
import com.bralevo.core.jdo.query.UnaryOpNode;
import com.bralevo.core.metadata.ClassMetaData;
import com.bralevo.core.metadata.FieldMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the <code>JDOQLVisitor</code> that creates the query
 * node tree for a given JDOQL tree.
 */
public class JDOQLVisitorImpl implements JDOQLVisitor {

    /**
     * Clause markers kept in `state`; onPath builds nodes only while the state is SELECT, FROM or
     * WHERE.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_SELECT = 1;
    public static final int STATE_FROM = 2;
    public static final int STATE_WHERE = 3;

    private ResultNode resultNode;
    private UnaryNode filterNode;
    private GroupingNode groupingNode;
    /**
     * Metadata that single-segment paths are resolved against; onPath fills it from the first
     * entity when empty, and onCastNode overwrites it.
     */
    private ClassMetaData cmd;

    private List orderNodes = new ArrayList();

    /**
     * Every ParamNode created by onParameter or declareParamater, in creation order; repeated
     * names are not merged.
     */
    private List paramNodes = new ArrayList();

    /**
     * Set by begin; onEntity stores the resolved entity metadata on it.
     */
    private ParserBase parser;

    private ParserContext context;

    private int state = STATE_NONE;

    //<ops>
    private Map multiplyOps = new HashMap();

    /**
     * Operator text mapped to the integer code handed to the query AddNode constructor.
     */
    private Map addOps = new HashMap();

    /**
     * Prefix operator codes; code 4 ("!") is also the code onBetweenNode uses to negate.
     */
    private Map unaryOps = new HashMap();

    //</ops>

    private NavNodeContext navNodeContext;

    /**
     * Set through setSubQuery; inside a sub-query, 'this' takes the parent query's metadata and is
     * not treated as a reserved name in multi-segment paths.
     */
    private boolean subQuery;

    /**
     * Fills the three operator tables; for example "%" becomes MultiplyNode code 2, "-" becomes
     * AddNode code 1, and "-" as a prefix becomes unary code 1.
     */
    public JDOQLVisitorImpl() {
        // setup Map for ops , all should same ID across Node classes

        // MultiplyNode
        multiplyOps.put("*", new Integer(0));
        multiplyOps.put("/", new Integer(1));
        multiplyOps.put("%", new Integer(2));

        // AddNode
        addOps.put("+", new Integer(0));
        addOps.put("-", new Integer(1));

        // UnaryNode
        unaryOps.put("~", new Integer(3));
        unaryOps.put("-", new Integer(1));
        unaryOps.put("+", new Integer(2));
        unaryOps.put("!", new Integer(4));

    }

    /**
     * Nearly every callback dereferences context, so this has to be called before any of them.
     */
    public void begin(ParserContext context, ParserBase parser) {
        this.context = context;
        this.parser = parser;
    }

    /**
     * Converts the fetch path and registers the fetch group of the last field on the context; it
     * returns null, so a fetch join adds no query node.
     */
    public Node onFetchJoinNod(FetchJoinNode fetchJoinNode) {
        Node left = JDOQLCompiler.processNodes(null, fetchJoinNode.getFetchJoinNode(), this);

        if(left instanceof FieldNavNode) {
         FieldNavNode fnn = (FieldNavNode) left;
        // need to get the field
        Node leaf;
        // Follows childList to the end of the chain onPath builds, e.g. a.b.c gives FieldNavNode
        // a, then b, then FieldNode c.
        for (leaf = fnn; leaf.childList != null; leaf = leaf.childList) {
        }

        FieldMetaData fmd = ((FieldNode) leaf).fmd;
        if (fmd != null) {
            context.addFetchGroupName(fmd.fetchGroup.getName());
         }
        }
       // field
        else if (left instanceof FieldNode) {
            FieldNode fn = (FieldNode) left;
            if (fn.fmd != null) {
                context.addFetchGroupName(fn.fmd.fetchGroup.getName());
            }

        }
        return null;
    }



    /**
     * Switches on path resolution for the select list and returns an empty ResultNode that carries
     * only the DISTINCT flag.
     */
    public Node onSelect(SelectNode selectNode) {
        state = STATE_SELECT;
        ResultNode node = new ResultNode(null);
        node.setDistinct(selectNode.isDistinct());
        return node;
    }

    /**
     * Converts the single argument, then empties the aggregate's JDOQL children. Codes: SUM 1, AVG
     * 2, COUNT 3, MIN 4, MAX 5; an unrecognised type keeps 0.
     */
    public Node onAggregate(AggregateNode aggregateNode) {
        Node left = JDOQLCompiler.processNodes(null, aggregateNode.getFirstChild(), this);
        aggregateNode.getNodes().clear();
        int type = 0;
        if ("AVG".equalsIgnoreCase(aggregateNode.getType())) {
            type = 2;
        } else if ("COUNT".equalsIgnoreCase(aggregateNode.getType())) {
            // A COUNT whose argument converts to null becomes a count-star node instead of an
            // AggregateNode.
            if (left == null) {
                return new AggregateCountStarNode();
            }
            type = 3;
        } else if ("MAX".equalsIgnoreCase(aggregateNode.getType())) {
            type = 5;
        } else if ("MIN".equalsIgnoreCase(aggregateNode.getType())) {
            type = 4;
        } else if ("SUM".equalsIgnoreCase(aggregateNode.getType())) {
            type = 1;
        }

        return new com.bralevo.core.jdo.query.AggregateNode(left, type);
    }

    /**
     * Enables path resolution for the from clause and returns the converted first child.
     */
    public Node onFrom(FromNode node) {
        state = STATE_FROM;
        return JDOQLCompiler.processNodes(null, node.getFirstChild(), this);

    }

    /**
     * Before the filter is built, each declared variable computes its field metadata. A variable
     * whose field category is 7, 8 or 9 is switched to type 2. An empty UnaryNode is returned as
     * the filter root.
     */
    public Node onWhere(WhereNode selectNode) {
        state = STATE_WHERE;
        // call var mehtod to calulate fmd on each var.
        // bcoz vars may be declared in any order
        Collection vars = context.getVariables().values();
        Iterator iterator = vars.iterator();
        while (iterator.hasNext()) {
            VarStruct varStruct = (VarStruct) iterator.next();
            FieldMetaData fmd = varStruct.calcFmd(this);
            if (fmd != null && (fmd.category == 8 || fmd.category == 7 ||
                    fmd.category == 9)) {
                varStruct.setType(2);
            }
        }
        return new UnaryNode();
    }

    /**
     * Needs a parent context that has a 'this' variable, whose metadata the new local 'this'
     * copies. The path is converted with a fresh navigation context and then walked to its leaf
     * FieldNode. If the path carries a reference naming a declared variable, that variable becomes
     * a candidate typed by the leaf field's element metadata.
     */
    public Node onEntityPath(EntityPathNode entityPathNode) {
        // Reserved Fields  , Let's make is 'this' always , apply naming trick like 'v.name'
        // cmd of this should be that of the parentCtx.

        VarStruct thisVs = new VarStruct(1, "this");
        thisVs.setCmd(context.getParentContext().getVar("this").getCmd());
        context.addVariable(thisVs);

        navNodeContext = new NavNodeContext();
        Node leafRes = null;
        // derive fmd
        Node leaf;
        // leafRes keeps the path's root, which is returned, while leaf moves to the end of the
        // chain.
        for (leaf = leafRes = JDOQLCompiler.processNodes(null, entityPathNode.getFirstChild(), this); leaf.childList != null; leaf = leaf.childList) {
        }

        FieldMetaData fmd = ((FieldNode) leaf).fmd;

        // var check
        if (entityPathNode.getRef() != null) {
            VarStruct vs = context.getVar(entityPathNode.getRef());
            if (vs != null) {
                vs.setCandidateVar(true);
                vs.setCmd(fmd.elementTypeMetaData);
                // make it a candidate var
            }
        }
        // there may be a var decl ie p:persons
        // in this case this var becomes a VarStruct
        return leafRes;

    }

    /**
     * deriveCMD throws for an unknown entity name. At top level, 'this' becomes the candidate
     * variable with the entity's metadata. In a sub-query, 'this' copies the parent's 'this'
     * metadata and is not marked as a candidate. An alias that names a declared variable makes
     * that variable a candidate of the entity type.
     */
    public Node onEntity(EntityNode node) {
        parser.setCmd(deriveCMD(node.getName()));
        node.setCmd(parser.getCmd());

        // this is the candidate cmd, changing for sub-query

        if (!subQuery) {
            VarStruct thisVs = new VarStruct(1, "this");
            thisVs.setCandidateVar(true);
            thisVs.setCmd(node.getCmd());
            context.addVariable(thisVs);
        } else {

            VarStruct thisVs = new VarStruct(1, "this");
            thisVs.setCmd(context.getParentContext().getVar("this").getCmd());
            context.addVariable(thisVs);

        }
        if (node.getRef() != null) {
            VarStruct vs = context.getVar(node.getRef());
            if (vs != null) {
                vs.setCandidateVar(true);
                vs.setCmd(node.getCmd());
            }
        }

        return null;
    }

    /**
     * Returns the first entity's metadata; in a sub-query with no entities it returns null.
     */
    private ClassMetaData getCandidateCmd() {

        if (context.getParentContext() == null) {
            return ((EntityNode) context.getEntitiesList().get(0)).getCmd();
        } else {
            if (!context.getEntitiesList().isEmpty()) {
                return ((EntityNode) context.getEntitiesList().get(0)).getCmd();
            } else {
                context.getParentContext().getCmd();
                return null;
            }
        }
    }

    /**
     * Returns null outside SELECT, FROM and WHERE. One segment gives a ReservedFieldNode or
     * CastedThisNode for 'this', or else a FieldNode looked up on cmd. Several segments give a
     * linked chain whose first link is returned.
     */
    public Node onPath(PathNode node) {
        Node result = null;

        if (state == STATE_WHERE || state == STATE_SELECT || state == STATE_FROM) {
            // Filled only once; a value already set, including one set by onCastNode, is kept.
            if (cmd == null && !context.getEntitiesList().isEmpty()) {
                cmd = ((EntityNode) context.getEntitiesList().get(0)).getCmd();
            }

            // Splits the dotted path into one PathNode per segment and detaches them from the
            // original node.
            List nodes = node.createChildList();
            node.getNodes().clear();

            int n = nodes.size();
            if (n == 1) {
                PathNode pn = (PathNode) nodes.get(0);

                // make sure we replace this with a ResevedFieldNode
                if ("this".equals(pn.getPathValue())) {
                    if (pn.getCast() == null) {
                        result = new ReservedFieldNode(1, pn.getPathValue());
                    } else {
                        result = new CastedThisNode(pn.getCast());
                    }
                } else {
                    // resolve fmd
                    FieldNode fieldNode = new FieldNode();
                    fieldNode.lexeme = pn.getPathValue();
                    fieldNode.fmd = cmd.getFieldMetaData(fieldNode.lexeme);
                    result = fieldNode;
                }
            } else {

                Node root = null;
                FieldNavNode parentFnn = null;

                // Every segment except the last becomes a navigation link; for p.address.city (n =
                // 3), links are made for p and address, and city becomes the final FieldNode.
                for (int i = 0; i < n - 1; i++) {
                    PathNode pathNode = (PathNode) nodes.get(i);
                    String lexeme = pathNode.getPathValue();
                    FieldNavNode fnn;

                    // In a sub-query, 'this' skips this branch and is looked up as a variable when
                    // it comes first.
                    if ("this".equals(lexeme) && !subQuery) {
                        if (pathNode.getCast() == null) {
                            fnn = new ReservedFieldNode(1, lexeme);
                        } else {
                            fnn = new CastedThisNode(pathNode.getCast());
                        }
                    } else {
                        fnn = new FieldNavNode();
                        fnn.lexeme = lexeme;
                        // implicit vars check
                        if (i == 0) {
                            VarStruct vs = context.getVar(lexeme);
                            if (vs != null) {
                                // A variable with no class metadata yet computes its field, and
                                // navigation continues in that field's element type.
                                if (vs.getCmd() == null) {
                                    // this is only for lanugage constructs like "IN" or simple predicates
                                    // where names refer to a field navNode.
                                    vs.calcFmd(this);
                                    FieldMetaData cFMD = vs.getFmd();
                                    navNodeContext.cmd = cFMD.elementTypeMetaData;
                                } else {
                                    navNodeContext.cmd = vs.getCmd();
                                }
                            } else {
                                FieldMetaData fmd = navNodeContext.cmd.getFieldMetaData(fnn.lexeme);
                                if (fmd != null) {
                                    // field is legal
                                    if (fmd.typeMetaData == null) {
                                        throw new RuntimeException("Could not find type information for field '" + fnn.lexeme + "'. " +
                                                "Did you forget to cast?");
                                    }
                                    navNodeContext.cmd = fmd.typeMetaData;
                                } else {
                                    vs = new VarStruct(2, lexeme);
                                    vs.setCmd(navNodeContext.cmd);
                                    context.addVariable(vs);
                                }
                            }
                        } else {
                            // Any later segment must be a field of the metadata reached so far;
                            // otherwise a RuntimeException names it, and otherwise navigation
                            // moves into the field's type.
                            FieldMetaData fmd = navNodeContext.cmd.getFieldMetaData(fnn.lexeme);
                            if (fmd == null) {
                                throw new RuntimeException("Could not find field '" + fnn.lexeme + "'");
                            } else {
                                navNodeContext.cmd = fmd.typeMetaData;
                            }
                        }
                    }

                    fnn.cast = pathNode.getCast();

                    // The first link becomes the root; each later link is hung under the previous
                    // one through parent and childList.
                    if (parentFnn == null) {
                        parentFnn = fnn;
                        root = fnn;
                    } else {
                        fnn.parent = parentFnn;
                        parentFnn.childList = fnn;
                    }
                    parentFnn = fnn;
                }

                // The last segment is looked up on the metadata reached by the walk and attached
                // under the last navigation link.
                FieldNode fieldNode = new FieldNode();
                fieldNode.lexeme = ((PathNode) nodes.get(n - 1)).getPathValue();
                fieldNode.fmd = navNodeContext.cmd.getFieldMetaData(fieldNode.lexeme);
                fieldNode.parent = parentFnn;
                parentFnn.childList = fieldNode;

                result = root;
            }
        }
        return result;
    }

    /**
     * IN expressions become a MethodNode with code 4 and no children, the same as MEMBER OF.
     */
    public Node onInExpression(InExpressionNode inExpressionNode) {
        MethodNode mn = new MethodNode(4);
        return mn;
    }

    public Node onMemberOfNode(MemberOfNode memberOfNode) {
        return new MethodNode(4);
    }

    /**
     * The target is converted in whatever navigation context is current; the argument is converted
     * in a fresh context rooted at the first entity. The result has name, optional hint, target
     * and then argument as children, and parent links set.
     */
    public Node onMethodExpNode(MethodExpNode methodExpNode) {
        Node left = JDOQLCompiler.processNodes(null, (JDOQLNode) methodExpNode.getNodes().get(0), this);
        navNodeContext = new NavNodeContext();
        navNodeContext.cmd = ((EntityNode) context.getEntitiesList().get(0)).getCmd();
        Node right = JDOQLCompiler.processNodes(null, (JDOQLNode) methodExpNode.getNodes().get(1), this);
        // Cleared afterwards, so a later multi-segment path needs another callback to set a
        // context first.
        navNodeContext = null;
        MethodNode mn = new MethodNode();
        mn.setName(methodExpNode.getMethodName());
        if (methodExpNode.getHint() != null) {
            mn.setHint(methodExpNode.getHint());
        }

        mn.appendChild(left);
        if (right != null) {
            mn.appendChild(right);
        }
        mn.setParentOnChildren();
        return mn;
    }

    /**
     * Values and type code are passed through unchanged.
     */
    public Node onLiteralInExpression(LiteralInExpression exp) {
        return new LiteralInValueNode(exp.getValues(), exp.getType());
    }

    /**
     * Converts the first two children as the matched value and the pattern, and passes the NOT
     * flag together with true.
     */
    public Node onLikeNode(LikeNode likeNode) {
        Node left = JDOQLCompiler.processNodes(null, (JDOQLNode) likeNode.getNodes().get(0), this);
        Node right = JDOQLCompiler.processNodes(null, (JDOQLNode) likeNode.getNodes().get(1), this);

        return new com.bralevo.core.jdo.query.LikeNode(left, right, likeNode.isNot(), true);
    }

    /**
     * Only the first child is converted; NOT BETWEEN wraps it in a UnaryOpNode with code 4, the
     * same code "!" maps to.
     */
    public Node onBetweenNode(BetweenNode betweenNode) {
        Node childNode = JDOQLCompiler.processNodes(null, (JDOQLNode) betweenNode.getNodes().get(0), this);

        Node node = betweenNode.isNot() ? new UnaryOpNode(childNode, 4) : childNode;
        return node;
    }

    /**
     * Only IS NULL is handled, giving left == null (literal type 8) or, when negated, !=; any
     * other token returns null.
     */
    public Node onIsNode(IsNode isNode) {
        Node left = JDOQLCompiler.processNodes(null, (JDOQLNode) isNode.getNodes().get(0), this);
        Node node = null;
        if ("NULL".equalsIgnoreCase(isNode.getToken())) {
            Node nullNode = new LiteralNode(null, 8, "null");
            node = isNode.isNot() ? new NotEqualNode(left, nullNode) : new EqualNode(left, nullNode);
        }

        return node;
    }

    /**
     * The parameter gets type String and class Collection. onComparison replaces the class with
     * the field's type when the parameter is the right operand of a known field.
     */
    public Node onParameter(ParameterNode pNode) {
        // Each occurrence is added, so a parameter used twice appears twice in getParamNodes.
        ParamNode paramNode = new ParamNode();
        paramNode.setIdentifier(pNode.getName());
        paramNode.setType("String");
        paramNode.setCls(java.util.Collection.class);  //temp
        paramNodes.add(paramNode);
        return paramNode;
    }

    /**
     * The operator text must be a key of multiplyOps; a missing key yields null, and unboxing it
     * throws NullPointerException.
     */
    public Node onMultiplicativeNode(MultiplicativeNode multiplicativeNode) {
        MultiplyNode mn = new MultiplyNode(((Integer) multiplyOps.get(multiplicativeNode.getOp())).intValue());
        return mn;
    }

    /**
     * Takes effect only for onEntity and onPath calls made after it.
     */
    public void setSubQuery(boolean b) {
        subQuery = b;
    }

    /**
     * Starts a new navigation context at the first entity, if there is one, converts only the
     * first child, and copies the hint onto the result when both exist.
     */
    public Node onContextNode(ContextNode contextNode) {
        navNodeContext = new NavNodeContext();
        if (!context.getEntitiesList().isEmpty()) {
            navNodeContext.cmd = ((EntityNode) context.getEntitiesList().get(0)).getCmd();
        }
        Node ln = null;
        if (!contextNode.getNodes().isEmpty()) {
            ln = JDOQLCompiler.processNodes(null, (JDOQLNode) contextNode.getNodes().get(0), this);
            if (ln != null) {
                if (contextNode.getHint() != null) {
                    ln.setHint(contextNode.getHint());
                }
            }
        }
        return ln;
    }


    /**
     * Holds the metadata reached while walking a path; addNode keeps the first node added as root
     * and the latest one as fn.
     */
    private class NavNodeContext {
        ClassMetaData cmd;
        Node root;
        Node fn;

        public void addNode(Node n) {
            if (root == null) {
                root = n;
            }
            fn = n;
        }

    }

    /**
     * 'this' followed by a plain field becomes the reserved node with the field appended beneath
     * it; any other pair is wrapped in a PrimaryExprNode, left then right.
     */
    public Node onNavNode(NavNode navNode) {
        Node ln = JDOQLCompiler.processNodes(null, (JDOQLNode) navNode.getNodes().get(0), this);
        Node rn = JDOQLCompiler.processNodes(null, (JDOQLNode) navNode.getNodes().get(1), this);

        if (ln instanceof ReservedFieldNode && rn instanceof FieldNode) {
            ln.appendChild(rn);
            return ln;
        }

        PrimaryExprNode pExp = new PrimaryExprNode();
        pExp.appendChild(ln);
        pExp.appendChild(rn);

        return pExp;
    }

    /**
     * When the cast type resolves, both cmd and the navigation context switch to its metadata, so
     * later paths resolve against the cast class. A ClassNotFoundException is printed and the
     * previous metadata stays in effect. The result is a CastNode with code 0 around the converted
     * child.
     */
    public Node onCastNode(CastNode castNode) {
        Node left = JDOQLCompiler.processNodes(null, (JDOQLNode) castNode.getNodes().get(0), this);

        String cast = castNode.getCast();

        try {
            Class type = context.impres.resolve(cast);
            this.cmd = context.getModelMetaData().getClassMetaData(type);
            ClassMetaData castCmd = context.getModelMetaData().getClassMetaData(type);
            if (navNodeContext == null) {
                navNodeContext = new NavNodeContext();
            }
            navNodeContext.cmd = castCmd;
        } catch (ClassNotFoundException e) {
            e.printStackTrace(System.out);
        }

        com.bralevo.core.jdo.query.CastNode cn = new com.bralevo.core.jdo.query.CastNode(left, 0, castNode.getCast());
        cn.setParentOnChildren();

        return cn;
    }

    /**
     * Stores the alias on the converted child and returns that same node rather than a wrapper.
     */
    public Node onAliasNode(AliasNode aliasNode) {
        Node left = JDOQLCompiler.processNodes(null, (JDOQLNode) aliasNode.getNodes().get(0), this);
        left.asValue = aliasNode.getAliasValue();
        return left;
    }

    /**
     * Builds the operator node only, with its code from unaryOps (e.g. "!" is 4); no operand is
     * attached here.
     */
    public Node onPrefixNode(PrefixNode prefixNode) {
        UnaryOpNode opNode = new UnaryOpNode();
        opNode.op = ((Integer) unaryOps.get(prefixNode.getPrefix())).intValue();

        return opNode;
    }

    /**
     * Like onMultiplicativeNode, an operator missing from addOps makes the unboxing throw.
     */
    public Node onAddNode(AddNode addNode) {
        com.bralevo.core.jdo.query.AddNode an;
        an = new com.bralevo.core.jdo.query.AddNode(((Integer) addOps.get(addNode.getOp())).intValue());

        return an;
    }

    /**
     * Converts both operands and clears the JDOQL children. Sign mapping: 1 gives EqualNode, 6
     * gives NotEqualNode, and 2, 3, 4 and 5 give CompareOpNode codes 1, 3, 2 and 4. Any other sign
     * returns null. The hint is copied onto the result.
     */
    public Node onComparison(ComparisonNode node) {
        Node left = JDOQLCompiler.processNodes(null, (JDOQLNode) node.getNodes().get(0), this);
        Node right = JDOQLCompiler.processNodes(null, (JDOQLNode) node.getNodes().get(1), this);
        node.getNodes().clear();

        // stich class on param node
        if (right instanceof ParamNode) {
            ParamNode pn = (ParamNode) right;

            // need to get the field
            Node leaf;
            // For p.age = :x, the walk reaches FieldNode age, and x takes age's field type in
            // place of the placeholder class.
            for (leaf = left; leaf.childList != null; leaf = leaf.childList) {
            }

            FieldMetaData fmd = leaf instanceof FieldNode ? ((FieldNode) leaf).fmd : null;
            if (fmd != null) {
                pn.setCls(fmd.type);
            }
        }

        Node jdoNode = null;
        switch (node.getSign()) {
            case 1:
                jdoNode = new EqualNode(left, right);
                break;
            case 2:
                jdoNode = new CompareOpNode(left, right, 1);
                break;
            case 3:
                jdoNode = new CompareOpNode(left, right, 3);
                break;
            case 4:
                jdoNode = new CompareOpNode(left, right, 2);
                break;
            case 5:
                jdoNode = new CompareOpNode(left, right, 4);
                break;
            case 6:
                jdoNode = new NotEqualNode(left, right);
                break;

        }

        if (jdoNode != null && (node.getHint() != null)) {
            jdoNode.setHint(node.getHint());
        }

        return jdoNode;

    }

    public Node onAnd(AndNode node) {
        return new com.bralevo.core.jdo.query.AndNode();
    }

    public Node onOr(OrNode node) {
        return new com.bralevo.core.jdo.query.OrNode();
    }

    /**
     * Literal type codes: boolean 3, integer 5, floating point 7, and the null literal in onIsNode
     * 8; string literals carry their own type.
     */
    public Node onBooleanLiteral(BooleanLiteralNode node) {
        return new LiteralNode(null, 3, node.isValue() ? "true" : "false");
    }

    public Node onStringLiteral(StringLiteralNode node) {
        return new LiteralNode(null, node.getType(), node.getValue());
    }

    public Node onIntegerLiteral(IntegerLiteralNode node) {
        return new LiteralNode(null, 5, node.getValue());
    }

    public Node onFloatingPointLiteral(FloatingPointLiteralNode node) {
        return new LiteralNode(null, 7, node.getValue());
    }

    /**
     * The new sub-query node is kept on the context as well as being returned.
     */
    public Node onSubQuery(SubQueryNode subQueryNode) {
        context.subQueryNode = new com.bralevo.core.jdo.query.SubQueryNode();
        return context.subQueryNode;
    }

    public Node onExistsNode(ExistsNode existsNode) {
        return new com.bralevo.core.jdo.query.ExistsNode(null);
    }

    /**
     * Needs at least one entity, because get(0) is called. The ORDER BY node is handed to the
     * context unconverted and null is returned.
     */
    public Node onOrderByNode(OrderByNode orderByNode) {
        navNodeContext = new NavNodeContext();
        navNodeContext.cmd = ((EntityNode) context.getEntitiesList().get(0)).getCmd();
        // resolve OrderNodesBefore From Clause ?
        // How about Aliases / Vars?
        context.setOrderByNode(orderByNode);
        return null;
    }

    public Node onGroupByNode(GroupByNode groupByNode) {
        return null;
    }

    /**
     * HAVING converts to its first child's node; GROUP BY above produces nothing.
     */
    public Node onHavingNode(HavingNode havingNode) {
        return JDOQLCompiler.processNodes(null, (JDOQLNode) havingNode.getNodes().get(0), this);
    }

    public Node onOrderItemNode(OrderItemNode orderItemNode) {
        // Only the direction is recorded; the ordered expression is not attached here.
        OrderNode orderNode = new OrderNode();
        // 0 = ascending, 1 = descending
        orderNode.order = orderItemNode.isAscending() ? 0 : 1;
        return orderNode;
    }

    /**
     * Returns the parameters in the order they were added.
     */
    public ParamNode[] getParamNodes() {
        return (ParamNode[]) (ParamNode[]) paramNodes.toArray(new ParamNode[0]);
    }

    public void end() {
    }

    /**
     * Looks up the metadata by entity name and throws a RuntimeException naming the entity when
     * none is found.
     */
    public ClassMetaData deriveCMD(String entityName) {
        ClassMetaData cmd = context.getModelMetaData().getClassMetaData(entityName);
        if (cmd == null) {
            throw new RuntimeException("Entity '" + entityName + "' does not exist");
        }
        return cmd;
    }

    /**
     * A null type defaults to "String"; unlike onParameter, no class is set on the node.
     */
    public void declareParamater(String name, String type) {
        if (type == null) {
            type = "String";
        }
        ParamNode paramNode = new ParamNode();
        paramNode.setIdentifier(name);
        paramNode.setType(type);
        paramNodes.add(paramNode);
    }
}
