/*
 * Unchecked persistence exception that wraps the SAX or I/O failure raised during schema
 * validation.
 */
package com.bralevo.jpa.enhancer.xml;

import javax.persistence.PersistenceException;

public class XmlValidationException extends PersistenceException {

  private static final long serialVersionUID = 1L;

  public XmlValidationException(Throwable cause) {
    super(cause);
  }

}
