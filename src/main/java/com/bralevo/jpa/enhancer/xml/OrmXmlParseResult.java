/*
 * Carries what one orm mapping file yields besides entity updates: whether it enables
 * cascade-persist, its named queries by name, and its enum mappings.
 */
package com.bralevo.jpa.enhancer.xml;

import com.bralevo.jpa.core.QueryDefinition;
import com.bralevo.jpa.core.metadata.ClassMetaData;

import java.util.Map;

public class OrmXmlParseResult<T extends ClassMetaData> {
	final public boolean cascadePersist;
	final public Map<String, QueryDefinition> namedQueries;
	/**
	 * Keyed by entity class name, then by attribute name.
	 */
	final public Map<String, Map<String, OrmXmlParser.EnumMappingType>> enumMappings;

	public OrmXmlParseResult(boolean cascadePersist, Map<String, QueryDefinition> namedQueries,
	                         Map<String, Map<String, OrmXmlParser.EnumMappingType>> enumMappings) {
		this.cascadePersist = cascadePersist;
		this.namedQueries = namedQueries;
		this.enumMappings = enumMappings;
	}
}
