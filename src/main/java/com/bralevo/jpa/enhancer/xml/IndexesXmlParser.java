/*
 * Reads an indexes XML file through a resource loader and turns it into index metadata grouped by
 * class name. parse opens the stream and passes it to ValidatingXmlParser with the indexes schema
 * and namespace. It then walks every class element, every index element under that class, and
 * every attribute element under each index. Each index becomes an IndexMetaData holding its name
 * and its attribute names in document order, and is appended to its class's list.
 */
package com.bralevo.jpa.enhancer.xml;

import com.bralevo.jpa.core.metadata.IndexMetaData;
import com.bralevo.jpa.enhancer.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.PersistenceException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class IndexesXmlParser {
	public static final String VSNT_NAMESPACE = "http://bralevo.com/jpa/xml/indexes";

	private final ResourceLoader fileSource;

	public IndexesXmlParser(ResourceLoader fileSource) {
		this.fileSource = fileSource;
	}


	/**
	 * @param indexesFileName - name of the XML file, loaded through the resource loader
	 */
	public IndexesXmlParseResult parse(String indexesFileName) {
		// A missing resource fails here with a PersistenceException before any parsing starts, and
		// read errors come out as an unchecked RuntimeException.
		Element root = openAndValidateIndexesFile(indexesFileName);
		Map<String, List<IndexMetaData>> indexesMap = parseIndexMetaData(root);
		return new IndexesXmlParseResult(indexesMap);
	}

	private Map<String, List<IndexMetaData>> parseIndexMetaData(Element root) {
		HashMap<String, List<IndexMetaData>> indexesMap = new HashMap<String, List<IndexMetaData>>();
		// getElementsByTagName matches descendants at any depth. Each class, index and attribute
		// element is expected to carry a name attribute; without one, getNamedItem yields null and
		// the dereference that follows fails.
		NodeList classNodes = root.getElementsByTagName("class");
		for (int indexOfClass = 0; indexOfClass < classNodes.getLength(); indexOfClass++) {
			Element classNode = (Element) classNodes.item(indexOfClass);
			String className = classNode.getAttributes().getNamedItem("name").getTextContent();

			NodeList indexNodes = classNode.getElementsByTagName("index");
			for (int indexOfIndex = 0; indexOfIndex < indexNodes.getLength(); indexOfIndex++) {
				Element indexNode = (Element) indexNodes.item(indexOfIndex);
				NamedNodeMap nodeAttributes = indexNode.getAttributes();
				String indexName = nodeAttributes.getNamedItem("name").getTextContent();


				NodeList attributeNodes = indexNode.getElementsByTagName("attribute");
				int attributeNodesCount = attributeNodes.getLength();
				String[] indexedAttributes = new String[attributeNodesCount];
				for (int indexOfAttribute = 0; indexOfAttribute < attributeNodesCount; indexOfAttribute++) {
					indexedAttributes[indexOfAttribute] = attributeNodes.item(indexOfAttribute).getAttributes().getNamedItem("name").getTextContent();
				}
				addIndexMetadata(indexesMap, new IndexMetaData(indexName, indexedAttributes), className);
			}
		}
		return indexesMap;
	}

	/**
	 * Creates a class's list the first time the class appears, so a class named twice in the file
	 * gets one merged list; for example, two class elements named a.B with one index each give a
	 * list of two.
	 */
	protected void addIndexMetadata(Map<String, List<IndexMetaData>> indexesMap, IndexMetaData index, String className) {
		List<IndexMetaData> indexes = indexesMap.get(className);
		if (indexes == null) {
			indexes = new LinkedList<IndexMetaData>();
			indexesMap.put(className, indexes);
		}
		indexes.add(index);
	}

	private Element openAndValidateIndexesFile(String indexesFileName) {
		InputStream is = fileSource.getResourceAsStream(indexesFileName);
		if (is == null) {
			throw new PersistenceException("could not open: " + indexesFileName);
		}
		try {
			return ValidatingXmlParser.parse(new InputSource(is), "indexes_1_0.xml", VSNT_NAMESPACE);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
