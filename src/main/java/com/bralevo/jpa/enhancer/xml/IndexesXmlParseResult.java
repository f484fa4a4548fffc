/*
 * Holds the indexes read from an indexes XML file, as lists of index metadata keyed by class name.
 */
package com.bralevo.jpa.enhancer.xml;

import com.bralevo.jpa.core.metadata.IndexMetaData;

import java.util.List;
import java.util.Map;

public class IndexesXmlParseResult {
	final public Map<String, List<IndexMetaData>> indexesMap;

	public IndexesXmlParseResult(Map<String, List<IndexMetaData>> indexesMap) {
		this.indexesMap = indexesMap;
	}
}
