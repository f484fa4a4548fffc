/*
 * Unchecked exception for an unresolvable class name. XmlPersistenceMetaInfo throws it when no
 * metadata is registered for a requested name, and its constructors mirror RuntimeException's four
 * forms.
 */
package com.bralevo.jpa.foundation;

public class ClassNotFoundRuntimeException extends RuntimeException {

  private static final long serialVersionUID = -3497243632093586393L;

  public ClassNotFoundRuntimeException() {
    super();
  }

  public ClassNotFoundRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

  public ClassNotFoundRuntimeException(String message) {
    super(message);
  }

  public ClassNotFoundRuntimeException(Throwable cause) {
    super(cause);
  }

}
