package com.bralevo.odbms.query;

import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaClassImpl;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.SchemaFieldConstants;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.net.CompiledQuery;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class DatastoreQuery {

    private static final boolean LOGGING = PackageHelper.LOGGING;
    private static final Logger LOGGER = PackageHelper.LOGGER;

    /** Candidate class for the query. */
    private String _candidateClass;

    /** Search subclasses of the candidate class. */
    private boolean _includeSubclasses = true;

    /** Null string == "" query semantics */
    private boolean _nullStringAsEmpty = true;

    /** The Where clause. */
    private Expression _expr;

    /** The OrderBy clause. */
    private OrderByExpression[] _orderby;

    /* An array to specify the required fields of the projection */
    private Projection[] _projection;

    /** An array of the different UserSchemaClass's, which are needed for the projection. */
    private UserSchemaClass[] _projectionClasses;

    /** An array of specific candidate objects. */
    private DatastoreObject[] _candidateObjs;

    /** Parameters by order. */
    private Object[] _orderedParameters;

    /** Parameters by names. */
    private Map _namedParameters;

    /** The data stores to use. */
    private DatastoreInfo[] _datastores = new DatastoreInfo[0];

    /** True if the current query uses UTF-8. */
    private boolean utf8;

    /** batchsize */
    private int batchSize = -1;

    /** Reference to result identifiers. */
    private int[] resultId;

    /** Datastore index currently in use. */
    private int datastoreIndex = -1;

    /** Query options. */
    private int options;

    /** Lock mode on matching objects */
    private DataStoreLockMode lock;

    /** Lock mode on all objects of the given class */
    private DataStoreLockMode classLock;

    /** Number of instances already fetched for this query */
    private int numFetched;

    /** Number of instances already fetched from other databases, where this query executed on */
    private int numFetchedOtherDatabases;

    /** True, if this is a cursor query */
    private boolean _isCursorQuery;

    /** Maximum number of objects to read for the query */
    private int maxObjects = -1;

    /** True, if this query was already executed on a secondary */
    private boolean executedOnSecondary = false;

    private int _numColumns;
    private int[] _typeIds;
    private int[] _repFactors;
    private int[] _properties;
    private short instanceLock;

    private static final String LOGNAME = DatastoreQuery.class.getName();


    /**
     * Per-compile scope of query variables. Ids are handed out in definition order, starting at 0
     * for "this".
     */
    private static class CompilationContext {
        private SchemaEditor _editor;
        private DatastoreSchemaClass _candidate;
        private DatastoreInfo _info;
        private Variable _this;

        private int _varId = -1;

        Map _map = new HashMap();

        CompilationContext(SchemaEditor editor, DatastoreInfo info, DatastoreSchemaClass candidate) {
            _candidate = candidate;
            _editor = editor;
            _info = info;
            _this = new Variable("this", _candidate.getName());
            VariableNode thisNode = new VariableNode(_this);
            defineVariable(thisNode);
        }

        int newVarId() {
            return ++_varId;
        }


        SchemaEditor getSchemaEditor() {
            return _editor;
        }

        DatastoreInfo getDatastoreInfo() {
            return _info;
        }

        DatastoreSchemaClass getCandidateClass() {
            return _candidate;
        }

        /**
         * Every "this" maps to the single context variable, whatever Variable instance was passed
         * in.
         */
        VariableNode getVariableDefNode(Variable var) {
            Variable v = var;
            if (var.getName().equals("this")) {
                v = _this;
            }
            return (VariableNode) _map.get(v);
        }


        /**
         * "this" is always defined and can never be destroyed.
         */
        boolean isDefined(Variable var) {
            if (var.getName().equals("this")) {
                return true;
            }
            return _map.containsKey(var);
        }

        void destroyVariable(Variable var) {
            if (var.getName().equals("this")) {
                return;
            }
            _map.remove(var);
        }

        /**
         * Resolution happens before storing, so each definition consumes a fresh id even when a
         * name is defined again later.
         */
        void defineVariable(VariableNode varNode) {
            varNode.resolve(_editor, _info, newVarId());
            _map.put(varNode.getVariable(), varNode);
        }

    }

    public DatastoreQuery(String name) {
        if (LOGGING) LOGGER.entering(LOGNAME, "DatastoreQuery", name);
        // A query always has a candidate class name.
        if (name == null) {
            throw new IllegalArgumentException();
        }
        _candidateClass = name;
        if (LOGGING) LOGGER.exiting(LOGNAME, "DatastoreQuery");

    }

    /**
     * The index refers to the projection array and throws if no projection is set.
     */
    public String getColumnClass(int i) {
        return _projection[i].getClassName();
    }

    public DatastoreInfo[] getDatastores() {
        return _datastores;
    }

    public DatastoreQuery setDatastores(DatastoreInfo datastore) {
        if (LOGGING) LOGGER.entering(LOGNAME, "setDatastores", datastore);
        // Null clears the list, so later nextDatastore calls return null.
        if (datastore != null) {
            _datastores = new DatastoreInfo[] { datastore };
        } else {
            _datastores = new DatastoreInfo[0];
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "setDatastores");
        return this;
    }

    /**
     * Set the datastores on which to query.
     * @param datastores Datastores for query.
     * @return This query.
     */
    public DatastoreQuery setDatastores(DatastoreInfo[] datastores) {
        if (LOGGING) LOGGER.entering(LOGNAME, "setDatastores", PackageHelper.asString(datastores));

        if (datastores != null) {
            // The array is copied, so later changes to the caller's array do not affect this
            // query.
            _datastores = new DatastoreInfo[datastores.length];
            System.arraycopy(datastores, 0, _datastores, 0, datastores.length);
        } else {
            _datastores = new DatastoreInfo[0];
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "setDatastores");
        return this;
    }

    /**
     * Get whether subclasses are included in this query.
     * @return <code>TRUE</code> Subclasses will be returned <code>FALSE</code>
     * Subclasses will not be returned.
     */
    public boolean getSubClasses() {
        return _includeSubclasses;
    }

    /**
     * Treat a null column as if it was the same as an empty string column.
     * @see #setNullStringAsEmpty(boolean)
     */
    public boolean getNullStringAsEmpty() {
        return _nullStringAsEmpty;
    }

    /**
     * Set whether subclasses are included in this query.
     * @param flag TRUE Subclasses are returned. FALSE Subclasses not returned.
     * @return This query.
     */
    public DatastoreQuery setSubClasses(boolean flag) {
        if (LOGGING) LOGGER.entering(LOGNAME, "setSubClasses", new Boolean(flag));
        _includeSubclasses = flag;
        if (LOGGING) LOGGER.exiting(LOGNAME, "setSubClasses");
        return this;
    }

    /**
     * If this is true then a null column is treated as if it was the same as
     * an empty string column.
     * @param flag the new setting.
     * @return This query.
     */
    public DatastoreQuery setNullStringAsEmpty(boolean flag) {
        if (LOGGING) LOGGER.entering(LOGNAME, "setNullStringAsEmpty", new Boolean(flag));
        _nullStringAsEmpty = flag;
        if (LOGGING) LOGGER.exiting(LOGNAME, "setNullStringAsEmpty");
        return this;
    }

    /**
     * Set the Expression for the Where clause.
     * @param expr Expression for the Where clause.
     * @return This DatastoreQuery.
     */
    public DatastoreQuery setExpression(Expression expr) {
        if (LOGGING) LOGGER.entering(LOGNAME, "setExpression", expr);
        if (expr != null) {
            // Copied, because compile resolves, validates and reduces the expression in place.
            _expr = new Expression(expr);
        } else {
            _expr = null;
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "setExpression");
        return this;
    }

    /**
     * Set the ordering criteria.
     * @param orderby OrderByExpressions for the OrderBy clause.
     * @return This DatastoreQuery.
     */
    public DatastoreQuery setOrderByExpression(OrderByExpression[] orderby) {
        if (LOGGING) LOGGER.entering(LOGNAME, "setOrderBy", orderby);
        if (orderby != null) {
            _orderby = new OrderByExpression[orderby.length];
            for (int i = 0; i < orderby.length; ++i) {
                // Each entry is duplicated, since resolution changes the nodes. A null element
                // throws here.
                _orderby[i] = orderby[i].duplicate();
            }
        } else {
            _orderby = null;
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "setOrderBy");
        return this;
    }

    public DatastoreQuery setProjection(Projection[] projection) {
        if (LOGGING) LOGGER.entering(LOGNAME, "setProjection", projection);
        if (projection != null) {
            _projection = new Projection[projection.length];
            for (int i = 0; i < projection.length; ++i) {
                _projection[i] = projection[i].duplicate();
            }
        } else {
            _projection = null;
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "setProjection");
        return this;
    }

    /**
     * Set the parameter for the Where expression.
     * @param param the parameter object.
     * @return This DatastoreQuery.
     */
    public DatastoreQuery setParameters(Object param) {
        if (LOGGING) LOGGER.entering(LOGNAME, "setParameters", param);
        // Parameters require a where clause to already be set. Each setParameters variant discards
        // the other kind of parameters.
        if (_expr == null) {
            throw new IllegalStateException();
        }
        if (param != null) {
            _orderedParameters = new Object[] { param };
        } else {
            _orderedParameters = null;
        }
        _namedParameters = null;
        if (LOGGING) LOGGER.exiting(LOGNAME, "setParameters");
        return this;
    }

    /**
     * Set the parameters for the Where expression. The number of parameters
     * must match the number in the expression.
     * @param params the parameter objects.
     * @return This DatastoreQuery.
     */
    public DatastoreQuery setParameters(Object[] params) {
        if (LOGGING) LOGGER.entering(LOGNAME, "setParameters", PackageHelper.asString(params));
        if (_expr == null) {
            throw new IllegalStateException();
        }
        if (params != null) {
            _orderedParameters = new Object[params.length];
            System.arraycopy(params, 0, _orderedParameters, 0, params.length);
        } else {
            _orderedParameters = null;
        }
        _namedParameters = null;
        if (LOGGING) LOGGER.exiting(LOGNAME, "setParameters");
        return this;
    }

    /**
     * Set the parameters for the Where expression. The map must contain a value
     * for every parameter of the expression.
     * @param params Map of named parameters.
     * @return This DatastoreQuery.
     */
    public DatastoreQuery setParameters(Map params) {
        if (LOGGING) LOGGER.entering(LOGNAME, "setParameters", PackageHelper.asString(params));
        if (_expr == null) {
            throw new IllegalStateException();
        }
        if (params != null) {
            _namedParameters = new HashMap(params);
        } else {
            _namedParameters = null;
        }
        _orderedParameters = null;
        if (LOGGING) LOGGER.exiting(LOGNAME, "setParameters");
        return this;
    }

    /**
     * Bind parameterNode to object.
     */
    private void bindParameters() {
        Iterator iter;
        // Ordered parameters are matched to the expression's parameters in the iteration order of
        // _expr._parameters. Each entry lists every node that uses that parameter, so one value is
        // bound to all of its occurrences.
        if (_orderedParameters != null) {
            iter = _expr._parameters.entrySet().iterator();

            for (int i = 0; i < _orderedParameters.length && iter.hasNext(); ++i) {
                Map.Entry entry = (Map.Entry) iter.next();
                List list = (List) entry.getValue();
                for (int j = 0; j < list.size(); ++j) {
                    ParameterNode node = (ParameterNode) list.get(j);
                    Object parameter = _orderedParameters[i];
                    bindParameterNode(node, parameter);
                }
            }

            // Fewer values than parameters fails here, naming the first unbound parameter. Extra
            // values are ignored.
            if (iter.hasNext()) {
                throw new QueryException("UNBOUND_PARAMETER", new Object[] { ((Map.Entry) iter.next()).getKey() });
            }
            // Clearing the bound values means a later compile binds again only if setParameters is
            // called again.
            _orderedParameters = null;
        } else if (_namedParameters != null) {
            iter = _expr._parameters.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                List list = (List) entry.getValue();
                // Every parameter in the expression needs a key in the map. A key that maps to
                // null counts as bound and produces a null literal.
                if (!_namedParameters.containsKey(entry.getKey())) {
                    throw new QueryException("UNBOUND_PARAMETER", new Object[] { entry.getKey() });
                }

                Object parameter = _namedParameters.get(entry.getKey());

                for (int j = 0; j < list.size(); ++j) {
                    ParameterNode node = (ParameterNode) list.get(j);
                    bindParameterNode(node, parameter);
                }
            }
            _namedParameters = null;
            return;
        }
    }

    /**
     * Order matters. Names must be resolved before parameters are bound, binding must come before
     * validation, and reduction runs on the validated tree. The where clause is transformed in
     * place, so calling this again works on the already reduced expression.
     */
    public CompiledQuery compile(SchemaEditor editor, DatastoreInfo info) {
        if (LOGGING) LOGGER.entering(LOGNAME, "compile", _candidateClass);

        // The candidate class is looked up in the given datastore's schema. An unknown name raises
        // a QueryException.
        DatastoreSchemaClass candidate = editor.findClass(_candidateClass, info);
        if (candidate == null) {
            throw new QueryException("could not find class '" + _candidateClass + "' in " + info);
        }

        // UTF-8 is used only when the schema model of a DatastoreSchemaClassImpl says so; any
        // other class implementation compiles with false.
        boolean utf8 = false;
        if (candidate instanceof DatastoreSchemaClassImpl) {
            utf8 = ((DatastoreSchemaClassImpl) candidate).getSchemaModel().isUTF8Database();
        }

        CompiledQuery query = new CompiledQuery(utf8);

        // One context per compilation. The implicit "this" variable takes id 0.
        CompilationContext context = new CompilationContext(editor, info, candidate);
        if (_expr != null) {
            if (_expr.getNode() != null) {
                resolveAll(_expr.getNode(), context);
                bindParameters();
                if (LOGGING) LOGGER.log(Level.FINEST, "Expression before validation: [{0}]", _expr);
                _expr.validate(_nullStringAsEmpty);
                if (LOGGING) LOGGER.log(Level.INFO, "Expression after validation: [{0}]", _expr);
                _expr.reduce();
                if (LOGGING) LOGGER.log(Level.INFO, "Expression after reduction: [{0}]", _expr);
            }
        }
        // Order-by and projection expressions are resolved against the same context, so they see
        // "this" but no iterator variables.
        if (_orderby != null) {
            for (int i = 0; i < _orderby.length; ++i) {
                resolveAll(_orderby[i].getExpressionNode(), context);
            }
        }
        if (_projection != null) {
            for (int i = 0; i < _projection.length; ++i) {
                resolveAll(_projection[i].getExpressionNode(), context);
            }
        }
        compile(query, candidate);

        if (LOGGING) LOGGER.exiting(LOGNAME, "compile");
        return query;
    }

    /**
     * Shows only the candidate class and the where clause; ordering and projection are left out.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT * FROM ");
        buffer.append(_candidateClass);
        if (_expr != null) {
            buffer.append(" WHERE ");
            _expr.print(buffer);
        }
        return buffer.toString();
    }

    private void compile(CompiledQuery query, DatastoreSchemaClass cls) {
        if (LOGGING) LOGGER.entering(LOGNAME, "compile");

        // Explicit candidate objects limit the query to those LOIDs; otherwise the whole class is
        // searched, with or without subclasses.
        if (_candidateObjs != null) {
            long[] loids = new long[_candidateObjs.length];
            for (int i = 0; i < _candidateObjs.length; ++i) {
                loids[i] = _candidateObjs[i].getLOID();
            }
            query.writeFromClause(cls.getLOID(), loids);
        } else {
            query.writeFromClause(cls.getLOID(), _includeSubclasses);
        }

        if (_expr != null) {
            if (_expr.getNode() != null) {
                // The predicate count is written before the operators, and the operators before
                // the operands.
                query.prepareToWriteWhereClause();
                query.setWhereClauseNumPredicates(_expr.getNumTerms());
                HintCollector collector = new HintCollector();
                writeWhereClauseOperators(query, _expr.getNode(), false, collector);
                query.setHints(collector.getHints());
                writeWhereClauses(query, _expr.getNode());
                query.writeWhereClauseComplete();
            }
        }

        // An empty order-by or projection array writes nothing, the same as null.
        if (_orderby != null && _orderby.length > 0) {
            query.prepareToWriteOrderByClause();
            query.writeOrderByClauseHeader(_orderby);
            for (int i = 0; i < _orderby.length; ++i) {
                writeNode(query, _orderby[i].getExpressionNode());
            }
            query.writeOrderByClauseComplete();
        }

        if (_projection != null && _projection.length > 0) {
            query.prepareToWriteProjectionClause();
            query.writeProjectionClauseHeader(_projection);
            for (int i = 0; i < _projection.length; ++i) {
                writeNode(query, _projection[i].getExpressionNode());
            }
            query.writeProjectionClauseComplete();
        }

        /* Write query meta info */
        query.setBatchSize(batchSize);
        query.setCursorQuery(_isCursorQuery);
        query.setMaxObjects(maxObjects);
        query.writeComplete();

        if (LOGGING) LOGGER.exiting(LOGNAME, "compile");
    }


    private static void writeWhereClauseOperators(CompiledQuery query, Node root, boolean flag, HintCollector collector) {
        if (LOGGING) LOGGER.entering(LOGNAME, "writeWhereClauseOperators", root);

        boolean nextTerm = flag;
        Node next = root;
        // Walks the right spine of a chain of operator nodes. AND and OR recurse into their left
        // side and then continue with the right side. The flag passed down is true when the next
        // predicate starts a new OR term and false when it joins the current AND term.
        while (next.getType() == Node.OPERATOR_NODE) { // operator node
            OperatorNode node = (OperatorNode) next;
            next = node.rhs();
            // After an OR, the following predicate begins a new term, so nextTerm becomes true.
            if (node.operator() == Expression.OR) {
                writeWhereClauseOperators(query, node.lhs(), nextTerm, collector);
                nextTerm = true;
            } else if (node.operator() == Expression.AND) {
                writeWhereClauseOperators(query, node.lhs(), nextTerm, collector);
                nextTerm = false;
            } else if (node.operator().getType() == Operator.COMPARISON_OPERATOR ||
                       node.operator().getType() == Operator.LOGICAL_UNARY_OPERATOR) {
                query.writeWhereClauseOperator(node.operator().getQueryTypeCode(), nextTerm, node.isInverted());
                // The collector is null when this is reached for a nested iterator body, so only
                // top-level predicates add hints.
                if (collector != null) {
                    collector.addHint(node.getHint());
                }
                nextTerm = false;
            } else if (node.operator().getType() == Operator.QUANTIFICATION_OPERATOR) { // collection iterator operator
                // An iterator is never written as inverted.
                query.writeWhereClauseOperator(node.operator().getQueryTypeCode(), nextTerm, false);
                if (collector != null) {
                    collector.addHint(node.getHint());
                }
                break;
            } else {
                nextTerm = false;
            }
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "writeWhereClauseOperators");
    }

    /**
     * Must visit predicates in the same order as writeWhereClauseOperators so that each operator
     * lines up with its operands.
     */
    private static void writeWhereClauses(CompiledQuery query, Node root) {
        if (LOGGING) LOGGER.entering(LOGNAME, "writeWhereClause", root);
        Node next = root;
        while (next.getType() == Node.OPERATOR_NODE) { // operator node
            OperatorNode node = (OperatorNode) next;
            next = node.rhs();
            if (node.operator() == Expression.OR) {
                writeWhereClauses(query, node.lhs());
            } else if (node.operator() == Expression.AND) {
                writeWhereClauses(query, node.lhs());
            } else if (node.operator().getType() == Operator.COMPARISON_OPERATOR ||
                node.operator().getType() == Operator.QUANTIFICATION_OPERATOR ||
                node.operator().getType() == Operator.LOGICAL_UNARY_OPERATOR) {
                writeSubNodes(query, node);
            }
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "writeWhereClause");
    }

    /**
     * Resolves field and variable references against the schema. Nodes of any other type are left
     * as they are.
     */
    private void resolveAll(Node root, CompilationContext context) {
        if (LOGGING) LOGGER.entering(LOGNAME, "resolveAll", root);

        if (root == null) {
            return;
        }

        if (root.getType() == Node.OPERATOR_NODE) { // operator node
            OperatorNode node = (OperatorNode) root;
            // An iterator variable is in scope only while its collection and body are resolved. It
            // is removed afterwards, so sibling predicates cannot see it and may reuse the name.
            if (node.operator().getType() == Operator.QUANTIFICATION_OPERATOR) { // collection iterator operator
                CollectionIteratorNode iterNode = (CollectionIteratorNode) node.lhs();
                ExpressionNode exprNode = (ExpressionNode) node.rhs();

                Variable var = iterNode.getVariableNode().getVariable();
                // Reusing a name that is still in scope, such as an iterator nested inside one
                // with the same variable, is rejected.
                if (context.isDefined(var)) {
                    throw new QueryException("VARIABLE_ALREADY_DEFINED", new Object[] { var.getName() });
                } else {
                    context.defineVariable(iterNode.getVariableNode());
                }
                Node collNode = iterNode.getCollectionNode();
                resolveAll(collNode, context);
                resolveAll(exprNode.getExpression().getNode(), context);

                context.destroyVariable(var);
            } else if (node.cardinality() == 2) {
                resolveAll(node.lhs(), context);
                resolveAll(node.rhs(), context);
            } else {
                resolveAll(node.rhs(), context);
            }
        } else if (root.getType() == Node.FIELD_NODE) { // field node
            FieldNode fdNode = (FieldNode) root;
            FieldNode expandedNode = fdNode.getExpandedNode();
            VariableNode varNode = fdNode.getVariableNode();
            Variable var = fdNode.getVariable();
            // A field without a variable is resolved against the candidate class. One with a
            // variable is resolved against the class bound to that variable's definition.
            if (var == null) {
                resolveField(fdNode, context.getCandidateClass(), context);
                if (expandedNode != null)
                    resolveField(expandedNode, context.getCandidateClass(), context);
            } else {
                if (!context.isDefined(var)) {
                    throw new QueryException("VARIABLE_NOT_DEFINED", new Object[] { var.getName() });
                }

                VariableNode varDefNode = context.getVariableDefNode(var);
                // The reference takes the definition's id so that the written field node points at
                // the correct iterator. Any cast on the field is applied at this point.
                varNode.resolve(context._editor, context._info, varDefNode.getId(), fdNode.getCastedType());

                resolveField(fdNode, varNode.getDatastoreSchemaClass(), context);
                if (expandedNode != null)
                    resolveField(expandedNode, varNode.getDatastoreSchemaClass(), context);
            }
        } else if (root.getType() == Node.VARIABLE_NODE) { // variable node
            VariableNode varNode = (VariableNode) root;
            Variable var = varNode.getVariable();
            if (!context.isDefined(var)) {
                throw new QueryException("VARIABLE_NOT_DEFINED", new Object[] { var.getName() });
            }
            VariableNode defNode = context.getVariableDefNode(var);
            // A bare variable reference copies its resolved state from the defining node.
            varNode.copy(defNode);
        } else
        {
            root.getType();
        }

        if (LOGGING) LOGGER.exiting(LOGNAME, "resolveAll");
    }

    private static DatastoreSchemaField findField(DatastoreSchemaClass cls, String name) {
        if (LOGGING) LOGGER.entering(LOGNAME, "findField", new Object[]{cls, name});

        DatastoreSchemaField field = null;
        // A qualified name is looked up directly on the class. An unqualified name goes through
        // findField.
        if (Field.isQualified(name)) {
            field = cls.getField(name);
        } else {
            field = cls.findField(name);
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "findField", field);
        return field;
    }

    private static void writeSubNodes(CompiledQuery query, OperatorNode node) {
        if (LOGGING) LOGGER.entering(LOGNAME, "writeSubNodes", node);
        // Unary operators carry only a right-hand side, so the left-hand side is written only when
        // the cardinality is 2.
        if (node.cardinality() == 2) {
            writeNode(query, node.lhs());
        }
        writeNode(query, node.rhs());
        if (LOGGING) LOGGER.exiting(LOGNAME, "writeSubNodes");
    }

    private static void writeNode(CompiledQuery query, Node child) {
        if (LOGGING) LOGGER.entering(LOGNAME, "writeNode", child);

        // A sub-expression adds nothing to the output; only its inner node is written.
        if (child.getType() == Node.SUBEXPRESSION_NODE) { // sub expression node
            SubExpressionNode expr = (SubExpressionNode) child;
            writeNode(query, expr.getExpression().getNode());
        } else if (child.getType() == Node.OPERATOR_NODE) { // operator node
            OperatorNode node = (OperatorNode) child;
            // Operators are written before their operands, giving a prefix order that the reader
            // can rebuild using each operator's cardinality.
            query.writeWhereClauseNode(node.operator().getCardinality(),
                    node.operator().getQueryTypeCode(),
                    null);
            writeSubNodes(query, node);
        } else if (child.getType() == Node.LITERAL_NODE) { // literal node
            LiteralNode node = (LiteralNode) child;
            // Literal and parameter bytes depend on whether the target database uses UTF-8. Both
            // are written with cardinality 0 because they are leaves.
            query.writeWhereClauseNode(0, node.getLiteral().getQueryTypeCode(), node.getLiteral().toBytes(query.isUTF8()));
        } else if (child.getType() == Node.FIELD_NODE) { // field node
            FieldNode node = (FieldNode) child;
            query.writeWhereClauseFieldNode(node.getRootOfPath().getLOID(), node.getVarId(),
                    node.getPathType().getQueryTypeCode(), node.getQueryPath(),
                    node.getRootOfPath().getIndex());
        } else if (child.getType() == Node.PARAMETER_NODE) { // parameter node
            ParameterNode node = (ParameterNode) child;
            query.writeWhereClauseNode(0, node.getValue().getQueryTypeCode(), node.getValue().toBytes(query.isUTF8()));
        } else if (child.getType() == Node.COLLECTION_ITERATOR_NODE) { // collection iterator node
            CollectionIteratorNode iterNode = (CollectionIteratorNode) child;
            // The iterator node counts as one operand, followed by its collection node.
            query.writeWhereClauseNode(1, iterNode.getQueryTypeCode(), iterNode.toBytes());
            writeNode(query, iterNode.getCollectionNode());
        } else if (child.getType() == Node.VARIABLE_NODE) { // variable node
            VariableNode varNode = (VariableNode) child;
            query.writeWhereClauseNode(0, varNode.getQueryTypeCode(), varNode.toBytes());
      } else if (child.getType() == Node.EXPRESSION_NODE) { // expression node
          ExpressionNode node = (ExpressionNode) child;
          // Writes the iterator body's own operator and operand sequence inline, after the
          // expression node's header.
          query.writeWhereClauseNode(0, node.getQueryTypeCode(), node.toBytes());
          writeWhereClauseOperators(query, node.getExpression().getNode(), false, null);
          writeWhereClauses(query, node.getExpression().getNode());
      }

        if (LOGGING) LOGGER.exiting(LOGNAME, "writeNode");
    }


   /**
     * Resolve FieldNode and set the types of fields and classes.
     */
    private static void resolveField(FieldNode node, DatastoreSchemaClass candidate, CompilationContext context) {
        if (LOGGING) LOGGER.entering(LOGNAME, "resolve", node);

        String[] path = node.getPath();
        String[] cast = node.getPathCast();
        DatastoreSchemaField field = findField(candidate, path[0]);
        if (field == null) {
            throw new QueryException("FIELD_NAME_MISMATCH", new Object[] { path[0]
                                                                           , candidate.toString()
                                                                           , node.toString() });
        }
        node.setRootOfPath(field);

        DatastoreSchemaClass cls;
        // A cast on the first step overrides the root field's domain. An unknown cast class fails
        // here rather than at execution.
        if (cast[0] != null) {
            cls = context.getSchemaEditor().findClass(cast[0], context.getDatastoreInfo());
            if (cls == null) {
                throw new QueryException("INVALID_CAST_TYPE", new Object[] { cast[0] });
            }
        } else {
            cls = (DatastoreSchemaClass) field.getDomain();
        }
        // Each later path step is looked up in the class reached by the step before it. An
        // explicit cast at that step replaces the field's declared domain.
        for (int i = 1; i < path.length; ++i) {
            if (field.isAggregation()) {
                int idx = cls.indexOf(findField(cls, path[i]));
                if (idx == -1) {
                    throw new QueryException("FIELD_NAME_MISMATCH", new Object[] { path[i]
                                                                                 , field.getDomain().toString()
                                                                                 , node.toString() });
                }
                // The class's field index counts the timestamp field but the aggregate's own field
                // list does not, so the index is shifted down by one when a timestamp exists. For
                // example, a field at class index 3 becomes aggregate field 2.
                field = field.getAggregateField(cls.getTimestampField() != null ? idx - 1 : idx);
                // Records the step on the node so the written query path follows the aggregate's
                // inner layout rather than a separate class hop.
                node.aggregatePath(path[i], field);
            } else {
                field = findField(cls, path[i]);
                if (field == null) {
                    throw new QueryException("FIELD_NAME_MISMATCH", new Object[] { path[i]
                                                                                  , cls.toString()
                                                                                  , node.toString() });
                }
            }

            if (cast[i] != null) {
                cls = context.getSchemaEditor().findClass(cast[i], context.getDatastoreInfo());
                if (cls == null) {
                    throw new QueryException("INVALID_CAST_TYPE", new Object[] { cast[i] });
                }
            } else {
                cls = (DatastoreSchemaClass) field.getDomain();
            }
        }
        // The path type is the last field reached. It supplies the query type code written for
        // this field node.
        node.setPathType(field);
        // A node that carries a null-check field gets it replaced by synthetic field 1 of the
        // final resolved field.
        if (node.getNullField() != null) {
          node.setNullField((DatastoreSchemaField)field.getSyntheticField(SchemaFieldConstants.NULL_SYNTHETIC_FIELD));
        }

        if (LOGGING) LOGGER.exiting(LOGNAME, "resolve");
    }

    /**
     * Bind parameterNode to object.
     */
    private static void bindParameterNode(ParameterNode node, Object parameter) {
        if (LOGGING) LOGGER.entering(LOGNAME, "bindParameterNode", node);
        // A null parameter binds as a null object literal.
        if (parameter == null) {
            node.bind(new ObjectLiteral(parameter));
            if (LOGGING) LOGGER.exiting(LOGNAME, "bindParameterNode");
            return;
        }
        // Collections become typed arrays whose element type is taken from the first element.
        // Every element must be assignable to that type, or Array.set throws.
        if (Collection.class.isAssignableFrom(parameter.getClass())) {

            Class cls = Object.class;
            Collection col = (Collection) parameter;
            Iterator elemIter = col.iterator();
            if (elemIter.hasNext()) {
                Object o = elemIter.next();
                cls = o.getClass();
            }
            Object arrayObj = Array.newInstance(cls, col.size());

            elemIter = col.iterator();
            int idx = 0;
            while (elemIter.hasNext()) {
                Object o = elemIter.next();
                Array.set(arrayObj, idx, o);
                ++idx;
            }
            Literal param;
            // Only when the first element's runtime class is exactly DatastoreObject are the
            // elements sent as LOIDs. A subclass yields an ObjectLiteral array.
            if (cls == DatastoreObject.class) {
                param = new LoidLiteralArray((DatastoreObject[]) arrayObj);
            } else {
                param = new ObjectLiteral(arrayObj);
            }
            node.bind(param);
        } else if (parameter instanceof DatastoreObject) {
            node.bind(new LoidLiteral((DatastoreObject) parameter));
        } else {
            node.bind(new ObjectLiteral(parameter));
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "bindParameterNode");
    }

    /**
     * Get the different classes, which are required to create the projection.
     *
     * @return     The array of distinct UserSchemaClass's
     */
    public UserSchemaClass[] getProjectionClasses() {
        return _projectionClasses;
    }

    public void setProjectionClasses(UserSchemaClass[] classes) {
        _projectionClasses = classes;
    }

    /**
     * Get the batch size of this query.
     *
     * @return     the batch size
     */
    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Set the batch size of this query.
     *
     * @param batchSize     the batch size
     */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * Get the result identifiers.
     *
     * @return     the result identifiers
     */
    public int[] getResultId() {
        return resultId;
    }

    /**
     * True, if the result identifers have been set.
     *
     * @return boolean
     */
    public boolean hasResultId() {
        // Needs at least two elements. The pair {-1, -1} means no result identifiers.
        if (resultId != null && !(resultId[0] == -1 && resultId[1] == -1))
            return true;
        else
            return false;
    }

    /**
     * Set the result identifiers.
     *
     * @param resultId     the result identifiers
     */
    public void setResultId(int[] resultId) {
        this.resultId = resultId;
    }


    /**
     * return the cursor query flag.
     *
     * @return     boolean
     */
    public boolean isCursorQuery() {
        return _isCursorQuery;
    }

    /**
     * set the cursor query flag.
     *
     * @param cursorQuery     boolean
     */
    public void setCursorQuery(boolean cursorQuery) {
        this._isCursorQuery = cursorQuery;
    }

    public Projection[] getProjection() {
        return _projection;
    }

    public int[] getTypeIds() {
        return _typeIds;
    }

    public void setTypeIds(int[] ids) {
        _typeIds = ids;
    }

    public int[] getRepFactors() {
        return _repFactors;
    }

    public void setRepFactors(int[] factors) {
        _repFactors = factors;
    }

    public int[] getProperties() {
      return _properties;
    }

    public void setProperties(int[] _properties) {
      this._properties = _properties;
    }

    public int getNumColumns() {
        return _numColumns;
    }

    public void setNumColumns(int columns) {
        _numColumns = columns;
    }

    
    /**
     * Get the maximum number of objects of this query.
     * 
     * @return the maximum number of objects
     */
    public int getMaxObjects() {
      return maxObjects;
    }

    /**
     * Set the maximum number of objects of this query.
     *
     * @param maxObjects     the maximum number of objects
     */
    public void setMaxObjects(int maxObjects) {
      this.maxObjects = maxObjects;
    }

    /**
     * Get the executedOnSecondary flag.
     *
     * @return           true, if this query was already on a secondary
     */
    public boolean getExecutedOnSecondary() {
      return executedOnSecondary;
    }

    /**
     * Set the executedOnSecondary flag.
     */
    public void setExecutedOnSecondary() {
      this.executedOnSecondary = true;
    }

    /**
     * Return the Instance Lock.
     *
     * @return           the Instance Lock
     */
    public short getInstanceLock() {
      return instanceLock;
    }

    /**
     * Set the Instance Lock flag.
     *
     * @param lock     the Instance Lock to set
     */
    public void setInstanceLock(short lock) {
      instanceLock = lock;
    }

    /**
     * Move to the next datastore. This will reset the resultId and the executedOnSecondary flag.
     *
     * @return the next datastore, or null, if no more is available
     */
    public DatastoreInfo nextDatastore() {
      // The index starts at -1, so the first call returns datastore 0. Each call resets the result
      // id and the secondary flag for the new datastore.
      ++datastoreIndex;
      resultId =  null;
      executedOnSecondary = false;
      // Once the list is used up, the index stays past the end and currentDatastore returns null.
      if(datastoreIndex >= _datastores.length) {
        return null;
      } else {
        // The count fetched from the previous datastore is added to the total before the counter
        // is reset. For example, fetching 10 and then moving on gives numFetchedOtherDatabases of
        // 10 and numFetched of 0.
        numFetchedOtherDatabases += numFetched;
        numFetched = 0;
        return _datastores[datastoreIndex];
      }
    }

    /**
   * Return the current datastore.
   *
   * @return The current datastore or null.
   */
    public DatastoreInfo currentDatastore() {
      // Returns null before the first nextDatastore call and after the last one.
      if(datastoreIndex < 0 || datastoreIndex >= _datastores.length) {
        return null;
      } else {
        return _datastores[datastoreIndex];
      }
    }

    /**
     * True, if the current query uses UTF-8.
     * 
     * @return True, if the current query uses UTF-8.
     */
    public boolean isUTF8() {
      return utf8;
    }

    /**
     * Set the current UTF8 option.
     * 
     * @param isUTF8  true, if the query uses UTF-8
     */
    public void setUTF8(boolean isUTF8) {
      this.utf8 = isUTF8;
    }

    /**
     * Return the number of instances fetched from other databases.
     *
     * @return             the number of instances
     */
    public int getNumFetchedOtherDatabases() {
      return numFetchedOtherDatabases;
    }

    /**
     * Increase the number of fetched instances by num.
     *
     * @param num          the number to increase
     */
    public void increaseNumFetched( int num ) {
      numFetched += num;
    }

    /**
     * Return the options of the query.
     *
     * @return             the options
     */
    public int getOptions() {
      return options;
    }

    /**
     * Set the options of the query.
     *
     * @param options      the options to set
     */
    public void setOptions( int options ) {
      this.options = options;
    }

    /**
     * Return the lock mode on matching objects.
     *
     * @return             the lock mode
     */
    public DataStoreLockMode getLock() {
      return lock;
    }

    /**
     * Set the lock mode on matching objects.
     *
     * @param lock        the lock mode to set
     */
    public void setLock(DataStoreLockMode lock) {
      this.lock = lock;
    }

    /**
     * Return the lock mode on all objects of the class.
     *
     * @return             the lock mode
     */
    public DataStoreLockMode getClassLock() {
      return classLock;
    }

    /**
     * Set the lock mode on all objects of the class.
     *
     * @param lock        the lock mode to set
     */
    public void setClassLock( DataStoreLockMode lock ) {
      this.classLock = lock;
    }

}
