package com.bralevo.jpa.generic;

import java.lang.reflect.Type;

/**
 * Reflective view of a persistent field; get and set work on DatabaseObject instances.
 */
public interface DatabaseField {

  /**
   * @return the field name
   */
  public String getName();

  /**
   * @return the field type
   */
  public Type getType();

  public DatabaseClass getDeclaringClass();

  public String getTypeName();

  public Object get(DatabaseObject object);

  public void set(DatabaseObject object, Object value);

}
