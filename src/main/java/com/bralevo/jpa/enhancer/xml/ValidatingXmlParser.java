/*
 * Reads an XML input fully into memory and validates it against an XSD loaded from the classpath,
 * then parses the same bytes into a DOM and returns the root element. The bytes are buffered
 * because validation and DOM parsing each consume the input, and a stream can be read only once.
 * Validation runs through a SAX reader wrapped in a NamespaceFilter built from the given namespace
 * URL. External entity features are switched off on both the shared DOM factory and the SAX reader
 * where supported. Validation failures surface as XmlValidationException, and DOM parsing failures
 * surface as RuntimeException.
 */
package com.bralevo.jpa.enhancer.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ValidatingXmlParser {
  /**
   * Shared by every root() call; the static block below configures it once, before any parse.
   */
  private static final DocumentBuilderFactory documentBuilderFactory =
      DocumentBuilderFactory.newInstance();

  static {
    // If the parser rejects either feature, the factory keeps its default entity handling and no
    // error is raised.
    try {
      documentBuilderFactory.setFeature(
          "http://xml.org/sax/features/external-general-entities", false);
      documentBuilderFactory.setFeature(
          "http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException e) {
      // the parser does not support these features
    }
  }

  public static Element parse(InputSource is, String xsdFile,
      String namespaceUrl) throws IOException {
    // Drains the caller's stream here so that the two steps below can each read a fresh
    // ByteArrayInputStream over the same bytes.
    byte[] arr = readIntoByteArray(is);
    ValidatingXmlParser.validate(new InputSource(new ByteArrayInputStream(arr)),
        xsdFile, namespaceUrl);
    return root(new InputSource(new ByteArrayInputStream(arr)));
  }

  private static void validate(InputSource is, String xsdFile,
      String namespaceUrl) {
    try {
      SchemaFactory factory =
          SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

      // The schema is looked up as a classpath resource through this class's loader, so xsdFile is
      // a resource path rather than a file system path.
      Schema schema = factory.newSchema(
          new StreamSource(ValidatingXmlParser.class.getClassLoader()
              .getResourceAsStream(xsdFile)));

      Validator validator = schema.newValidator();
      XMLReader reader = XMLReaderFactory.createXMLReader();
      disableExternalEntities(reader);
      SAXSource source = new SAXSource(
          new NamespaceFilter(namespaceUrl, reader),
          is);
      validator.validate(source);
    } catch (SAXException exc) {
      // Wrapping in the unchecked XmlValidationException lets callers catch validation problems
      // apart from the RuntimeException thrown by root().
      throw new XmlValidationException(exc);
    } catch (IOException exc) {
      throw new XmlValidationException(exc);
    }
  }

  private static void disableExternalEntities(XMLReader reader) {
    try {
      reader.setFeature(
          "http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature(
          "http://xml.org/sax/features/external-parameter-entities", false);
    } catch (SAXException e) {
      // the reader does not support these features
    }
  }

  private static Element root(InputSource in) {
    try {
      DocumentBuilder db = documentBuilderFactory.newDocumentBuilder();
      Document doc = db.parse(in);
      return doc.getDocumentElement();
    } catch (ParserConfigurationException e) {
      // have no other options
      throw new RuntimeException(e);
    } catch (SAXException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads the InputSource's byte stream in chunks of 1024 bytes until read returns a non-positive
   * count. For example, 2500 bytes arrive as 1024, 1024 and 452, and the following -1 ends the
   * loop.
   */
  static byte[] readIntoByteArray(InputSource is) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int bytesRead;
    while ((bytesRead = is.getByteStream().read(buffer)) > 0) {
      baos.write(buffer, 0, bytesRead);
    }
    return baos.toByteArray();
  }
}
