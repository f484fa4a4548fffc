package com.bralevo.query.ast.check;

import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.types.ASTTypes;

public class ASTTypeChecker {

    private ASTTypeChecker(){}

    /**
     * Performs type checking. Throws ASTTypeException if there is a problem.
     */
    public static ASTTypes check(QueryRootNode root, ASTTypes astTypes) {
        // The visitor returns null from the root visit, so this always returns null; callers read
        // types from the instance they passed in.
        return (ASTTypes) root.accept(new ASTTypeCheckerVisitor(astTypes));
    }

}
