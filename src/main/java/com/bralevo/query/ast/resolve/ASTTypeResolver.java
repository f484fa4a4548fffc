package com.bralevo.query.ast.resolve;

import com.bralevo.jpa.core.metadata.MetaData;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.types.ASTTypes;

/**
 * Class used to resolve the types for a query.
 * <p/>
 * The resolver uses meta-data to look up all expression nodes in a query
 * and finds their types.  Each node that represents some kind of an expression
 * or field has an Java object type and this is represented in a {@link
 * com.bralevo.query.ast.types.ResultType} object associated with the query
 * meta data.
 * <p/>
 * In addition to the query types this also collects the constraints on query
 * parameters which is used by the type checker.
 */
public class ASTTypeResolver {

    private final ASTTypeResolverVisitor visitor;

    /**
     * One visitor instance is shared by every resolve call, so its path type map and parameter
     * constraints build up across queries.
     */
    public ASTTypeResolver(MetaData entityResolver) {
        this.visitor = new ASTTypeResolverVisitor(new MetadataASTFieldTypeResolver(entityResolver));
    }

    public ASTTypes resolve(QueryRootNode root) {
        // The visitor returns an ASTTypes only for a root node, which is why this cast holds.
        return (ASTTypes) root.accept(visitor);
    }
}
