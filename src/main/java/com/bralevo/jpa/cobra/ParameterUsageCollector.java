package com.bralevo.jpa.cobra;

import com.bralevo.query.ast.QueryRootNode;

import java.util.Map;

/**
 * Collects usage info for query input parameters.
 */
public class ParameterUsageCollector {

	/**
	 * Collects the usage info for each parameter in the given query.
	 *
	 * @param ast query to inspect
	 * @return usage info per parameters keyed by parameter name
	 */
	public static Map<String, InputParameterUsage> collect(QueryRootNode ast) {
		// The visitor returns its usage map from the root visit, hence this cast.
		return (Map<String, InputParameterUsage>) ast.accept(new ParameterUsageVisitor());
	}

	private ParameterUsageCollector() {
	}
}
