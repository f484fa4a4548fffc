/*
 * Supplies enhancer class metadata for one named persistence unit, read from
 * META-INF/persistence.xml through a ResourceLoader. The parser is built lazily on the first
 * lookup, and its entities map, keyed by class name, serves all later lookups and additions. Every
 * metadata object the parser creates through the factory is marked as an entity. A validation
 * failure is cached and rethrown on each later call instead of reparsing. The loader-based resolve
 * variants are unsupported.
 */
package com.bralevo.jpa.enhancer.xml;

import com.bralevo.jpa.core.metadata.EnhancerClassMetaData;
import com.bralevo.jpa.enhancer.PersistenceMetaInfo;
import com.bralevo.jpa.enhancer.ResourceLoader;
import com.bralevo.jpa.enhancer.RuntimeResourceLoader;
import com.bralevo.jpa.foundation.ClassNotFoundRuntimeException;

import java.io.InputStream;

public class XmlPersistenceMetaInfo implements PersistenceMetaInfo {

  private PersistenceXmlParser<EnhancerClassMetaData> parser;
  private final ResourceLoader loader;
  private final String persistenceUnitName;
  /**
   * Set only when building the parser fails validation; once set, getParser rethrows it on every
   * call.
   */
  private XmlValidationException invalidXmlException = null;

  public XmlPersistenceMetaInfo(String persistenceUnitName) {
    this(RuntimeResourceLoader.newUsingContextClassLoader(),
        persistenceUnitName);
  }

  public XmlPersistenceMetaInfo(ResourceLoader loader,
      String persistenceUnitName) {
    this.loader = loader;
    this.persistenceUnitName = persistenceUnitName;
  }

  protected final InputStream openFile(String filename) {
    InputStream is = loader.getResourceAsStream(filename);
    return is;
  }

  /**
   * Subclasses can override this to supply persistence.xml from another source.
   */
  protected InputStream persistenceXmlInputStream() {
    return openFile("META-INF/persistence.xml");
  }

  @Override
  public EnhancerClassMetaData resolveClassMetaData(String className) {
    // Unlike getClassMetaData, which returns null for an unknown name, this method turns a miss
    // into an exception.
    EnhancerClassMetaData ci = getClassMetaData(className);
    if (ci == null) {
      throw new ClassNotFoundRuntimeException(
          "Class not found: " + className);
    }
    return ci;
  }

  @Override
  public EnhancerClassMetaData getClassMetaData(String className) {
    return getParser().getEntitiesMap().get(className);
  }

  /**
   * Keyed by qualified name, so adding a class with an existing name replaces the earlier entry.
   */
  protected void addClassInfo(EnhancerClassMetaData classMetaData) {
    getParser().getEntitiesMap().put(classMetaData.getQualifiedName(), classMetaData);
  }

  @Override
  public EnhancerClassMetaData resolveClassMetaData(ResourceLoader loader,
      String className, byte[] classfileBuffer) {
    throw new UnsupportedOperationException();
  }

  @Override
  public EnhancerClassMetaData resolveClassMetaData(ResourceLoader loader,
      String className) {
    throw new UnsupportedOperationException();
  }

  /**
   * Order matters: the cached failure is checked first, so a broken persistence.xml is never
   * parsed twice, and then the cached parser is returned.
   */
  protected PersistenceXmlParser<EnhancerClassMetaData> getParser() {
    if (invalidXmlException != null) {
      throw invalidXmlException;
    }
    if (parser != null) {
      return parser;
    }
    EntityMetaDataFactory<EnhancerClassMetaData> factory =
        new EntityMetaDataFactory<EnhancerClassMetaData>() {
          @Override
          public EnhancerClassMetaData createEntity(String entityName) {
            EnhancerClassMetaData cmd =
                new EnhancerClassMetaData(XmlPersistenceMetaInfo.this,
                    entityName);
            cmd.setEntity(true);
            return cmd;
          }
        };
    try {
      parser = new PersistenceXmlParser<EnhancerClassMetaData>(
          persistenceXmlInputStream(), persistenceUnitName, null, factory,
          loader) {
        @Override
        protected boolean parseIndexesDefinitionFile() {
          // Routes the parser's hook to an overridable method so subclasses decide whether the
          // index definition file is parsed.
          return XmlPersistenceMetaInfo.this.createIndexMetaData();
        }
      };
    } catch (XmlValidationException e) {
      invalidXmlException = e;
      throw e;
    }
    return parser;
  }

  /**
   * Defaults to false; subclasses override this to enable index metadata.
   */
  protected boolean createIndexMetaData() {
    return false;
  }
}
