package com.bralevo.jpa.enhancer.xml;

import com.bralevo.jpa.core.QueryDefinition;
import com.bralevo.jpa.core.metadata.AttributeMetaData;
import com.bralevo.jpa.core.metadata.ClassMetaData;
import com.bralevo.jpa.enhancer.DuplicateIdException;
import com.bralevo.jpa.enhancer.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EnumType;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses an orm.xml mapping file, adding or updating entity metadata and collecting named queries,
 * cascade-persist and enum map mappings.
 */
public class OrmXmlParser<T extends ClassMetaData> {
	public static final String ORM_NAMESPACE = "http://java.sun.com/xml/ns/persistence/orm";

	private final EntityMetaDataFactory<T> entityMetaDataFactory;
	private final ResourceLoader fileSource;

	/**
	 * Indicates how an Entity attribute is to be persisted to the DB
	 * VALUE_STRING - Value of a Map<String,Enum> to be persisted as a String
	 * VALUE_ORDINAL - Value of a Map<String,Enum> to be persisted as an Ordinal
	 * KEY_STRING - Key of a Map<Enum,String> to be persisted as a String
	 * KEY_ORDINAL - Key of a Map<Enum,String> to be persisted as a Ordinal
	 * ORDINAL_ORDINAL - Key and Value of a Map<Enum,Enum> to be persisted as Ordinals
	 * ORDINAL_STRING - Key as Ordinal and Value as String of a Map<Enum,Enum> to be persisted as Ordinal and String respectively
	 * STRING_ORDINAL - Key as String and Value as Ordinal of a Map<Enum,Enum> to be persisted as String and Ordinal respectively
	 * STRING_STRING - Key and Value of a Map<Enum,Enum> to be persisted as Strings
	 */
	public enum EnumMappingType {
		VALUE_STRING, VALUE_ORDINAL, KEY_STRING, KEY_ORDINAL, ORDINAL_ORDINAL, ORDINAL_STRING, STRING_ORDINAL, STRING_STRING
	}

	public OrmXmlParser(EntityMetaDataFactory<T> entityMetaDataFactory, ResourceLoader fileSource) {
		this.entityMetaDataFactory = entityMetaDataFactory;
		this.fileSource = fileSource;
	}

	/**
	 * @param entities        - entities map already loaded from persistence.xml. They may be updated with entities from XML
	 *                        mapping or new entities can be added
	 * @param mappingFileName - name of the XML file, loaded through the resource loader
	 */
	public OrmXmlParseResult<T> parse(Map<String, T> entities, String mappingFileName) {
		Element root = openAndValidateMappingFile(mappingFileName);
		// Runs first because it mutates the caller's entities map; the remaining parts only read
		// the document.
		parseEntities(entities, root);
		return new OrmXmlParseResult<T>(parseCascadePersist(root), parseNamedQueries(mappingFileName, root), parseEnumMappings(root));
	}

	private Map<String, QueryDefinition> parseNamedQueries(String mappingFileName, Element root) {
		Map<String, QueryDefinition> namedQueries = new HashMap<String, QueryDefinition>();
		NodeList namedQueryNodeList = root.getElementsByTagName("named-query");
		for (int i = 0; i < namedQueryNodeList.getLength(); i++) {
			Element queryElement = (Element) namedQueryNodeList.item(i);
			String queryName = queryElement.getAttribute("name");
			NodeList queryNodeList = queryElement.getElementsByTagName("query");
			// Exactly one query element is required; zero or several are rejected rather than
			// choosing one.
			if (queryNodeList.getLength() != 1) {
				throw new PersistenceException("Malformed query entry in " + mappingFileName + " for query " + queryName +
						": Expected 1 query definition but got " + queryNodeList.getLength());
			}
			// Duplicates are detected only within this file; the caller merges files with putAll,
			// where a later file overwrites an earlier query of the same name.
			if (namedQueries.containsKey(queryName)) {
				throw new PersistenceException("Duplicate named query '" + queryName + "' in " + mappingFileName);
			}
			NodeList lockModeNodeList = queryElement.getElementsByTagName("lock-mode");

			LockModeType lockModeType = null;
			if (lockModeNodeList.getLength() == 1) {
				String lockModeId = lockModeNodeList.item(0).getTextContent().trim();
				// valueOf throws IllegalArgumentException for text that is not a LockModeType
				// constant name, and matching is case-sensitive.
				lockModeType = LockModeType.valueOf(lockModeId);
			}

			QueryDefinition queryDefinition = new QueryDefinition(queryNodeList.item(0).getTextContent().trim(), lockModeType);
			namedQueries.put(queryName, queryDefinition);
		}
		return namedQueries;
	}

	private void parseEntities(Map<String, T> entities, Element root) {
		NodeList list = root.getElementsByTagName("entity");
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			String className = element.getAttribute("class");
			T entityMetaInfo = entities.get(className);
			// A class already known from persistence.xml keeps its existing metadata; only unknown
			// classes are created.
			if (entityMetaInfo == null) {
				entityMetaInfo = entityMetaDataFactory.createEntity(className);
				entities.put(className, entityMetaInfo);
			}
			// The factory may return null, in which case the null entry stays in the map and id
			// resolution is skipped.
			if (entityMetaInfo != null) {
				tryResolveIdField(element, className, entityMetaInfo);
			}
		}
	}

	private boolean parseCascadePersist(Element root) {
		NodeList list = root.getElementsByTagName("cascade-persist");
		// Presence alone turns it on; the element's content is not read.
		boolean cascadePersist = list.getLength() > 0;
		return cascadePersist;
	}

	/**
	 * @param mappingFileName - name of the XML file, loaded through the resource loader
	 */
	private Element openAndValidateMappingFile(String mappingFileName) {
		InputStream is = fileSource.getResourceAsStream(mappingFileName);
		if (is == null) {
			throw new PersistenceException("could not open: " + mappingFileName);
		}
		try {
			return ValidatingXmlParser.parse(new InputSource(is), "orm_2_0.xml", ORM_NAMESPACE);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parsing enum mapping for an attribute of type Map<Enum, Enum>, Map<Enum, String>, and Map<String, Enum>
	 * The types and their respective values are to be persisted are explained in the EnumMappingType enum.
	 *
	 * @param root the root element holding the entity elements
	 * @return Map of entity class name and the enum types mapping
	 */
	private Map<String, Map<String, OrmXmlParser.EnumMappingType>> parseEnumMappings(Element root) {
		// A second pass over the entity elements, independent of parseEntities.
		NodeList list = root.getElementsByTagName("entity");
		Map<String, Map<String, OrmXmlParser.EnumMappingType>> mappings = new HashMap<String, Map<String, OrmXmlParser.EnumMappingType>>();
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			String className = element.getAttribute("class");
			Map<String, OrmXmlParser.EnumMappingType> mapping = getEnumMapping(element);
			// Entities with no collection-style attributes get no entry at all, while those with
			// such attributes but no enums get an empty map.
			if (mapping != null) {
				mappings.put(className, mapping);
			}
		}
		return mappings;
	}

	/*
	 * Get the attributes that have enumerated types within the element-collection, one-to-many and
	 * many-to-many tags of an entity in the mapping file
	 */

	private Map<String, OrmXmlParser.EnumMappingType> getEnumMapping(Element element) {
		try {
			// A new XPathFactory is created on every call, once per entity element.
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();

			// Relative paths, so only direct attributes children of this entity are matched.
			XPathExpression expr =
					xpath.compile("attributes/element-collection | attributes/one-to-many | attributes/many-to-many");

			NodeList nodes = (NodeList) expr.evaluate(element, XPathConstants.NODESET);
			if (nodes.getLength() >= 1) {
				HashMap<String, OrmXmlParser.EnumMappingType> mapping = new HashMap<String, OrmXmlParser.EnumMappingType>();
				Node keyEnum = null;
				Node valEnum = null;
				String attribute = null;
				XPathExpression keyExpr =
						xpath.compile("map-key-enumerated");
				XPathExpression valExpr =
						xpath.compile("enumerated ");

				for (int i = 0; i < nodes.getLength(); i++) {
					// Reuses the parameter variable for the current collection element.
					element = (Element) nodes.item(i);
					attribute = element.getAttribute("name");
					// NODE yields only the first match, so extra map-key-enumerated or enumerated
					// elements are ignored.
					keyEnum = (Node) keyExpr.evaluate(element, XPathConstants.NODE);
					valEnum = (Node) valExpr.evaluate(element, XPathConstants.NODE);
					EnumType keyType = null;
					EnumType valType = null;
					if (keyEnum != null) {
						// The text must match an EnumType constant name exactly, with no trimming;
						// otherwise valueOf throws.
						keyType = EnumType.valueOf(keyEnum.getTextContent());
					}
					if (valEnum != null) {
						valType = EnumType.valueOf(valEnum.getTextContent());
					}
					// Attributes with neither enum setting are left out of the map.
					if (keyType != null || valType != null) {
						mapping.put(attribute, getMappingType(keyType, valType));
					}
				}
				return mapping;
			}
		}
		catch (XPathExpressionException e) {
			throw new RuntimeException(e);
		}
		return null;
	}

	/**
	 * Turns the key and value enum types into one mapping kind; for example key STRING and value
	 * ORDINAL gives STRING_ORDINAL. Returns null when both are null.
	 */
	private EnumMappingType getMappingType(EnumType keyType, EnumType valType) {
		if (keyType != null && valType != null) {
			if (keyType == EnumType.ORDINAL && valType == EnumType.ORDINAL) {
				return EnumMappingType.ORDINAL_ORDINAL;
			}
			else if (keyType == EnumType.ORDINAL && valType == EnumType.STRING) {
				return EnumMappingType.ORDINAL_STRING;
			}
			else if (keyType == EnumType.STRING && valType == EnumType.ORDINAL) {
				return EnumMappingType.STRING_ORDINAL;
			}
			else {
				return EnumMappingType.STRING_STRING;
			}
		}
		else if (keyType != null) {
			return keyType == EnumType.ORDINAL ? EnumMappingType.KEY_ORDINAL : EnumMappingType.KEY_STRING;
		}
		else if (valType != null) {
			return valType == EnumType.ORDINAL ? EnumMappingType.VALUE_ORDINAL : EnumMappingType.VALUE_STRING;
		}
		return null;
	}

	private void tryResolveIdField(Element element, String className, T entityMetaInfo) {
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			XPathExpression expr =
					xpath.compile("attributes/id");

			NodeList nodes = (NodeList) expr.evaluate(element, XPathConstants.NODESET);
			// Only a single id element sets the id attribute; entities with several ids fail just
			// below.
			if (nodes.getLength() == 1) {
				Element idNodeElement = (Element) nodes.item(0);
				String nameAttribute = idNodeElement.getAttribute("name");
				// getAttribute returns an empty string, not null, when the attribute is missing,
				// so this check always passes.
				if (nameAttribute != null) {
					AttributeMetaData attr = entityMetaInfo.produceAttribute(nameAttribute);
					entityMetaInfo.setIdAttribute(attr);
				}
			}
			// Composite ids declared as several id elements are rejected with
			// DuplicateIdException.
			if (nodes.getLength() > 1) {
				throw new DuplicateIdException(className);
			}
		}
		catch (XPathExpressionException e) {
			throw new RuntimeException(e);
		}
	}
}
