/*
 * Collects what a Criteria query needs to become a query AST: the result class given at creation
 * and a single WHERE predicate. Callers create it through BralevoCriteriaBuilder.createQuery, may
 * call where with a BralevoPredicate, and then ask ast() for a QueryRootNode. That node is named
 * after the result class's simple name, and its condition is the predicate's Condition, or null
 * when no predicate is set. ast() reads the fields at the moment it is called, so it reflects
 * every where call made before it.
 */
package com.bralevo.jpa.criteria;

import com.bralevo.jpa.core.NotImplementedException;
import com.bralevo.query.ast.QueryNode;
import com.bralevo.query.ast.QueryNodeFactory;
import com.bralevo.query.ast.QueryRootNode;

import java.util.List;
import java.util.Set;

import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;
import javax.persistence.criteria.Subquery;
import javax.persistence.metamodel.EntityType;

public class BralevoCriteriaQuery<T> implements CriteriaQuery<T> {

    /**
     * Only the class's simple name reaches the AST, through ast().
     */
    private final Class<T> resultClass;
    /**
     * Stays null until where(Expression) is given a predicate, and ast() turns null into a query
     * with no condition.
     */
    private BralevoPredicate where;

    public BralevoCriteriaQuery(Class<T> resultClass) {
        this.resultClass = resultClass;
    }

    @Override
    public <X> Root<X> from(Class<X> entityClass) {
        // Returns a new root on each call, and the query does not keep it, so the name ast() uses
        // comes from resultClass rather than entityClass.
        return new BralevoRoot<X>("", entityClass);
    }

    @Override
    public <X> Root<X> from(EntityType<X> entity) {
        throw new NotImplementedException();
    }

    @Override
    public <U> Subquery<U> subquery(Class<U> type) {
        throw new NotImplementedException();
    }

    @Override
    public Set<Root<?>> getRoots() {
        throw new NotImplementedException();
    }

    @Override
    public Selection<T> getSelection() {
        throw new NotImplementedException();
    }

    @Override
    public Predicate getRestriction() {
        throw new NotImplementedException();
    }

    @Override
    public List<Expression<?>> getGroupList() {
        throw new NotImplementedException();
    }

    @Override
    public Predicate getGroupRestriction() {
        throw new NotImplementedException();
    }

    @Override
    public boolean isDistinct() {
        throw new NotImplementedException();
    }

    @Override
    public Class<T> getResultType() {
        throw new NotImplementedException();
    }

    @Override
    public CriteriaQuery<T> select(Selection<? extends T> selection) {
        // Returns this query. The selection argument is not recorded, and the current WHERE
        // predicate is kept.
        return this;
    }

    @Override
    public CriteriaQuery<T> multiselect(Selection<?>... selections) {
        throw new NotImplementedException();
    }

    @Override
    public CriteriaQuery<T> multiselect(List<Selection<?>> selectionList) {
        throw new NotImplementedException();
    }

    @Override
    public CriteriaQuery<T> where(Expression<Boolean> restriction) {
        where = (BralevoPredicate) restriction;
        // Each call replaces any earlier restriction. The argument must be a BralevoPredicate;
        // passing null clears the condition.
        return this;
    }

    @Override
    public CriteriaQuery<T> where(Predicate... restrictions) {
        throw new NotImplementedException();
    }

    @Override
    public CriteriaQuery<T> groupBy(Expression<?>... grouping) {
        throw new NotImplementedException();
    }

    @Override
    public CriteriaQuery<T> groupBy(List<Expression<?>> grouping) {
        throw new NotImplementedException();
    }

    @Override
    public CriteriaQuery<T> having(Expression<Boolean> restriction) {
        throw new NotImplementedException();
    }

    @Override
    public CriteriaQuery<T> having(Predicate... restrictions) {
        throw new NotImplementedException();
    }

    @Override
    public CriteriaQuery<T> orderBy(Order... o) {
        throw new NotImplementedException();
    }

    @Override
    public CriteriaQuery<T> orderBy(List<Order> o) {
        throw new NotImplementedException();
    }

    @Override
    public CriteriaQuery<T> distinct(boolean distinct) {
        throw new NotImplementedException();
    }

    @Override
    public List<Order> getOrderList() {
        throw new NotImplementedException();
    }

    @Override
    public Set<ParameterExpression<?>> getParameters() {
        throw new NotImplementedException();
    }

    public QueryRootNode ast() {
        // Builds a fresh node on each call from the current fields, so a where made after one
        // ast() call shows up in the next. For a result class Person and no where, the root
        // carries "Person" and a null condition.
        return QueryNodeFactory.root(
            "",
            resultClass.getSimpleName(),
            createCondition());
    }

    private QueryNode createCondition() {
        return where == null ? null : where.getCond();
    }

}
