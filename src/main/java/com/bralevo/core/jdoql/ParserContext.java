/*
 * Collects the state built up while one query is parsed: entities keyed by reference, parameters,
 * variables keyed by name, the clause nodes, fetch group names and fetch joins, plus the declared
 * parameter and variable maps. A nested query gets its own context linked to the enclosing one
 * through the parent reference, and the enclosing context can point to the nested one through the
 * sub-query reference. Most getters return the live collections rather than copies, so callers
 * that add to them change this context. Fetch joins are only visited when processFetchGroups is
 * called with a visitor.
 */
package com.bralevo.core.jdoql;

import com.bralevo.core.jdo.query.ImportResolver;
import com.bralevo.core.metadata.ClassMetaData;
import com.bralevo.core.metadata.ModelMetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParserContext {

    //List of all entities that are involved in the query ie.
    //Select * from from a, b where a.b = c.name...
    //entities would be a, b, c
    private Map entities = new HashMap();

    //List of all parameters used in the query
    private List parameters = new ArrayList();

    //A map of all of the variable structs used in the query
    private Map variables = new HashMap();

    /**
     * Model metadata passed in at construction; getModelMetaData and getJmd both return it.
     */
    private ModelMetaData jmd;

    private SelectNode selectNode;
    private FromNode fromNode;
    private WhereNode whereNode;
    private GroupByNode groupByNode;
    private HavingNode havingNode;
    private OrderByNode orderByNode;
    /**
     * Context of the enclosing query, set only by the two-argument constructor and null for a
     * top-level query.
     */
    private ParserContext parentContext;
    private ParserContext subQuery;
    private ClassMetaData cmd;
    private Set fetchGroupNames = new HashSet();
    private List fetchJoins = new ArrayList();
    public com.bralevo.core.jdo.query.SubQueryNode subQueryNode;

    public ImportResolver impres;
    /**
     * Declared parameters stored by setDeclaredParams and read back through getParams; null until
     * set.
     */
    private Map params;
    private Map declaredVars;

    public ParserContext(ModelMetaData jmd) {
        this.jmd = jmd;

    }

    public ParserContext(ModelMetaData jmd, ParserContext parentCtx) {
        this(jmd);
        this.parentContext = parentCtx;
    }

    public ParserContext getParentContext() {
        return parentContext;
    }

    public ParserContext getSubQuery() {
        return subQuery;
    }

    public void setSubQuery(ParserContext subQuery) {
        this.subQuery = subQuery;
    }

    public ModelMetaData getModelMetaData() {
        return jmd;
    }

    public void addEntity(EntityNode entity) {
        // The first entity registered under a reference wins; a later entity with the same
        // reference is ignored rather than replacing it.
        if (!entities.containsKey(entity.getRef())) {
            entities.put(entity.getRef(), entity);
        }
    }

    public Map getEntities() {
        return entities;
    }

    public EntityNode getEntity(String name) {
        return (EntityNode) entities.get(name);
    }

    public List getEntitiesList() {
        // Builds a fresh list, so callers may change it without touching the map; its order
        // follows HashMap iteration and is not defined.
        return new ArrayList(entities.values());
    }

    public void addParameter(ParameterNode paramater) {
        //@TODO - Check that a paramater with the same anme has same type if so ok else error
        if (!parameters.contains(paramater)) {
            parameters.add(paramater);
        }
    }

    public List getParameters() {
        return parameters;
    }

    public ModelMetaData getJmd() {
        return jmd;
    }

    public FromNode getFromNode() {
        return fromNode;
    }

    public void setFromNode(FromNode fromNode) {
        this.fromNode = fromNode;
    }

    public SelectNode getSelectNode() {
        return selectNode;
    }

    public void setSelectNode(SelectNode selectNode) {
        this.selectNode = selectNode;
    }

    public WhereNode getWhereNode() {
        return whereNode;
    }

    public void setWhereNode(WhereNode whereNode) {
        this.whereNode = whereNode;
    }

    public OrderByNode getOrderByNode() {
        return orderByNode;
    }

    public void setOrderByNode(OrderByNode orderByNode) {
        this.orderByNode = orderByNode;
    }

    public GroupByNode getGroupByNode() {
        return groupByNode;
    }

    public void setGroupByNode(GroupByNode groupByNode) {
        this.groupByNode = groupByNode;
    }

    public HavingNode getHavingNode() {
        return havingNode;
    }

    public void setHavingNode(HavingNode havingNode) {
        this.havingNode = havingNode;
    }


    /**
     * Stores the variable under its name; a later variable with the same name replaces the earlier
     * one.
     */
    public void addVariable(VarStruct var) {
        //@TODO - Check the variable is not already mapped to another variable
        //if it is then return an errro message
        variables.put(var.getName(), var);
    }

    public VarStruct getVar(String name) {
        return (VarStruct) variables.get(name);
    }

    public Map getVariables() {
        return variables;
    }

    public void setCmd(ClassMetaData classMetaData) {
        this.cmd = classMetaData;
    }

    public ClassMetaData getCmd() {
        return cmd;
    }

    /**
     * Names go into a set, so a repeated name is kept once.
     */
    public void addFetchGroupName(String name) {
        fetchGroupNames.add(name);
    }

    public Set getFetchGroupNames() {
        return fetchGroupNames;
    }

    /**
     * Fetch joins are kept in the order added, and the same node may be added more than once.
     */
    public void addFetchJoin(FetchJoinNode fetchJoinNode) {
        fetchJoins.add(fetchJoinNode);
    }

    public List getFetchJoins() {
        return fetchJoins;
    }

    /**
     * Visits each recorded fetch join in the order it was added; the nodes the visitor returns are
     * discarded, so any effect comes through the visitor itself.
     */
    public void processFetchGroups(JDOQLVisitor visitor) {
        Iterator iterator = fetchJoins.iterator();
        while (iterator.hasNext()) {
            FetchJoinNode fetchJoinNode = (FetchJoinNode) iterator.next();
            fetchJoinNode.visit(visitor);
        }
    }

    public void setDeclaredParams(Map params) {
        this.params = params;
    }


    public Map getParams() {
        return params;
    }

    public Map getDeclaredVars() {
        return declaredVars;
    }

    /**
     * Declared variables stored here are returned by getDeclaredVars; null until set.
     */
    public void setDeclaredVars(Map declaredVars) {
        this.declaredVars = declaredVars;
    }
}
