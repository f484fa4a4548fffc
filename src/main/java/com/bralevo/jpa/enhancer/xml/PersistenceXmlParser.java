/*
 * Loads a persistence.xml stream at construction time and collects, for the selected persistence
 * unit, its entity metadata, properties, named queries, enum mappings and cascade-persist flag.
 * The constructor validates the document and calls parse, which visits each matching
 * persistence-unit element. The visitor creates metadata for every listed class and feeds each
 * mapping file through OrmXmlParser, which may add or update entities in the same map. It can also
 * read an indexes file through IndexesXmlParser. Callers then read the gathered state through the
 * getters, and getConfiguration builds a Configuration from it on first use.
 */
package com.bralevo.jpa.enhancer.xml;

import com.bralevo.jpa.core.Configuration;
import com.bralevo.jpa.core.ConfigurationParser;
import com.bralevo.jpa.core.QueryDefinition;
import com.bralevo.jpa.core.metadata.ClassMetaData;
import com.bralevo.jpa.core.metadata.IndexMetaData;
import com.bralevo.jpa.enhancer.ResourceLoader;
import com.bralevo.jpa.enhancer.RuntimeResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.persistence.PersistenceException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PersistenceXmlParser<T extends ClassMetaData> {

	public static final String PERSISTENCE_NAMESPACE = "http://java.sun.com/xml/ns/persistence";

	public static final String VSNT_NAMESPACE = "http://bralevo.com/jpa/xml/indexes";

	private final String persistenceUnitName;

	/**
	 * Shared with OrmXmlParser, which receives this same map and may add entities that are named
	 * only in mapping files.
	 */
	private Map<String, T> entitiesMap = new HashMap<String, T>();

	private Properties properties = new Properties();

	private Configuration config;

	private Map<String, List<IndexMetaData>> indexesMap = new HashMap<String, List<IndexMetaData>>();

	private String indexesDefinitionFile;

	public interface PersistenceUnitElementVisitor {
		void visit(String persistenceUnitName, Element persistenceUnitElement);
	}

	private final EntityMetaDataFactory<T> entityMetaDataFactory;
	private final Map<String, String> propsOverride;
	private final OrmXmlParser<T> ormXmlParser;
	private final IndexesXmlParser indexesXmlParser;
	/**
	 * Once any mapping file contains cascade-persist this becomes true, and it is never set back
	 * to false.
	 */
	private boolean cascadePersist;
	private Map<String, Map<String, OrmXmlParser.EnumMappingType>> enumMappings;
	private Map<String, QueryDefinition> namedQueries;


	public PersistenceXmlParser(InputStream persistenceXml, String persistenceUnitName,
	                            Map<String, String> propsOverride, EntityMetaDataFactory<T> entityMetaDataFactory) {
		this(persistenceXml, persistenceUnitName, propsOverride, entityMetaDataFactory, RuntimeResourceLoader
				.newUsingContextClassLoader());
	}

	public PersistenceXmlParser(InputStream persistenceXml, String persistenceUnitName, Map<String, String> propsOverride,
	                            EntityMetaDataFactory<T> entityMetaDataFactory, ResourceLoader resourceLoader) {
		this.persistenceUnitName = persistenceUnitName;
		this.propsOverride = propsOverride;
		this.entityMetaDataFactory = entityMetaDataFactory;

		this.ormXmlParser = new OrmXmlParser<T>(entityMetaDataFactory, resourceLoader);
		this.indexesXmlParser = new IndexesXmlParser(resourceLoader);

		// A null stream means the descriptor was not found, so construction fails with a
		// PersistenceException instead of producing an empty parser.
		if (persistenceXml != null) {
			try {
				Element element = ValidatingXmlParser.parse(new InputSource(persistenceXml), "persistence_2_0.xml",
						PERSISTENCE_NAMESPACE);
				parse(element);
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			throw new PersistenceException("Could not find 'META-INF/persistence.xml'");
		}

	}

	private Properties parsePersistenceUnit(Element persistenceUnit) {
		Properties ret = new Properties();
		NodeList list = persistenceUnit.getElementsByTagName("property");
		for (int i = 0; i < list.getLength(); i++) {
			Element prop = (Element) list.item(i);
			// If a property name is repeated, the value of the last property element wins.
			ret.put(prop.getAttribute("name"), prop.getAttribute("value"));
		}
		return ret;
	}

	public Collection<String> getClassNames() {
		return entitiesMap.keySet();
	}

	public Map<String, T> getEntitiesMap() {
		return entitiesMap;
	}

	protected void parse(Element root) {
		enumMappings = new HashMap<String, Map<String, OrmXmlParser.EnumMappingType>>();
		namedQueries = new HashMap<String, QueryDefinition>();
		acceptPersistenUnitElementVisitor(root, new PersistenceUnitElementVisitor() {
			@Override
			public void visit(String persistenceUnitName, Element persistenceUnitElement) {

				// Properties of every visited unit build up in one Properties object, so when no
				// unit name is given a later unit overrides same-named keys of an earlier one.
				if (persistenceUnitName != null) {
					properties.putAll(parsePersistenceUnit(persistenceUnitElement));
				}

				//reads the class names and for every class name inserts an entry into entitiesMap
				NodeList list = persistenceUnitElement.getElementsByTagName("class");
				for (int i = 0; i < list.getLength(); i++) {
					Element element = (Element) list.item(i);
					String className = element.getTextContent();
					T entityMetaInfo = entityMetaDataFactory.createEntity(className);
					// A class listed twice has its earlier metadata replaced by a freshly created
					// one.
					entitiesMap.put(className, entityMetaInfo);
				}
				tryResolveMappingFiles(persistenceUnitElement, entitiesMap);

				// This runs inside the visitor, before propsOverride is applied below, so the
				// indexes file name is taken only from properties declared in persistence.xml.
				if (parseIndexesDefinitionFile()) {
					tryResolveIndexesFile();
				}
			}
		});
		// Overrides are applied last so they win over any property read from the descriptor.
		if (propsOverride != null) {
			properties.putAll(propsOverride);
		}
	}

	private void tryResolveMappingFiles(Element persistenceUnitElement, Map<String, T> entities) {
		NodeList list = persistenceUnitElement.getElementsByTagName("mapping-file");
		if (list == null) {
			return;
		}
		//for every 'mapping-file'
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			String mappingFileName = element.getTextContent();
			OrmXmlParseResult<T> result = ormXmlParser.parse(entities, mappingFileName);
			if(result.cascadePersist) {
				cascadePersist = true;
			}
			// Duplicate query names are rejected only within one file. Across mapping files, a
			// later file's query or enum mapping replaces an earlier one with the same key.
			namedQueries.putAll(result.namedQueries);
			enumMappings.putAll(result.enumMappings);
		}
	}

	private void tryResolveIndexesFile() {
		indexesDefinitionFile = properties.getProperty("bralevo.indexesDefinitionFile");
		if (indexesDefinitionFile != null) {
			IndexesXmlParseResult result = indexesXmlParser.parse(indexesDefinitionFile);
			// The map is replaced rather than merged, so when several units each name an indexes
			// file, only the last one's indexes remain.
			indexesMap = result.indexesMap;
		}
	}

	protected void parseConfiguration() {
		config = new Configuration();
		ConfigurationParser.populateConfiguration(config, properties);
		config.setDoAlwaysCascadePersist(cascadePersist);
		config.addNamedQueries(namedQueries);
	}

	/**
	 * The Configuration is built on the first call and cached, so every later call returns the
	 * same instance.
	 */
	public Configuration getConfiguration() {
		if (config != null) {
			return config;
		}
		parseConfiguration();
		return config;
	}

	public String getIndexesDefinitionFile() {
		return indexesDefinitionFile;
	}

	public Map<String, List<IndexMetaData>> getIndexesMap() {
		return indexesMap;
	}

	public Map<String, Map<String, OrmXmlParser.EnumMappingType>> getEnumMappings() {
		return enumMappings;
	}

	/**
	 * Returns false here, so indexes files are never read unless a subclass overrides this hook.
	 */
	protected boolean parseIndexesDefinitionFile() {
		return false;
	}

	private void acceptPersistenUnitElementVisitor(Element root, PersistenceUnitElementVisitor visitor) {

		NodeList list = root.getElementsByTagName("persistence-unit");
		boolean foundOne = false;
		for (int i = 0; i < list.getLength(); i++) {
			Element entry = (Element) list.item(i);
			// A null unit name selects every persistence-unit element; otherwise only elements
			// whose name attribute matches are visited, and finding none raises
			// IllegalStateException.
			if ((persistenceUnitName == null || persistenceUnitName.equals(entry.getAttribute("name")))) {
				foundOne = true;
				visitor.visit(entry.getAttribute("name"), entry);
			}
		}

		if (!foundOne) {
			throw new IllegalStateException("Persistence unit named '" + persistenceUnitName
					+ "' not found in /META-INF/persistence.xml");
		}
	}

}
