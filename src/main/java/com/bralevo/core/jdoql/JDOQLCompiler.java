/*
 * Compiles a JDOQL query into the query-node tree held by ParserBase. parse(ImmutableQueryDetails)
 * reads the import declarations first. When the query was given as separate parts, it joins them
 * into one select-from-where text, folds any subquery in as a bracketed expression, and records
 * the parameters and variables declared through the API. parse(Reader) runs the ANTLR lexer and
 * parser over that text and merges in the parameters and variables declared in the text;
 * processContext then walks the parse tree with a JDOQLVisitor, converting each clause through
 * processNodes. A subquery is turned into a SubQuery by processSubContext or spliced into the
 * outer query, and since paramNames and variables are never cleared, declarations accumulate over
 * repeated parse calls on one instance.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.ImmutableQueryDetails;
import com.bralevo.core.jdo.QueryDetails;
import com.bralevo.core.jdo.query.FieldNode;
import com.bralevo.core.jdo.query.GroupingNode;
import com.bralevo.core.jdo.query.ImportNode;
import com.bralevo.core.jdo.query.ImportResolver;
import com.bralevo.core.jdo.query.MethodNode;
import com.bralevo.core.jdo.query.Node;
import com.bralevo.core.jdo.query.OrderNode;
import com.bralevo.core.jdo.query.ParserBase;
import com.bralevo.core.jdo.query.ResultNode;
import com.bralevo.core.jdo.query.SubQuery;
import com.bralevo.core.jdo.query.UnaryNode;
import com.bralevo.core.jdo.query.VarNode;
import com.bralevo.core.metadata.ClassMetaData;
import com.bralevo.core.metadata.ModelMetaData;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jdo.JDOUserException;

import org.antlr.runtime.ANTLRReaderStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;

public class JDOQLCompiler extends ParserBase {

    /**
     * Maps each declared parameter name to its type name; insertion order is kept, and parameters
     * are declared on the visitor in this order.
     */
    private Map paramNames = new LinkedHashMap();
    /**
     * Maps declared variable names to their type names, first from the API declaration string and
     * then from the query text.
     */
    private Map variables = new HashMap();

    public JDOQLCompiler(ModelMetaData jmd) {
        super(jmd);
    }

    public JDOQLCompiler() {
    }

    @SuppressWarnings("unchecked")
    public void parse(ImmutableQueryDetails d) throws Exception {
    	parseImports(d);
        String filter = d.getFilter();
        // In single-string form the filter already holds the whole query and is parsed as is;
        // otherwise the parts are joined and the separate declarations are read here.
        if (!d.isSingleString()) {
            filter = createSingleString(d);
            if (d.getParamNames() != null) {
                String[] paramNames = d.getParamNames();
                String[] paramTypes = d.getParamTypes();
                // paramTypes is indexed alongside paramNames, so it must be at least as long; a
                // null name is skipped together with its type.
                for (int i = 0; i < paramNames.length; i++) {
                    if (paramNames[i] != null)
                        this.paramNames.put(paramNames[i], paramTypes[i]);
                }
            }
            if (d.getVariables() != null) {
                String variableDeclarations = d.getVariables();
                // Tokens are read in pairs, type then name, with semicolons and whitespace as
                // separators, so "String s; int n" yields s to String and n to int; an odd token
                // count makes the second nextToken throw NoSuchElementException.
                StringTokenizer st = new StringTokenizer(variableDeclarations, " \t\n\r\f;");
                while (st.hasMoreTokens()) {
                    String type = st.nextToken();
                    String varName = st.nextToken();
                    variables.put(varName, type);
                }
            }
        }
        // Set before parsing because processSubContext copies this flag onto each SubQuery it
        // creates.
        setVod7QueryBehavior(d.isVod7QueryBehavior());
        parse(new StringReader(filter));
    }

    /**
     * Parse and set imports
     */
	private void parseImports(ImmutableQueryDetails d) {
		String importString = d.getImports();
		if(importString == null){
			return;
		}
		// Each ';'-separated piece is one import; a wildcard keeps its trailing dot, so "import
		// java.util.*" gives name "java.util." with all set, while "import java.util.List" gives
		// "java.util.List".
		String[] importsS = importString.split(";");
		List importList = new ArrayList();
		for (int i = 0; i < importsS.length; i++) {
			String s = importsS[i];
			ImportNode in = new ImportNode();
			if(s.endsWith("*")){
				in.all = true;
				s = s.substring(0, s.length()-1);
				s = s.trim();
			}
			// Everything up to the last space is dropped, which removes the import keyword; a
			// piece with no space is kept whole.
			s = s.substring(s.lastIndexOf(' ') + 1);
			in.name = s;
			importList.add(in);
		}
		imports = new ImportNode[importList.size()];
		imports = (ImportNode[]) (ImportNode[])importList.toArray(imports);
		
	}

	@SuppressWarnings("unchecked")
    private String createSingleString(ImmutableQueryDetails d) {
        // Builds "select <result> from <candidate> where <filter> group by <grouping> order by
        // <ordering>", leaving out each absent part except the select and from keywords; the
        // candidate is named by getName() of the candidate class.
        StringBuffer sb = new StringBuffer();
        sb.append("select ");
        if (d.getResult() != null)
            sb.append(d.getResult());

        sb.append(" from ").append(d.getCandidateClass().getName()).append(" ");
        if (d.getFilter() != null)
            sb.append(" where ").append(d.getFilter()).append(" ");

        if (d.getGrouping() != null)
            sb.append(" group by ").append(d.getGrouping());

        if (d.getOrdering() != null)
            sb.append(" order by ").append(d.getOrdering());

        if (d.getSubQueryDetails() != null) {
            QueryDetails sqd = d.getSubQueryDetails();
            String sq = createSubSingleString(sqd);
            // The subquery declaration is read as "type name". Every match of the name in the
            // outer text is replaced by the bracketed subquery text. The name is matched literally
            // and only as a whole identifier, not inside longer identifiers or dotted names.
            StringTokenizer st = new StringTokenizer(sqd.getSubQueryVariableDecl());
            // The first token, the type, is discarded; a declaration with fewer than two tokens
            // makes nextToken throw NoSuchElementException.
            st.nextToken();
            String varName = st.nextToken();
            // quoteReplacement keeps any '$' or '\' in the subquery text literal; for example with
            // declaration "double avg", the text "salary > avg" becomes "salary > (select ... )".
            return sb.toString().replaceAll("(?<![\\w$.])" + Pattern.quote(varName) + "(?![\\w$])",
                    Matcher.quoteReplacement(sq));
        }

        return sb.toString();
    }

    private String createSubSingleString(QueryDetails d) {
        StringBuffer sb = new StringBuffer();
        // Same layout as the outer query but wrapped in parentheses, so the result can stand as an
        // expression in place of the subquery variable.
        sb.append("(select ");
        if (d.getResult() != null)
            sb.append(d.getResult());

        // A candidate collection expression, when set, takes precedence over the candidate class
        // in the from clause.
        if (d.getCandidateCollectionExpression() != null)
            sb.append(" from ").append(d.getCandidateCollectionExpression()).append(" ");
        else
            sb.append(" from ").append(d.getCandidateClass().getName()).append(" ");

        if (d.getFilter() != null)
            sb.append(" where ").append(d.getFilter()).append(" ");

        if (d.getGrouping() != null)
            sb.append(" group by ").append(d.getGrouping());

        if (d.getOrdering() != null)
            sb.append(" order by ").append(d.getOrdering());

        sb.append(")");

        return sb.toString();
    }

    @SuppressWarnings("unchecked")
	public void parse(Reader reader) throws Exception {
    	
        ANTLRReaderStream input = new ANTLRReaderStream(reader);
        JDOQLLexer lexer = new JDOQLLexer(input);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        JDOQLParser parser = new JDOQLParser(tokens, getModelMetaData());
        // The import resolver uses the thread context class loader and is placed on the parser
        // context before parsing, so it is available while the document rule runs.
        impres = new ImportResolver(imports,Thread.currentThread().getContextClassLoader());

        JDOQLVisitorImpl visitor = new JDOQLVisitorImpl();
        ParserContext ctx = parser.getParserContext();
        ctx.impres = impres;
        try {
            parser.document();
        } catch (RecognitionException e) {
            // Syntax errors reach the caller as JDOUserException carrying the recognizer's message
            // and the original exception as cause.
            throw new JDOUserException(e.getMessage(), e);
        }
        
        // Parameters declared in the query text are added after the API ones; a same-named entry
        // gets the text's type but keeps its original position.
        if (ctx.getParams() != null)
            paramNames.putAll(ctx.getParams());
        // Parameters are declared on the visitor before processContext begins the visit.
        setDeclaredParams(visitor, paramNames);

        // Variables declared in the text are merged the same way, overriding API declarations with
        // the same name.
        if (ctx.getDeclaredVars() != null)
            variables.putAll(ctx.getDeclaredVars());
        setDeclaredVariables(ctx);

        processContext(ctx, visitor);
    }

    private void setDeclaredVariables(ParserContext ctx) {
        // Registers each variable as a VarStruct of kind 2 and resolves its type name through the
        // import resolver; the kind later selects how processContext builds the variable's
        // VarNode.
        Set entries = variables.entrySet();
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            // The key is lower-cased before the check, so "this" is rejected in any letter case.
            Map.Entry entry = (Map.Entry) iterator.next();

            //todo check for valid variable names

            if ("this".equals(((String) entry.getKey()).toLowerCase())) {
                throw new JDOUserException("Invalid use of keyword '" + entry.getValue() + "'");
            }

            VarStruct vs = new VarStruct(2, (String) entry.getKey());
            vs.setStringType((String) entry.getValue());
            Class type = null;
            try {
                type = impres.resolve((String) entry.getValue());
            } catch (ClassNotFoundException e) {
            }
            // A ClassNotFoundException leaves type null, so the VarStruct keeps only its name and
            // type string; processContext retries the resolution after adding the candidate
            // package import.
            if (type != null) {
                vs.setCmd(jmd.getClassMetaData(type));
                vs.setCls(type);
                // Only a resolved type that is not a Collection and has no class metadata switches
                // the kind to 3.
                if (!Collection.class.isAssignableFrom(type) && vs.getCmd() == null) {
                    vs.setType(3);
                }
            }

            ctx.addVariable(vs);
        }
    }

    /**
     * Declares each entry on the visitor in map iteration order, which for paramNames is
     * declaration order; a null or empty map declares nothing, and a name equal to "this" in any
     * letter case is rejected.
     */
    @SuppressWarnings("unchecked")
	private void setDeclaredParams(JDOQLVisitorImpl visitor, Map params) {
        if (params == null || params.isEmpty())
            return;
        Set entries = params.entrySet();
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();

            //todo check for valid variable names

            if ("this".equals(((String) entry.getKey()).toLowerCase())) {
                throw new JDOUserException("Invalid use of keyword '" + entry.getValue() + "'");
            }

            visitor.declareParamater((String) entry.getKey(), (String) entry.getValue());
        }
    }

    protected void validateContext(ParserContext context) {
    }


    /**
     * Converts the clauses in a fixed order: from, select, where, group by with having, order by,
     * subquery, then variables and parameters, then filter handling and fetch groups;
     * visitor.begin comes first and visitor.end last.
     */
    @SuppressWarnings("unchecked")
	protected void processContext(ParserContext context, JDOQLVisitor visitor) {
        visitor.begin(context, this);
        // From
        processNodes(null, context.getFromNode(), visitor);

        // getCmd() is read only after the from clause has been visited.
        ClassMetaData cmd = getCmd();
        if (cmd.packageNameWithDot.length() != 0) {
            // The candidate class's package is added as a wildcard import before the variable
            // types are resolved below; substring(0, length) copies the whole string.
            ImportNode candidateImport = new ImportNode();
            candidateImport.name = cmd.packageNameWithDot.substring(0, cmd.packageNameWithDot.length());
            candidateImport.all = true;
            impres.addImport(candidateImport);
        }

        // Resolve the metadata of declared variables
        Collection vss = context.getVariables().values();
        for (Iterator iterator = vss.iterator(); iterator.hasNext();) {
            VarStruct vs = (VarStruct) iterator.next();
            // Only variables still lacking metadata are retried, now with the candidate-package
            // import in place; a type that still fails to resolve is skipped silently.
            if (vs.getCmd() == null && vs.getStringType() != null) {
                try {
                    Class vsType = impres.resolve(vs.getStringType());
                    vs.setCmd(jmd.getClassMetaData(vsType));
                } catch (ClassNotFoundException e) {
                }
            }
        }

        Node resultNode = processNodes(null, context.getSelectNode(), visitor);
        // The result node is set only when the select clause produced children; otherwise the
        // result stays unset.
        if (resultNode.childList != null)
            setResultNode((ResultNode) resultNode);

        setFilter((UnaryNode) processNodes(null, context.getWhereNode(), visitor));

        GroupByNode groupByNode = context.getGroupByNode();
        if (groupByNode != null) {
            GroupingNode groupNode = new GroupingNode();
            HavingNode havingNode = context.getHavingNode();
            // The having clause is converted on its own and attached to the grouping node, while
            // the group-by items become its children through processNodes.
            if (havingNode != null)
                groupNode.havingNode = processNodes(null, havingNode, visitor);
            processNodes(groupNode, groupByNode, visitor);
            setGroupingNode(groupNode);
        }

        OrderByNode orderByNode = context.getOrderByNode();
        if (orderByNode != null) {
            List orderItemNodes = orderByNode.getNodes();
            OrderNode[] orderNodes = new OrderNode[orderItemNodes.size()];
            for (int i = 0; i < orderItemNodes.size(); i++) {
                orderNodes[i] = (OrderNode) processNodes(null, (JDOQLNode) orderItemNodes.get(i), visitor);
                // Each ordering item is normalized with flag 16 and resolved against the candidate
                // class before the array is stored.
                orderNodes[i].normalize(this, (short) 16);
                orderNodes[i].resolve(this, cmd, true);
            }
            setOrders(orderNodes);
        }

        // processSubContext returns null both when there is no subquery and when it was spliced
        // into the outer query, so only built SubQuery objects are added.
        SubQuery sq = processSubContext(context.getSubQuery());
        if (sq != null) {
            subQueries.add(sq);
        }

        vss = context.getVariables().values();
        List lVars = new ArrayList();
        for (Iterator iterator = vss.iterator(); iterator.hasNext();) {
            VarStruct vs = (VarStruct) iterator.next();
            VarNode vn = new VarNode();
            vn.setCandidateVar(vs.isCandidateVar());
            // Kind 1 gets its metadata and is bound; kind 2 gets the VarStruct's metadata, or when
            // it has neither metadata nor a type name, the element type metadata of its field,
            // plus its class; any other kind carries only the class.
            if (vs.getType() == 1) {
                vn.setCmd(vs.getCmd());
                vn.bound = true;
            }
            else if (vs.getType() == 2) {
                if (vs.getCmd() == null) {
                    if (vs.getStringType() != null) {
                        vn.setCmd(vs.getCmd());
                    } else {
                        vn.setCmd(vs.getFmd().elementTypeMetaData);
                        vn.setFmd(vs.getFmd());
                    }
                } else {
                    vn.setCmd(vs.getCmd());
                }
                vn.setCls(vs.getCls());
            }
            else {
                vn.setCls(vs.getCls());
            }
            vn.setIdentifier(vs.getName());
            lVars.add(vn);
        }
        vars = new VarNode[lVars.size()];
        vars = (VarNode[]) (VarNode[]) lVars.toArray(vars);
        // Parameter nodes are taken from the visitor only after every clause has been visited.
        params = visitor.getParamNodes();

        // handleFilter runs after the variable and parameter nodes are stored on this parser.
        handleFilter();

        context.processFetchGroups(visitor);
        getFetchPlanGroups().addAll(context.getFetchGroupNames());


        visitor.end();
    }

    /**
     * Converts a subquery context with its own visitor, flagged as a subquery, returning null when
     * there is no context or when the subquery is inlined into the outer query.
     */
    @SuppressWarnings("unchecked")
	public SubQuery processSubContext(ParserContext context) {
        if (context == null)
            return null;

        SubQuery sq = new SubQuery(context.getJmd());
        sq.setVod7QueryBehavior(isVod7QueryBehavior());
        // Create a new visitor for sub queries
        JDOQLVisitor visitor = new JDOQLVisitorImpl();
        visitor.setSubQuery(true);
        visitor.begin(context, sq);

        // The from clause becomes the subquery extent.
        Node en = processNodes(null, context.getFromNode(), visitor);
        sq.setSubQueryExtent(en);

        //select
        Node resultNode = processNodes(null, context.getSelectNode(), visitor);

        // When the select is an aggregate of type 3 over a plain field that names a kind 2
        // variable, no SubQuery is built; instead a method node of kind 12 holding the converted
        // children of that variable's node is spliced into the outer query.
        if (resultNode.childList != null) {
            if (resultNode.childList instanceof com.bralevo.core.jdo.query.AggregateNode
                    && ((com.bralevo.core.jdo.query.AggregateNode) resultNode.childList).getType() == 3
                    && resultNode.childList.childList instanceof FieldNode) {
                FieldNode fn = (FieldNode) resultNode.childList.childList;
                VarStruct vs = context.getVar(fn.lexeme);
                if (vs.getType() == 2) {
                    MethodNode mn = new MethodNode(12);
                    sq.setCmd(context.getParentContext().getCmd());
                    mn.childList = processNodes(null, vs.getNode(), visitor).childList;
                    mn.setParentOnChildren();
                    // mn becomes the head of the child list of the outer subquery node's parent
                    // and takes over that node's next sibling; the parent context's subQueryNode
                    // is cleared, and null is returned so processContext adds no SubQuery.
                    Node n = context.getParentContext().subQueryNode;
                    Node parent = n.parent;
                    Node next = n.next;
                    parent.childList = mn;
                    mn.parent = parent;
                    mn.next = next;
                    parent.setParentOnChildren();
                    context.getParentContext().subQueryNode = null;
                    return null;
                }
            }
            sq.setResultNode((ResultNode) resultNode);
        }

        //where
        UnaryNode filter = null;
        sq.setFilter(filter = (UnaryNode) processNodes(null, context.getWhereNode(), visitor));
        ClassMetaData cmd = sq.getCmd();

        Collection vss = context.getVariables().values();
        List lVars = new ArrayList();
        for (Iterator iterator = vss.iterator(); iterator.hasNext();) {
            VarStruct vs = (VarStruct) iterator.next();
            VarNode vn = new VarNode();
            vn.setCandidateVar(vs.isCandidateVar());
            // Every subquery variable is marked bound, and only kind 1 variables get class
            // metadata.
            vn.bound = true;
            if (1 == vs.getType()) {
                vn.setCmd(vs.getCmd());
            }
            vn.setIdentifier(vs.getName());
            lVars.add(vn);
        }
        VarNode[] varsNodes = new VarNode[lVars.size()];
        varsNodes = (VarNode[]) (VarNode[]) lVars.toArray(varsNodes);
        sq.setVars(varsNodes);

        //resolve the SQ
        if (sq.getFilter() != null) {
            // An import resolver is created from the candidate class loader only when no parse has
            // set one.
            if (impres == null)
                impres = new ImportResolver(imports, cmd.getClassLoader());
            // The filter is normalized, resolved against the subquery's class metadata, then
            // normalized again; resolve is called with false here, whereas outer order items use
            // true.
            filter.normalize(sq, (short) 1);
            filter.resolve(sq, cmd, false);
            filter.normalize(sq, (short) 1);
        }

        visitor.end();

        return sq;
    }


    /**
     * Converts node and its subtree depth first, appending each result to the end of
     * jdoParentNode's sibling chain and refreshing parent links. Null and already processed nodes
     * return null, so each parse node is converted at most once. When a visit returns null, that
     * node's children attach to jdoParentNode instead: with A over B over C and B yielding null, C
     * becomes a child of A's node.
     */
    protected static Node processNodes(Node jdoParentNode, JDOQLNode node, JDOQLVisitor visitor) {
        if (node == null || node.isProcessed())
            return null;

        Node jdoNode = node.visit(visitor);
        // Marked before the children are visited, so a node reached again during this recursion is
        // skipped.
        node.setProcessed(true);

        // Append the visited node to the parent's children
        if (jdoParentNode != null) {
            if (jdoParentNode.childList == null) {
                jdoParentNode.childList = jdoNode;
            } else {
                Node lastNode = jdoParentNode.childList;
                while (lastNode.next != null)
                    lastNode = lastNode.next;
                lastNode.next = jdoNode;
            }
            jdoParentNode.setParentOnChildren();
        }

        // If the visitor returns null then use the parent node
        List children = node.getNodes();
        for (int i = 0; i < children.size(); i++) {
            processNodes(jdoNode != null ? jdoNode : jdoParentNode, (JDOQLNode) children.get(i), visitor);
        }

        return jdoNode;
    }


    public static void main(String[] args) throws Exception {
    }
}
