/*
 * Converts a parsed query tree into a datastore query by having the root node accept a visitor,
 * which is given the stored factory, the type information, the bound parameters and a time zone.
 */
package com.bralevo.jpa.cobra;

import com.bralevo.odbms.query.DatastoreQuery;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.types.ASTTypes;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * FOR INTERNAL USE ONLY! This converts a query AST to a Cobra query.
 */
public class ASTToCobra {

    private final DatastoreQueryFactory factory;

    public ASTToCobra(DatastoreQueryFactory factory) {
        this.factory = factory;
    }

    public DatastoreQuery convert(QueryRootNode root, ASTTypes types) {
        // Uses a new empty parameter map and the JVM default time zone.
        return convert(root, types, new HashMap(), TimeZone.getDefault());
    }

    public DatastoreQuery convert(QueryRootNode root, ASTTypes types,
            Map<String, Object> params, TimeZone tz) {
        return (DatastoreQuery) root.accept(new ASTToCobraVisitor(factory,
            types, params, tz));
    }
}
