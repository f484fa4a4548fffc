/*
 * Parses a JPQL string into a syntax tree, checks that tree against entity metadata, and runs a
 * datastore query whose raw rows come back as a lazily resolving list. A caller first calls parse,
 * then checkAST to get the resolved types, and then executes with a SelectResultType that
 * describes the shape of each row.
 */
package com.bralevo.jpa.core.query;

import com.bralevo.jpa.core.BralevoEntityManagerImpl;
import com.bralevo.jpa.core.BralevoQueryContext;
import com.bralevo.jpa.core.metadata.MetaData;
import com.bralevo.jpa.jpql.parser.JpqlParserException;
import com.bralevo.jpa.jpql.parser.antlr.AntlrJpqlParser;
import com.bralevo.jpa.jpql.parser.antlr.DateParser;
import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.query.DatastoreQuery;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.check.ASTTypeChecker;
import com.bralevo.query.ast.resolve.ASTTypeResolver;
import com.bralevo.query.ast.support.SupportCheckingVisitor;
import com.bralevo.query.ast.types.ASTTypes;
import com.bralevo.query.ast.types.SelectResultType;

import java.util.List;

import javax.persistence.LockModeType;

public class ASTQueryExecutor {
    /**
     * The query runs with the JPA lock mode mapped to a datastore mode and a fixed NOLOCK second
     * mode. The raw row array goes unchanged into ResultList, which loads referenced entities in
     * batches only when elements are read.
     */
    public static List<Object> getResultList(BralevoQueryContext ctx, SelectResultType type, DatastoreQuery query, LockModeType lockMode) {
        Object[] result = ctx.executeQuery(
                query,
                BralevoEntityManagerImpl.mapLockMode(lockMode),
                DataStoreLockMode.NOLOCK, 0);

        return new ResultList<Object>(ctx, type, lockMode, result);
    }
	
	/**
	 * The order matters: unsupported method calls are rejected before typing, and the checker
	 * needs the types that the resolver derives from the metadata.
	 */
	public static ASTTypes checkAST(QueryRootNode ast, MetaData md) {
        // check that the ast calls to methods are supported
        SupportCheckingVisitor.check(ast);

        // resolve types and check the query
        ASTTypeResolver tr = new ASTTypeResolver(md);
        ASTTypes types = tr.resolve(ast);
        ASTTypeChecker.check(ast, types);
        
        return types;
	}
	
	/**
	 * A parser failure becomes an IllegalArgumentException whose message holds the parser message
	 * and the full query string, and which keeps the original as its cause.
	 */
	public static QueryRootNode parse(DateParser dp, String queryString) {
		try {
			AntlrJpqlParser p = new AntlrJpqlParser(dp);
			QueryRootNode ast = p.parse(queryString);
			return ast;
		} catch (JpqlParserException ex) {
			throw new IllegalArgumentException(
					"Illegal Query String: " + ex.getMessage()+" " + queryString, ex);
		}
	}
}
