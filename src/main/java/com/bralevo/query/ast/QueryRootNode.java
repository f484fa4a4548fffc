/*
 * Top of a query tree. It holds the select list, the DISTINCT flag, the from variables, the where
 * clause and the order-by items. It can also look up a from variable, and the entity name behind
 * it, by alias.
 */
package com.bralevo.query.ast;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class QueryRootNode implements QueryNode {
    /**
     * The constructor stores these lists as passed in, without copying, so later changes to the
     * caller's list show up here.
     */
    public final List<Selectable> select;
    public final boolean distinct;
    public final List<FromVariable> from;
    public final QueryNode where;
    public final List<OrderByItem> orderBy;


    public QueryRootNode(List<Selectable> sel, boolean distinct, List<FromVariable> vars, QueryNode where, List<OrderByItem> orderBy) {
        this.select = sel;
        this.distinct = distinct;
        this.from = vars;
        this.where = where;
        this.orderBy = orderBy;
    }

    @Override
    public String toString() {
        // Renders only SELECT, FROM and an optional WHERE; DISTINCT and ORDER BY are left out of
        // the text.
        String str = "SELECT " + AstUtil.join(select, ", ") + " FROM " + AstUtil.join(from, ", ");
        if (where != null) {
            str += " WHERE " + where;
        }
        return str;
    }

    /**
     * distinct is not compared, so queries differing only in DISTINCT are equal. A null where
     * equals only a null where.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null || obj.getClass() != getClass())
            return false;

        QueryRootNode castedObj = (QueryRootNode) obj;
        // select, from and orderBy are compared with equals directly, so they must be non-null;
        // only where may be null.
        return this.select.equals(castedObj.select)
                && this.from.equals(castedObj.from)
                && Objects.equals(this.where, castedObj.where)
                && this.orderBy.equals(castedObj.orderBy)
                ;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, leaving out distinct, so equal roots
        // get equal hashes.
        return Objects.hash(select, from, where, orderBy);
    }

    @Override
    public Object accept(QueryNodeVisitor v) {
        return v.visit(this);
    }

    /**
     * Case-sensitive linear scan of the from list by alias. The first match wins if aliases
     * repeat, and null is returned when none matches. A null varName throws NullPointerException.
     */
    public FromVariable var(String varName) {
        for (FromVariable fv : from) {
            if (varName.equals(fv.varName)) {
                return fv;
            }
        }
        return null;
    }

    /**
     * Gives an entity name only for range variables; a collection alias and an unknown alias both
     * give null. For example, with from [Person AS p], entityName("p") returns "Person".
     */
    public String entityName(String varName) {
        FromVariable var = var(varName);
        return var == null ? null : var.accept(EntityNameSelector.INSTANCE, null);
    }

    /**
     * Stateless visitor shared through INSTANCE; its Void parameter is unused and passed as null.
     */
    private static class EntityNameSelector implements FromVariableVisitor<Void, String> {
        public static EntityNameSelector INSTANCE = new EntityNameSelector();

        @Override
        public String visit(RangeVariable var, Void param) {
            return var.entityName;
        }

        @Override
        public String visit(CollectionVariable var, Void param) {
            return null;
        }
    }
}
